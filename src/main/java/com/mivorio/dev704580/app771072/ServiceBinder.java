package com.mivorio.dev704580.app771072;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a local service's clients; a client reads the service through it.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
