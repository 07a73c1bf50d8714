package com.obnenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the device's and Android's part for the app under Robolectric: storage, location providers
 * and sensors present; HrumhromAppService created, started, listed, bound and destroyed as the
 * activity asks; what the app shows or starts written to a log.
 */
class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> log = new ArrayList<>();
	final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final Intent serviceIntent = new Intent().setClassName(app.getPackageName(), HrumhromAppService.class.getName());
	ActivityController<HrumhromAppActivity> controller;
	HrumhromAppActivity activity;
	ServiceController<HrumhromAppService> service;
	boolean serviceRunning = false;
	private int toasts = 0;
	private CharSequence clip = null;
	private Notification notification = null;

	AppHost() {
		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		prepareService();
	}

	/** Robolectric keeps the app's classes between tests; a device starts each process anew. */
	private static void freshProcess() {
		try {
			set(FileDownloadTask.class, null, "_loaded", false);
			((List<?>) get(FileDownloadTask.class, null, "_tasks")).clear();
			set(FileDownloadJob.class, null, "_currentTask", null);
			set(FileDownloadJob.class, null, "_currentDownloadJob", null);
			((List<?>) get(SQLite.class, null, "_instances")).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Class<?> type, Object target, String field) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Class<?> type, Object target, String field, Object value) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Calls a private method of the app by name. */
	static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Launches HrumhromAppActivity as Android does. */
	AppHost launch() {
		controller = Robolectric.buildActivity(HrumhromAppActivity.class).setup();
		activity = controller.get();
		run();
		return this;
	}

	/** A service not yet created, whose own binder is handed over when the activity binds it. */
	private void prepareService() {
		service = Robolectric.buildService(HrumhromAppService.class, serviceIntent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				serviceIntent.getComponent(), service.get().onBind(serviceIntent));
	}

	private void setRunning(boolean running) {
		serviceRunning = running;
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = serviceIntent.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : new ArrayList<>());
	}

	private boolean ours(Intent intent) {
		return serviceIntent.getComponent().equals(intent.getComponent());
	}

	/** Answers the service starts and stops that the app asked for. */
	private void serveServices() {
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
			if (serviceRunning && ours(i)) {
				service.destroy();
				setRunning(false);
				log.add("service stopped");
				prepareService();
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (!ours(i)) continue;
			if (!serviceRunning) {
				service.create();
				setRunning(true);
				log.add("service started");
			}
			service.startCommand(0, 1);
		}
	}

	/** Runs the main looper's due tasks one by one, doing the host's part after each. */
	void run() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Android's clock keeps with the real one, as on a device, where the service's timers run.
		long behind = Instant.now().toEpochMilli() - System.currentTimeMillis();
		if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
		serveServices();
		while (!looper.isIdle()) {
			looper.runOneTask();
			serveServices();
		}
		record();
	}

	/** Lets the app run for that many milliseconds: main looper idled, its threads running. */
	void waitFor(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		do {
			Thread.sleep(10);
			run();
		} while (System.nanoTime() < end);
	}

	/** Lets the app run until a log line starts with that text, and returns it. */
	String await(String start) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			run();
			for (String line : log) if (line.startsWith(start)) return line;
			Thread.sleep(10);
		}
		throw new AssertionError("no '" + start + "' in " + log);
	}

	/** Ends the activity and the service, so no thread of theirs outlives the test. */
	void close() {
		if (controller != null) controller.pause().stop().destroy();
		if (serviceRunning) service.destroy();
		serviceRunning = false;
	}

	WebView webView() {
		return (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
	}

	HrumhromAppActivity.WebAppInterface bridge() {
		return (HrumhromAppActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("NativeBridge");
	}

	/** Sends a page event through NativeBridge and lets the app answer it. */
	void fire(String event, String json) {
		bridge().fireEvent(event, json);
		run();
	}

	/** A fix from that provider, once the app's location thread has asked it for updates. */
	void location(String provider, double lat, double lon, float speed) throws InterruptedException {
		for (int i = 0; i < 500 && shadowOf(locationManager).getLocationUpdateListeners(provider).isEmpty(); i++) Thread.sleep(10);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 50);
		if (speed >= 0) location.setSpeed(speed);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
	}

	/** Enough readings of both sensors for e_compass's filter to settle. */
	void sensors(float[] accelerometer, float[] magnetometer) {
		Sensor a = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor m = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		for (int i = 0; i < 300; i++) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(a, accelerometer).build());
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(m, magnetometer).build());
		}
	}

	void rotate() {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		boolean land = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
		config.orientation = land ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(land ? Surface.ROTATION_90 : Surface.ROTATION_0);
		controller.configurationChange(config);
		run();
	}

	/** Takes the page's calls, activities, toasts, clipboard text and notification changes into the log. */
	private void record() {
		if (activity != null && webView() != null) {
			String calls = bridge().getCallStack();
			if (calls.length() > 0) {
				bridge().clearCallStack();
				for (String call : calls.split(";\n")) log.add("js " + call);
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) log.add("activity " + i.toUri(0));
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			log.add("toast " + ShadowToast.getTextOfLatestToast());
		}
		ClipData data = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		CharSequence text = data == null ? null : data.getItemAt(0).getText();
		if (text != null && !text.equals(clip)) log.add("clipboard " + text);
		clip = text;
		Notification n = serviceRunning ? shadowOf(service.get()).getLastForegroundNotification() : null;
		if (n != null && n != notification) {
			log.add("notification " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
					+ " '" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "'");
		}
		notification = n;
	}

	/** Log lines taken since the last call. */
	List<String> take() {
		List<String> lines = new ArrayList<>(log);
		log.clear();
		return lines;
	}
}
