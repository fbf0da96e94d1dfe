/*
 * Static facade that finds each device API implementation by class name at run time, caches one
 * instance per API, and hands it the caller's callback through reflection. Each getter asks
 * loadClass for the class, which picks the smartpos variant only when ConnectionManager reports an
 * SPI link. It throws RuntimeException if no class was found, then reuses or replaces the cached
 * instance and invokes its public setCallback. The cached fields are shared, so every caller gets
 * the same object until the needed class changes.
 */
package com.dorvovan.oaf.apiv2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.scf4a.ConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the API implementations by class name and attaches the given callbacks to them.
 */

public class APIProxy {
    /**
     * Cached implementations, one per API, handed to every caller. getCard and getRYXCard fill
     * separate fields even though RYX_RequestCardInterface extends RequestCardInterface.
     */
    private static RequestCardInterface sCardInterface;
    private static RYX_RequestCardInterface ryx_requestCardInterface;
    private static RequestPeripheralInterface sPeripheralInterface;
    private static RequestOtherInterface sOtherInterface;
    private static RequestDeviceInterface sDeviceInterface;
    private static RequestKeyInterface sKeyInterface;
    private static BlueToothOperateInterface sBlueToothInterface;
    private static Logger log = LoggerFactory.getLogger(APIProxy.class.getSimpleName());

    /**
     * Each getter loads the implementation by name, creates it once (again when the link changes
     * kind) and caches it in a static field, and then always calls setCallback on it, so each
     * call replaces the listener of the earlier caller.
     */
    public static BlueToothOperateInterface getBlueTooth(BlueToothOperateListener blueToothOperateListener) {
        // Passing null as the smartpos name skips the link check, so the mpos class is the only
        // candidate on every link.
        Class<?> bleApiClass = loadClass("com.dorvovan.oaf.mpos.BlueToothAPI", null);
        if (bleApiClass == null) {
            throw new RuntimeException("BlueToothAPI not implemented.");
        }
        // This checks only for null, so the first instance built is kept. If construction fails,
        // the exception is printed, the field stays null, and the next call tries again.
        if (sBlueToothInterface == null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor. A class that does
                // not implement the interface fails the cast with an uncaught ClassCastException.
                sBlueToothInterface = (BlueToothOperateInterface) bleApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("blueToothOperateListener={}", blueToothOperateListener);
        setCallback(bleApiClass, sBlueToothInterface, BlueToothOperateListener.class, blueToothOperateListener);
        return sBlueToothInterface;
    }

    public static RequestCardInterface getCard() {
        // Passes null on to setCallback, so this call also replaces any card listener set earlier
        // with null.
        return getCard(null);
    }

    public static RequestCardInterface getCard(CallBackCardInterface cardInterface) {
        // On the SmartPOS link loadClass gives the smartpos CardAPI, elsewhere the mpos one.
        Class<?> cardApiClass = loadClass("com.dorvovan.oaf.mpos.CardAPI", "com.dorvovan.oaf.smartpos.CardAPI");
        if (cardApiClass == null) {
            throw new RuntimeException("CardAPI not implemented.");
        }

        // isInstance is false for a null field, so the first call builds an instance. A later call
        // on another link type gets a different class and replaces the cached one.
        if (!cardApiClass.isInstance(sCardInterface)) {
            try {
                // If construction fails, the exception is only printed and the field keeps its
                // earlier value, which is then returned.
                sCardInterface = (RequestCardInterface) cardApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("cardInterface={}", cardInterface);
        setCallback(cardApiClass, sCardInterface, CallBackCardInterface.class, cardInterface);
        return sCardInterface;
    }

    public static RequestDeviceInterface getDevice(CallBackDeviceInterface deviceInterface) {
        Class<?> devApiClass = loadClass("com.dorvovan.oaf.mpos.DeviceAPI", "com.dorvovan.oaf.smartpos.DeviceAPI");
        if (devApiClass == null) {
            throw new RuntimeException("DeviceAPI not implemented.");
        }
        if (!devApiClass.isInstance(sDeviceInterface)) {
            try {
                sDeviceInterface = (RequestDeviceInterface) devApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("deviceInterface={}", deviceInterface);
        setCallback(devApiClass, sDeviceInterface, CallBackDeviceInterface.class, deviceInterface);
        return sDeviceInterface;
    }

    public static RequestKeyInterface getKey(CallBackKeyInterface keyInterface) {
        Class<?> keyApiClass = loadClass("com.dorvovan.oaf.mpos.KeyAPI", "com.dorvovan.oaf.smartpos.KeyAPI");
        if (keyApiClass == null) {
            throw new RuntimeException("KeyAPI not implemented.");
        }
        if (!keyApiClass.isInstance(sKeyInterface)) {
            try {
                sKeyInterface = (RequestKeyInterface) keyApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("keyInterface={}", keyInterface);
        setCallback(keyApiClass, sKeyInterface, CallBackKeyInterface.class, keyInterface);
        return sKeyInterface;
    }

    public static RequestOtherInterface getOther(CallBackOtherInterface otherInterface) {
        Class<?> otherApiClass = loadClass("com.dorvovan.oaf.mpos.OtherAPI", "com.dorvovan.oaf.smartpos.OtherAPI");

        if (otherApiClass == null) {
            throw new RuntimeException("OtherAPI not implemented.");
        }

        if (!otherApiClass.isInstance(sOtherInterface)) {
            try {
                sOtherInterface = (RequestOtherInterface) otherApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("cardInterface={}", otherInterface);
        setCallback(otherApiClass, sOtherInterface, CallBackOtherInterface.class, otherInterface);
        return sOtherInterface;
    }

    public static RequestPeripheralInterface getPeripheral(CallBackPeripheralInterface peripheralInterfaceListener) {
        Class<?> peripheralApiClass = loadClass("com.dorvovan.oaf.mpos.PeripheralAPI", "com.dorvovan.oaf.smartpos.PeripheralAPI");

        if (peripheralApiClass == null) {
            throw new RuntimeException("Peripheral not implemented.");
        }

        if (!peripheralApiClass.isInstance(sPeripheralInterface)) {
            try {
                sPeripheralInterface = (RequestPeripheralInterface) peripheralApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        setCallback(peripheralApiClass, sPeripheralInterface, CallBackPeripheralInterface.class, peripheralInterfaceListener);
        log.debug("peripheralInterface={}", peripheralInterfaceListener);
        return sPeripheralInterface;
    }

    public static RYX_RequestCardInterface getRYXCard() {
        // Like getCard(), hands a null listener to setCallback.
        return getRYXCard(null);
    }

    public static RYX_RequestCardInterface getRYXCard(CallBackCardInterface cardInterface) {
        Class<?> cardApiClass = loadClass("com.dorvovan.oaf.mpos.RYX_CardAPI", null);
        if (cardApiClass == null) {
            throw new RuntimeException("RYX_CardAPI not implemented.");
        }

        // Cached on a null check only, in its own field, so getCard and getRYXCard never share an
        // instance.
        if (ryx_requestCardInterface == null) {
            try {
                ryx_requestCardInterface = (RYX_RequestCardInterface) cardApiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        log.debug("cardInterface={}", cardInterface);
        setCallback(cardApiClass, ryx_requestCardInterface, CallBackCardInterface.class, cardInterface);
        return ryx_requestCardInterface;
    }

    /**
     * Returns null when the mpos class cannot be found; on the SmartPOS link (SPI) the smartpos
     * class, when one is named.
     */
    private static Class<?> loadClass(String mpos, String smartpos) {
        // Example: on SPI with the mpos class missing and the smartpos class present, the first
        // load leaves null and the switch then sets the smartpos class, so the result is not null.
        // If the smartpos load fails instead, the mpos class found first is kept.
        Class<?> apiClass = null;

        // Both names go through the loader that loaded APIProxy, so the implementations must be
        // visible to it.
        ClassLoader classLoader = APIProxy.class.getClassLoader();
        try {
            apiClass = classLoader.loadClass(mpos);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // On the SmartPOS link (SPI) the smartpos class is loaded instead, where there is one.
        if (smartpos != null && ConnectionManager.getInstance().getConnectType() != null) {
            log.debug("ConnectType", String.valueOf(ConnectionManager.getInstance().getConnectType()));
            switch (ConnectionManager.getInstance().getConnectType()) {
                // SPP, BLE and USB keep the mpos class. With no default branch, any other value
                // also keeps it.
                case SPP:
                case BLE:
                case USB:
                    break;

                case SPI:
                    // A failed load leaves apiClass as it was, so the mpos class, or null, is
                    // returned.
                    try { apiClass = classLoader.loadClass(smartpos); } catch (ClassNotFoundException e) { e.printStackTrace(); }
                    break;
            }
        }

        return apiClass;
    }

    /**
     * getMethod finds only a public setCallback, declared or inherited, whose single parameter
     * type is exactly callBack; a method taking a subtype would not match.
     */
    private static void setCallback(Class<?> apiClass, Object api, Class<?> callBack, Object cb) {
        try {
            Method setter = apiClass.getMethod("setCallback", callBack);
            // A null cb is passed as is. Exceptions thrown inside setCallback arrive wrapped in
            // InvocationTargetException and, like a missing method, are printed and swallowed, so
            // the getter still returns the instance.
            setter.invoke(api, cb);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
