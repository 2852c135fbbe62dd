/*
 * Wraps one service object. A client in the same process casts the binder it gets and calls
 * getService.
 */
package com.belvotor.laguwannaonelengkap;

import android.os.Binder;

/**
 * The IBinder that a service's onBind returns: a client in the same process gets the service.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
