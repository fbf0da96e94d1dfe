/*
 * Singleton whose class initialization loads four native libraries, and which can subscribe itself
 * to the default EventBus.
 */
package com.dorvovan.oaf.smartpos.jni;

import de.greenrobot.event.EventBus;

import org.scf4a.InitEvent;

public class SmartPOSJni {
    private static SmartPOSJni ourInstance = new SmartPOSJni();

    static {
        // Runs once at class initialization; a missing library throws UnsatisfiedLinkError,
        // leaving the class unusable.
        System.loadLibrary("emvandroid");
        System.loadLibrary("sdksmartpos");
        System.loadLibrary("spipack");
        System.loadLibrary("g870s");
    }

    private SmartPOSJni() {
    }

    /**
     * Every call posts an InitEvent before returning, whether or not init has registered the
     * instance.
     */
    public static SmartPOSJni getInstance() {
        EventBus.getDefault().post(new InitEvent());
        return ourInstance;
    }

    public void init() {
        EventBus.getDefault().register(ourInstance);
    }

    public void uninit() {
        EventBus.getDefault().unregister(ourInstance);
    }
}
