/*
 * Calls ddi_ddi_sys_init, then returns the int result of ddi_thmprn_test.
 */
package com.obmelio.ddiinterface;

public class PrintTester {
    private String testName = "TestPrint";
    public int runPrintTest() {
        Ddi.ddi_ddi_sys_init();
        return Ddi.ddi_thmprn_test();
    }
}
