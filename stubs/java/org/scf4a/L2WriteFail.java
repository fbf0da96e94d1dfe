/*
 * Replacement of the outside connection library org.scf4a, which can't be had: a whole frame failed, as the L2 writer posts it.
 */
package org.scf4a;

public class L2WriteFail extends EventWriteFail {
}
