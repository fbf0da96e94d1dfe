/*
 * Outcomes a blocked callback can receive; FAIL also serves as the default when no value arrives.
 */
package com.dorvovan.libpboc;

enum Outcome {
    OK,
    FAIL,
    END
}
