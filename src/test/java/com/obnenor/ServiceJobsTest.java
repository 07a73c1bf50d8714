/*
 * Drives HrumhromAppService through AppHost. Most tests launch the activity, pass a session and a
 * settings event, then feed location fixes or sensor readings and wait for the JavaScript calls
 * and notifications the host records. Other tests reach the service's private fields and methods
 * by reflection to check URL parsing, request data, notification states and the sync interval
 * taken from server answers. The sync tests run a local HTTP server on port 8080 that answers with
 * a sync time.
 */
package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.LocationManager;

import com.obnenor.e_location.e_location;
import com.obnenor.e_service.e_http_request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The jobs of HrumhromAppService, started through the activity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Its id and session reappear in the sync request as cx_cookie_id=42 and cx_cookie_session=s.
	 */
	private static final String SESSION = "{\"id\":42,\"session\":\"s\"}";
	private AppHost host;

	@After
	public void close() {
		// Closes whichever host the test ended with; running stores its host here.
		if (host != null) host.close();
	}

	/** The activity launched, a session given and the service set up with these settings. */
	private AppHost running(String settings) {
		return running(new AppHost(), settings);
	}

	/**
	 * The session is sent before the settings; background is always on and the wake lock off, and
	 * the caller adds the other settings.
	 */
	private AppHost running(AppHost device, String settings) {
		host = device.launch();
		host.fire("userSessionObtained", SESSION);
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false," + settings + "}");
		return host;
	}

	private HrumhromAppService service() {
		return host.service.get();
	}

	private Object field(String name) throws Exception {
		return AppHost.get(HrumhromAppService.class, service(), name);
	}

	private void put(String name, Object value) throws Exception {
		AppHost.set(HrumhromAppService.class, service(), name, value);
	}

	/**
	 * Timing fields live in the service's e_location, which is reached through _location.
	 */
	private Object timing(String name) throws Exception {
		return AppHost.get(e_location.class, field("_location"), name);
	}

	@Test
	public void aFixReachesThePageAndNoWorkingProviderFails() throws Exception {
		running("\"sync\":false,\"outdoor\":false").location(LocationManager.GPS_PROVIDER, 55.75, 37.61, 3.5f);
		String fix = host.await("js NativeInterfaceBridge.updateGeolocationSuccess(");
		// The call ends with latitude, longitude, then 0, the fix's speed 3.5 and 0.0.
		assertTrue(fix, fix.endsWith(",55.75,37.61,0,3.5,0.0)"));
		host.take();
		// A ready event from the map page sends the last fix again, unchanged.
		host.fire("ready", "{\"module\":\"map\"}");
		assertEquals(fix, host.await("js NativeInterfaceBridge.updateGeolocationSuccess("));
		host.close();
		AppHost noProviders = new AppHost();
		// With both providers off, starting the service must report a failed geolocation and show
		// the fail notification asking to enable GPS.
		shadowOf(noProviders.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(noProviders.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		running(noProviders, "\"sync\":true,\"outdoor\":true");
		host.await("js NativeInterfaceBridge.updateGeolocationFailed()");
		host.await("notification app_icon_notify_fail 'Enable GPS'");
	}

	@Test
	public void aNetworkFixCarriesItsAccuracyWhenGpsIsOff() throws Exception {
		running("\"sync\":false,\"outdoor\":false");
		shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.location(LocationManager.NETWORK_PROVIDER, 55.5, 37.5, -1);
		// With GPS off, a network fix without speed carries 50 where the GPS fix had 0, and -1.0
		// for the missing speed.
		String fix = host.await("js NativeInterfaceBridge.updateGeolocationSuccess(");
		assertTrue(fix, fix.endsWith(",55.5,37.5,50,-1.0,0.0)"));
	}

	@Test
	public void compassHeadingReachesThePageTurnedByTheScreen() throws Exception {
		// Gravity along z with the field at x=15, y=15 gives a heading of 315.
		running("\"sync\":false,\"outdoor\":false").sensors(new float[] { 0, 0, 9.8f }, new float[] { 15, 15, -40 });
		host.await("js NativeInterfaceBridge.updateCompassSuccess(315.0)");
		host.take();
		host.rotate();
		// After rotation the x part is mirrored, which gives 45 before the screen turn, so the
		// page must get 45 + 90 = 135 within 0.1.
		host.sensors(new float[] { 0, 0, 9.8f }, new float[] { -15, 15, -40 });
		String turned = host.await("js NativeInterfaceBridge.updateCompassSuccess(");
		assertEquals(45.0 + 90, Double.parseDouble(turned.replaceAll(".*\\((.*)\\)", "$1")), 0.1);
	}

	/** The sync server on app_service_domain's port, answering {"time":"1"} after the step for each request. */
	private static HttpServer syncServer(Consumer<HttpExchange> step) throws IOException {
		// Port 8080 is fixed, so only one such server can run at a time; the answer "1" becomes a
		// 1000 ms interval under the seconds-to-milliseconds rule checked below.
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/", exchange -> {
			step.accept(exchange);
			byte[] body = "{\"time\":\"1\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void positionsAreSyncedWithTheServerAndItsFailureShown() throws Exception {
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		HttpServer server = syncServer(exchange -> requests.add(exchange.getRequestURI().toString()));
		try {
			running("\"sync\":true,\"outdoor\":true,\"syncTimeoutTimeCustom\":300")
					.location(LocationManager.GPS_PROVIDER, 55.7558260123, 37.6172999456, 12.5f);
			host.await("js NativeInterfaceBridge.updateSyncTimeSuccess(");
			// Coordinates are cut, not rounded: 37.6172999456 becomes 37.617299, where rounding
			// would give 37.617300.
			assertEquals("/api/cars/data/?cx_cookie_id=42&cx_cookie_session=s&output=json&encoding=utf8&"
					+ "lat=55.755826&lon=37.617299&float=0&speed=12.5", requests.get(0));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the next sync fails, and both the page and the notification
		// must show it.
		host.await("js NativeInterfaceBridge.updateSyncTimeError()");
		host.await("notification app_icon_notify_fail 'Connection error'");
	}

	@Test
	public void aSyncStoppedAndRestartedMidRequestLeavesItsAnswerUnused() throws Exception {
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = syncServer(exchange -> {
			arrived.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			running("\"sync\":true,\"outdoor\":true,\"syncTimeoutTimeCustom\":300").location(LocationManager.GPS_PROVIDER, 55.75, 37.61, 1);
			// Runs the host until the request reaches the server, at most 500 waits of 10 ms.
			for (int i = 0; i < 500 && !arrived.await(10, TimeUnit.MILLISECONDS); i++) host.run();
			// The thread of the request in flight, taken before the settings change starts a new
			// sync.
			Thread inFlight = (Thread) field("mSyncThread");
			// Sync is turned off and then on again with a 60 s timeout while the first request
			// still waits for its answer.
			host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":false,\"outdoor\":true}");
			host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":true,\"outdoor\":true,\"syncTimeoutTimeCustom\":60000}");
			answer.countDown();
			inFlight.join(5000);
		} finally {
			server.stop(0);
		}
		host.run();
		// _syncTime stays 0, so the answer to the stopped sync must not be used.
		assertEquals(0L, field("_syncTime"));
	}

	@Test
	public void aLocationPollEndingAfterTheServiceStopsSchedulesNothing() throws Exception {
		running("\"sync\":false,\"outdoor\":false");
		// ServiceLocationTimer is a private inner class, so its constructor takes the service as
		// its outer instance.
		Constructor<?> timer = Class.forName(HrumhromAppService.class.getName() + "$ServiceLocationTimer").getDeclaredConstructor(HrumhromAppService.class);
		timer.setAccessible(true);
		TimerTask poll = (TimerTask) timer.newInstance(service());
		// An id of 0 with an empty session stops the service.
		host.fire("userSessionObtained", "{\"id\":0,\"session\":\"\"}");
		assertTrue(host.take().contains("service stopped"));
		// The poll runs after the stop, and the test passes if it returns without throwing.
		poll.run();
	}

	@Test
	public void pauseSwitchesToBackgroundTimingsResumeBackAndNoBackgroundStops() throws Exception {
		// With outdoor on, a pause switches GPS to 4000 ms and 10 m, and a resume goes back to
		// 1000 ms and 0 m and tells the page.
		running("\"sync\":false,\"outdoor\":true").controller.pause();
		host.run();
		assertEquals(4000L, timing("_gps_min_time"));
		assertEquals(10f, timing("_gps_min_distance"));
		host.controller.resume();
		host.run();
		assertTrue(host.take().contains("js NativeInterfaceBridge.resume()"));
		assertEquals(1000L, timing("_gps_min_time"));
		assertEquals(0f, timing("_gps_min_distance"));
		// A custom sync timeout of 1000 ms keeps the paused GPS interval at 1000 ms.
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":false,\"outdoor\":true,\"syncTimeoutTimeCustom\":1000}");
		host.controller.pause();
		host.run();
		assertEquals(1000L, timing("_gps_min_time"));
		host.controller.resume();
		// With outdoor off, the next pause stops the service.
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":false,\"outdoor\":false}");
		host.controller.pause();
		host.run();
		assertTrue(host.take().contains("service stopped"));
	}

	@Test
	public void wakeLockIsHeldOnRequest() {
		running("\"sync\":false,\"outdoor\":false");
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":true,\"sync\":false}");
		// Robolectric reports the latest wake lock made, which must be held while wakeLock is true
		// and released once it turns false.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":false}");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void notificationStatesFollowLocationThenConnectionErrors() throws Exception {
		host = new AppHost();
		// The service is created and started directly, without the activity or a session.
		host.service.create().startCommand(0, 1);
		// Columns are _locationError, _connectionError, _gpsAvailable, _cellIDAvailable and the
		// expected text. The second row has both errors and shows a location text, so a location
		// error outranks a connection error. "Enable GPS" shows only when neither GPS nor cell ID
		// is available; otherwise location is temporarily unavailable.
		Object[][] cases = {
				{ false, true, true, true, "Connection error" },
				{ true, true, false, false, "Enable GPS" },
				{ true, true, true, false, "Location temporarily not available" },
				{ true, false, false, true, "Location temporarily not available" },
				{ false, false, true, true, "" } };
		for (Object[] c : cases) {
			put("_locationError", c[0]);
			put("_connectionError", c[1]);
			put("_gpsAvailable", c[2]);
			put("_cellIDAvailable", c[3]);
			AppHost.call(service(), "_solveNotifyState");
			Notification n = shadowOf(service()).getLastForegroundNotification();
			assertEquals(c[4], String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
			// The fail icon goes with any text, and an empty text means the normal icon.
			assertEquals(c[4].equals("") ? R.drawable.app_icon_notify : R.drawable.app_icon_notify_fail, n.getSmallIcon().getResId());
		}
	}

	@Test
	public void baseUrlsAreParsedIntoProtocolHostPathAndData() throws Exception {
		host = new AppHost();
		// Columns are the URL, the result of _updateUrl, then protocol, host, path and data. Path
		// and data split at the last "?", so "p?x=?y" gives path p?x= and data y. An ftp URL or
		// one without a path is refused and leaves the fields at HTTP and empty strings.
		Object[][] cases = {
				{ "http://localhost:8080/api/cars/data/?a=1&b=2&", true, e_http_request.PROTOCOL_HTTP, "localhost:8080", "api/cars/data/", "a=1&b=2&" },
				{ "https://h.example/p?x=?y", true, e_http_request.PROTOCOL_HTTPS, "h.example", "p?x=", "y" },
				{ "ftp://h.example/p?x", false, e_http_request.PROTOCOL_HTTP, "", "", "" },
				{ "http://h.example/api/data", true, e_http_request.PROTOCOL_HTTP, "h.example", "api/data", "" },
				{ "http://h.example", false, e_http_request.PROTOCOL_HTTP, "", "", "" } };
		for (Object[] c : cases) {
			assertEquals(c[0].toString(), c[1], AppHost.call(service(), "_updateUrl", c[0]));
			assertEquals(c[2], field("_serverProtocol"));
			assertEquals(c[3], field("_serverHost"));
			assertEquals(c[4], field("_serverPath"));
			assertEquals(c[5], field("_serverData"));
		}
	}

	@Test
	public void requestsCutCoordinatesAndSendSpeedAndHeadingOnlyWhenKnown() throws Exception {
		host = new AppHost();
		host.service.create().startCommand(0, 1);
		AppHost.call(service(), "_updateUrl", "http://localhost:8080/api/cars/data/?id=1&");
		// Each case sets the current fix and checks the request body built from it. Coordinates
		// keep at most nine characters, so 137.61729994 becomes 137.61729. Speed -1 and heading 0
		// are left out, while speed 0 is sent as 0.0 and the heading as the float's text.
		Object[][] cases = {
				{ 55.75582601, 37.6, 5, -1f, 0f, "id=1&lat=55.755826&lon=37.6&float=5" },
				{ -55.755, 137.61729994, 0, 0f, 271.123456f, "id=1&lat=-55.755&lon=137.61729&float=0&speed=0.0&heading=271.12344" } };
		for (Object[] c : cases) {
			put("_currentLat", c[0]);
			put("_currentLon", c[1]);
			put("_currentFloat", c[2]);
			put("_currentSpeed", c[3]);
			put("_currentHeading", c[4]);
			AppHost.call(service(), "_prepareRequest");
			Object request = field("_req");
			assertEquals(c[5], new String((byte[]) AppHost.get(e_http_request.class, request, "requestData")));
			assertEquals("api/cars/data/", AppHost.get(e_http_request.class, request, "path"));
			assertTrue(((String) AppHost.get(e_http_request.class, request, "agent")).startsWith("Hrumhrom Android ("));
		}
	}

	@Test
	public void onlyAPositiveServerTimeSetsTheSyncInterval() throws Exception {
		host = new AppHost();
		// Answers with a zero, negative, non-numeric or missing time, or that are not a JSON
		// object, all leave the interval at 5000 ms.
		String[] ignored = { "{\"time\":\"0\"}", "{\"time\":\"-3\"}", "{\"time\":\"soon\"}", "{}", "[1]", "not json" };
		for (String answer : ignored) {
			AppHost.call(service(), "_solveServerResponse", answer);
			assertEquals(answer, 5000L, field("_syncTimerDelay"));
		}
		// A time in seconds, given as a string with spaces trimmed or as a number, becomes
		// milliseconds: 30 gives 30000 and 7 gives 7000.
		AppHost.call(service(), "_solveServerResponse", "{\"time\":\" 30 \"}");
		assertEquals(30000L, field("_syncTimerDelay"));
		AppHost.call(service(), "_solveServerResponse", "{\"time\":7}");
		assertEquals(7000L, field("_syncTimerDelay"));
		assertNull(field("_req"));
	}
}
