/*
 * Wraps a service for local binding; clients call service.get(), which gives null once the service
 * has been collected.
 */
package com.belvalia.ringtonesofnaruto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; a client gets the service itself from it.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
