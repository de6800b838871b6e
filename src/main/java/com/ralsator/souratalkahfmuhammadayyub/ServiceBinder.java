package com.ralsator.souratalkahfmuhammadayyub;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients cast the IBinder to it and take the
 * service from serviceRef. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
