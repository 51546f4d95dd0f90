/*
 * Wraps the bound service object so a local client can call it directly after binding.
 */
package com.torvalin.lagusundaoffline;

import android.os.Binder;

/**
 * Returned by onBind: hands a client in the same process the service itself.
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
