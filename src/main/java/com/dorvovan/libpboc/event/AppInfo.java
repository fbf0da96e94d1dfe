/*
 * Event carrying the application entries and the multi-application flag that jniSelApp parses from
 * its byte data, so that a subscriber can choose from them.
 */
package com.dorvovan.libpboc.event;

import java.util.List;

public class AppInfo {
    private boolean multiApp;
    private List aids;

    public void setAids(List aids) {
        this.aids = aids;
    }

    public void setMultiApp(boolean multiApp) {
        this.multiApp = multiApp;
    }

    public boolean isMultiApp() {
        return multiApp;
    }

    public List getAids() {
        return aids;
    }
}
