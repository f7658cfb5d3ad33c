package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part under Robolectric, as a device would: it supplies the media facts of the
 * bundled tracks, serves AudioService to the screens' bindService, keeps one instance of each
 * started service and hands it the intents the app starts it with.
 */
final class Host {

	/** Duration that the host reports for every track the app opens. */
	static final int TRACK_MILLIS = 2000;

	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host() {
		// LocalBroadcastManager is a static that outlives a test's app: screens of earlier tests would answer too
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		AudioService audioService = service(AudioService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
	}

	/** Launches a screen as the launcher would, then lets the posted work and the services run. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	<T extends Activity> T open(Class<T> screen) {
		return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
	}

	/** The one instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Hands every intent started so far to its service, until the app is quiet. */
	void idle() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			start(intent);
		}
	}

	/** Lets the clock run, delivering what the app posts and starts meanwhile. */
	void idleFor(long millis) {
		for (long step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idle();
		}
	}

	/** Delivers one intent to its service and waits until the service has handled it. */
	@SuppressWarnings("unchecked")
	void start(Intent intent) {
		Class<? extends Service> type;
		try {
			type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Service service = service(type);
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService) {
			shadowOf(workerLooper((IntentService) service)).idle();
		}
		idle();
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
