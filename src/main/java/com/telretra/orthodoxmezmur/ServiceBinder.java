package com.telretra.orthodoxmezmur;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it only holds the service, weakly, so a
 * client's get() can come back null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Weak, so a client that keeps the binder does not keep the service from being collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
