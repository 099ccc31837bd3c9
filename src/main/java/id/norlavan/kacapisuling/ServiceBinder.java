package id.norlavan.kacapisuling;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands the bound service to whoever binds it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
