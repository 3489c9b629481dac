package com.E.L.I.lab.dev3939.andapps071;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The binder does not keep the service alive, so get() may return null.
        serviceRef = new WeakReference<T>(service);
    }
}
