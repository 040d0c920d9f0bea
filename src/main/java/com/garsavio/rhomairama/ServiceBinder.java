/*
 * Returned from a bound service so clients can reach it; they must check serviceReference.get()
 * for null, since the service may already be collected.
 */
package com.garsavio.rhomairama;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself, held weakly so the binder does not keep it alive.
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
