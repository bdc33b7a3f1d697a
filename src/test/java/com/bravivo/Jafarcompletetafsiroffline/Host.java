package com.bravivo.Jafarcompletetafsiroffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The system's part, which the tests and the start play for the app's services. */
final class Host {
	private Host() {
	}

	/**
	 * A new LocalBroadcastManager: the support library keeps one for the whole run, so that the
	 * receivers of earlier tests would hear this test's broadcasts.
	 */
	static void newBroadcastManager() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Creates the services that the audio screen binds, and hands their binders to its bindings. */
	static void bindServices(Application app) throws ReflectiveOperationException {
		newBroadcastManager();
		bindServices(app, Robolectric.buildService(AudioService.class).create().get(),
				Robolectric.buildService(AudioCacheService.class).create().get());
	}

	/** Hands the binders of the given services to the audio screen's bindings. */
	static void bindServices(Application app, AudioService audio, AudioCacheService cache) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Runs each IntentService that the app started, in order, until none is left. */
	static void runStarted(Application app) throws ReflectiveOperationException {
		runStarted(app, null);
	}

	/** As runStarted(app), and hands the intents started for AudioService to the given one. */
	static void runStarted(Application app, AudioService audio) throws ReflectiveOperationException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Object started = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(started, intent);
			} else if (audio != null && type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			}
		}
	}
}
