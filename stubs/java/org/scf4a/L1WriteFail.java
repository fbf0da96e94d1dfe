/*
 * Replacement of the outside connection library org.scf4a, which can't be had: one piece of a frame failed.
 */
package org.scf4a;

public class L1WriteFail {
}
