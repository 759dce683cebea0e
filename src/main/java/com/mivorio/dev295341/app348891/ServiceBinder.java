/*
 * One field, set once in the constructor, carries the service.
 */
package com.mivorio.dev295341.app348891;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder a service returns from onBind: it hands the bound service itself to the
 * screens, without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null, since the weak reference lets the service be collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
