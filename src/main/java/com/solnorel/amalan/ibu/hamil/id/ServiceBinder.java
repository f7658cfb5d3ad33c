package com.solnorel.amalan.ibu.hamil.id;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() returns null then.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
