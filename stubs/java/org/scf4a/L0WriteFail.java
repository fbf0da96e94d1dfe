/*
 * Replacement of the outside connection library org.scf4a, which can't be had: one low-level write failed.
 */
package org.scf4a;

public class L0WriteFail {
}
