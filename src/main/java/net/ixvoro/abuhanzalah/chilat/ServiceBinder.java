/*
 * Returns the plain Service, so a bound client casts it to the class it bound to; since the object
 * itself is handed over, this only works within one process.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a local service to the clients bound to it.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
