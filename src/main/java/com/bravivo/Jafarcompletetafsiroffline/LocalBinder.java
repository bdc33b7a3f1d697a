package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound in-process service to its clients, without keeping the service alive. */
public class LocalBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
