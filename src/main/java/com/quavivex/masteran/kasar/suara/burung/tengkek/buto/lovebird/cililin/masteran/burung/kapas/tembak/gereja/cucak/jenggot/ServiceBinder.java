/*
 * Gives a bound client a weak reference to a local service, so the binder does not keep the
 * service reachable; serviceRef.get() can return null.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients; they reach the service through serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
