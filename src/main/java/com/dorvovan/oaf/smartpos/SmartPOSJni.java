/*
 * Singleton whose static initializer loads the native DDI library before the instance is created.
 * init registers that instance on the default EventBus and uninit unregisters it, so the two are
 * called in pairs.
 */
package com.dorvovan.oaf.smartpos;

import de.greenrobot.event.EventBus;

public class SmartPOSJni {

    // Loads the native DDI library when the class is initialized.
    static {
        System.loadLibrary("xgd_ddi_jni");
    }
    private static SmartPOSJni ourInstance = new SmartPOSJni();

    private SmartPOSJni() {
    }

    public static SmartPOSJni getInstance() {
        return ourInstance;
    }

    public void init() {
        EventBus.getDefault().register(this);
    }

    public void uninit() {
        EventBus.getDefault().unregister(this);
    }
}
