/*
 * Binder that holds one service reference, fixed at construction, for a client bound in the same
 * process to fetch.
 */
package com.calvatra.myapp;

import android.os.Binder;

/**
 * Hands a bound client the service that it is bound to.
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
