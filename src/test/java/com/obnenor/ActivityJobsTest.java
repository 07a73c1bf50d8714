/*
 * Drives HrumhromAppActivity under Robolectric through AppHost, with the test playing the page.
 * Events go in through the NativeBridge interface's fireEvent. The page calls that the activity
 * queues come back as "js ..." lines in the host's log. Each test launches a fresh host, sends
 * events or "call" requests carrying their own ids, and lets the main looper run. It then checks
 * what the activity started, showed, stored or answered. Some tests call the WebView's clients
 * directly to play the browser's part.
 */
package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs that the page starts in HrumhromAppActivity, through NativeBridge and the WebView's clients. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
	/**
	 * Set by launch, so that close can end the activity and the service even when an assertion
	 * fails midway.
	 */
	private AppHost host;

	@After
	public void close() {
		// Null when a test failed before launching, and calling close on it would throw a
		// NullPointerException over the real failure.
		if (host != null) host.close();
	}

	private AppHost launch() {
		return host = new AppHost().launch();
	}

	/**
	 * Builds the request that the page sends with the "call" event. args is spliced in raw, so it
	 * must already be a JSON value: call("openSQLite", "7", "{}") gives
	 * {"method":"openSQLite","id":"7","args":{}}. BillingTest builds its calls with this too.
	 */
	static String call(String method, String id, String args) {
		return "{\"method\":\"" + method + "\",\"id\":\"" + id + "\",\"args\":" + args + "}";
	}

	/** Sends a call and returns the JSON that the page's answer carries. */
	private String answer(String method, String id, String args, boolean success) throws Exception {
		host.fire("call", call(method, id, args));
		// The answer comes as a queued page call. await runs the looper and scans the log up to
		// 1500 times, sleeping 10 ms between tries, so a missing answer fails after roughly
		// fifteen seconds.
		String line = host.await("js NativeInterfaceBridge." + (success ? "resultSuccess('" : "resultError('") + id + "', ");
		// Takes the text between the first "', " and the closing parenthesis. For example, js
		// NativeInterfaceBridge.resultSuccess('11', false) yields false. Because only the first ",
		// " is used, payloads that contain ", " are still cut correctly.
		return line.substring(line.indexOf(", ") + 2, line.length() - 1);
	}

	@Test
	public void startLoadsThePageWithItsBridgesAndShowsLoading() {
		launch();
		WebView webView = host.webView();
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertNotNull(host.bridge());
		assertNotNull(shadowOf(webView).getJavascriptInterface("WebSocketFactory"));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The test calls the client's page callbacks itself. The progress dialog must appear on
		// page start and close on page finish.
		client.onPageStarted(webView, "file:///android_asset/index.html", null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		client.onPageFinished(webView, "file:///android_asset/index.html");
		assertFalse(loading.isShowing());
	}

	@Test
	public void aCallQueuedWhileThePageTakesTheStackComesNextTime() {
		HrumhromAppActivity.WebAppInterface bridge = launch().bridge();
		// webViewExecuteJS queues the script on the bridge's call stack, each call ending in
		// ";\n", for the page to fetch.
		host.activity.webViewExecuteJS("NativeInterfaceBridge.resume()");
		assertEquals("NativeInterfaceBridge.resume();\n", bridge.getCallStack());
		host.activity.webViewExecuteJS("NativeInterfaceBridge.updateSyncTimeError()");
		// clearCallStack is expected to drop only what the last getCallStack handed out. So
		// updateSyncTimeError, queued between the read and the clear, stays for the next read.
		bridge.clearCallStack();
		assertEquals("NativeInterfaceBridge.updateSyncTimeError();\n", bridge.getCallStack());
	}

	@Test
	public void callsAnswerWithTheirOwnIdsEvenOnEarlyErrors() throws Exception {
		launch().fire("ready", "{\"module\":\"core\"}");
		// Each malformed call must still answer under its own id, with a named error. A path
		// climbing out with "..", a call with no file, an execSQLite with no sql and an unknown
		// database id each give a different name.
		assertTrue(answer("openSQLite", "6", "{\"file\":\"../x.sqlite\"}", false).contains("SQLiteCloseException3"));
		assertTrue(answer("openSQLite", "7", "{}", false).contains("SQLiteCloseException2"));
		assertTrue(answer("execSQLite", "8", "{\"id\":\"1\"}", false).contains("SQLiteExecException2"));
		assertTrue(answer("execSQLite", "9", "{\"id\":\"none\",\"sql\":\"SELECT 1\"}", false).contains("SQLiteExecException3"));
		assertTrue(answer("closeSQLite", "10", "{}", false).contains("SQLiteCloseException"));
		// Closing an unknown database id is not an error: the call succeeds with false.
		assertEquals("false", answer("closeSQLite", "11", "{\"id\":\"none\"}", true));
		assertTrue(answer("resumeDownloadFileTask", "12", "{}", false).contains("ResumeDownloadFileTaskException"));
		assertTrue(answer("removeDownloadFileTask", "13", "{}", false).contains("RemoveDownloadFileTaskException"));
	}

	@Test
	public void fileSystemQuotaOfTheDownloadStorage() throws Exception {
		launch();
		JSONObject quota = new JSONObject(answer("getFileSystemQuota", "1", "{}", true));
		File storage = Environment.getExternalStorageDirectory();
		// getQuota reads the same external storage directory, so the totals must match exactly.
		assertEquals(storage.getTotalSpace(), quota.getLong("total"));
		assertTrue(quota.getLong("free") > 0 && quota.getLong("free") <= quota.getLong("total"));
		// With storage removed, FileSystem.getQuota returns null, and the call must then fail with
		// GetQuotaException instead of answering.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(answer("getFileSystemQuota", "2", "{}", false).contains("GetQuotaException"));
	}

	@Test
	public void downloadsAreFetchedListedAndRemoved() throws Exception {
		byte[] content = DownloadTest.content(3000);
		try (DownloadTest.FileServer server = new DownloadTest.FileServer(content)) {
			launch().fire("ready", "{\"module\":\"core\"}");
			String id = answer("createDownloadFileTask", "1", "{\"url\":\"" + server.url + "\",\"file\":\"maps/a.bin\",\"meta\":{\"n\":1}}", true);
			// The answer is a JSON string, so its quotes are stripped to leave the bare task id.
			id = id.substring(1, id.length() - 1);
			// The relative file name given in the call is expected under the "hrumhrom" folder of
			// external storage.
			File file = new File(Environment.getExternalStorageDirectory(), "hrumhrom/maps/a.bin");
			// Polls up to 500 times. Each waitFor(10) idles the main looper for at least 10 ms
			// while the download thread works, so a stuck download reaches the length check after
			// about five seconds or more.
			for (int i = 0; i < 500 && !FileDownloadTask.getTaskById(id).isComplete(); i++) host.waitFor(10);
			assertEquals(3000, file.length());
			JSONObject task = new JSONArray(answer("getDownloadFileTasks", "2", "{}", true)).getJSONObject(0);
			assertEquals(id, task.getString("id"));
			assertEquals(3000, task.getJSONObject("progress").getLong("current"));
			assertEquals(1, task.getJSONObject("meta").getInt("n"));
			// The task list is persisted in shared preferences under "tasks", so the new id must
			// appear there.
			assertTrue(host.activity.getSharedPreferences("HrumhromPrefsDownloadTasks", 0).getString("tasks", "").contains(id));
			// Removing a task must delete its file and take it out of the list, which then answers
			// "[]".
			assertEquals("true", answer("removeDownloadFileTask", "3", "{\"taskID\":\"" + id + "\"}", true));
			assertFalse(file.exists());
			assertEquals("[]", answer("getDownloadFileTasks", "4", "{}", true));
		}
	}

	@Test
	public void offlineSQLiteAnswersRowsBlobsAndMapCacheUrls() throws Exception {
		// The database is built before launch, in the folder where openSQLite resolves relative
		// file names.
		File dir = new File(Environment.getExternalStorageDirectory(), "hrumhrom");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "tiles.sqlite"), null);
		db.execSQL("CREATE TABLE tiles (z INTEGER, data BLOB)");
		db.execSQL("INSERT INTO tiles VALUES (?, ?)", new Object[] { 3, new byte[] { 1, 2, 3 } });
		db.close();
		launch();
		// openSQLite can run sql straight away. Its answer carries the new database id, plus rows
		// given as arrays of {column, value} cells with the values as strings.
		JSONObject opened = new JSONObject(answer("openSQLite", "1", "{\"file\":\"tiles.sqlite\",\"sql\":\"SELECT z FROM tiles;\"}", true)).getJSONObject("result");
		String dbId = opened.getString("id");
		JSONObject cell = opened.getJSONArray("result").getJSONArray(0).getJSONObject(0);
		assertEquals("z", cell.getString("column"));
		assertEquals("3", cell.getString("value"));
		// With base64 true, a BLOB comes back as a data URL; the three bytes 1, 2, 3 encode to
		// AQID.
		JSONObject blob = new JSONObject(answer("execSQLite", "2", "{\"id\":\"" + dbId + "\",\"sql\":\"SELECT data FROM tiles\",\"base64\":true}", true));
		assertEquals("data:application/octeat-stream;base64,AQID\n", blob.getJSONArray("result").getJSONArray(0).getJSONObject(0).getString("value"));
		// A map-cache URL carries the database id as its host and the URL-encoded query as its
		// path. The WebView client answers it with the blob's raw bytes rather than Base64 text.
		String url = "map-cache://" + dbId + "/" + URLEncoder.encode("SELECT data FROM tiles WHERE z = 3", "UTF-8");
		WebViewClient client = shadowOf(host.webView()).getWebViewClient();
		WebResourceResponse response = client.shouldInterceptRequest(host.webView(), url);
		byte[] served = new byte[3];
		assertEquals(3, response.getData().read(served));
		assertEquals("AQID", Base64.encodeToString(served, Base64.NO_WRAP));
		assertEquals("true", answer("closeSQLite", "3", "{\"id\":\"" + dbId + "\"}", true));
		// After closeSQLite the id no longer resolves, so the client returns null and the WebView
		// handles the URL itself.
		assertNull(client.shouldInterceptRequest(host.webView(), url));
	}

	@Test
	public void routesOpenTheNavigatorOrElseGoogleMaps() {
		// With no navigator installed, the route falls back to a maps URL with the destination as
		// daddr, aimed at the maps app's component.
		launch().fire("routes", "{\"latitude\":\"55.75\",\"longitude\":\"37.61\"}");
		assertTrue(host.take().contains("activity http://maps.google.com/maps?daddr=55.75,37.61"
				+ "#Intent;component=com.google.android.apps.maps/com.google.android.maps.MapsActivity;end"));
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new ActivityInfo();
		navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
		navigator.activityInfo.name = "ru.yandex.yandexnavi.Map";
		// Registering an activity for the navigator's build-route action lets the package manager
		// resolve it. From then on the route goes there, with the coordinates as lat_to and lon_to
		// extras.
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi"), navigator);
		host.fire("routes", "{\"latitude\":\"55.75\",\"longitude\":\"37.61\"}");
		// Compares the whole log, so only the navigator intent may be started and no maps
		// fallback.
		assertEquals(List.of("activity #Intent;action=ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP;package=ru.yandex.yandexnavi;"
				+ "d.lat_to=55.75;d.lon_to=37.61;end"), host.take());
	}

	@Test
	public void clipboardTakesTheTextAndToastsTheMessage() {
		launch().fire("clipboard", "{\"clipboard\":\"Tverskaya 1\",\"message\":\"Copied\"}");
		assertTrue(host.take().containsAll(List.of("toast Copied", "clipboard Tverskaya 1")));
		// With no clipboard text, neither a copy nor a toast is expected, not even for the
		// message.
		host.fire("clipboard", "{\"message\":\"Nothing\"}");
		assertTrue(host.take().isEmpty());
	}

	@Test
	public void geolocationSettingsAreOpened() {
		launch().fire("openGeolocationSettings", "{}");
		// Uses contains because the log may hold other lines from the same run.
		assertTrue(host.take().contains("activity #Intent;action=" + Settings.ACTION_LOCATION_SOURCE_SETTINGS + ";end"));
	}

	@Test
	public void capabilityQueriesTellStackModeFeaturesProvidersAndCompass() {
		HrumhromAppActivity.WebAppInterface bridge = launch().bridge();
		// Every flag must be true once AppHost has enabled both location providers and added
		// accelerometer and magnetic-field sensors.
		assertTrue(bridge.isStackMode() && bridge.isClipboard() && bridge.isRoutes() && bridge.isWakeLock());
		assertTrue(bridge.isBackgroundLocationService() && bridge.isNativeLocationService());
		assertTrue(bridge.isGPSLocationProviderAvailable() && bridge.isNetworkLocationProviderAvailable());
		assertTrue(bridge.isAnyLocationProviderPhysicallyAvailable() && bridge.isCompassAvailable());
		// Availability follows each provider's enabled flag. Some provider stays available while
		// network is on, and none is once both are off.
		shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(bridge.isGPSLocationProviderAvailable());
		assertTrue(bridge.isAnyLocationProviderAvailable());
		shadowOf(host.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(bridge.isAnyLocationProviderAvailable());
	}

	@Test
	public void userSessionStartsBindsAndSetsUpTheServiceAndAnEmptyOneStopsIt() throws Exception {
		// A non-zero id with a session must start HrumhromAppService. AppHost creates the service
		// on that start request and hands over its binder when the activity binds.
		launch().fire("userSessionObtained", "{\"id\":42,\"session\":\"s 1\"}");
		assertTrue(host.take().contains("service started"));
		assertTrue(host.activity.isServiceRunning() && host.activity.isServiceBinded());
		// _serverHost and _serverData are private fields of the service, read by reflection. The
		// session "s 1" must arrive form-encoded as s+1.
		assertEquals("localhost:8080", AppHost.get(HrumhromAppService.class, host.service.get(), "_serverHost"));
		assertEquals("cx_cookie_id=42&cx_cookie_session=s+1&output=json&encoding=utf8&",
				AppHost.get(HrumhromAppService.class, host.service.get(), "_serverData"));
		// Id 0 with an empty session must stop and unbind the service; AppHost then destroys it
		// and prepares a new one.
		host.fire("userSessionObtained", "{\"id\":0,\"session\":\"\"}");
		assertTrue(host.take().contains("service stopped"));
		assertFalse(host.activity.isServiceRunning() || host.activity.isServiceBinded());
	}

	@Test
	public void serviceSettingsReachTheServiceAndOutliveTheActivity() throws Exception {
		// No session has been obtained yet, so these settings can only be checked in the
		// activity's preferences.
		launch().fire("backgroundLocationServiceSettingsChanged", "{\"background\":true,\"wakeLock\":false,\"sync\":false,\"outdoor\":true}");
		SharedPreferences prefs = host.activity.getSharedPreferences(HrumhromAppActivity.PREFS_NAME, Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("outdoor", false));
		host.fire("userSessionObtained", "{\"id\":42,\"session\":\"s\"}");
		host.fire("backgroundLocationServiceSettingsChanged",
				"{\"background\":false,\"wakeLock\":true,\"sync\":false,\"syncTimeoutTimeCustom\":700,\"outdoor\":true}");
		// Once the service runs, syncTimeoutTimeCustom must reach its _syncTimerDelayCustom field.
		assertEquals(700L, AppHost.get(HrumhromAppService.class, host.service.get(), "_syncTimerDelayCustom"));
		assertTrue(prefs.getBoolean("outdoor", false) && prefs.getBoolean("wakeLock", false));
		assertFalse(prefs.getBoolean("background", true) || prefs.getBoolean("sync", true));
		assertEquals(700, prefs.getLong("syncTimeoutTimeCustom", -1));
		// A change that names only background must leave the custom delay unchanged at 700.
		host.fire("backgroundLocationServiceSettingsChanged", "{\"background\":true}");
		assertEquals(700L, AppHost.get(HrumhromAppService.class, host.service.get(), "_syncTimerDelayCustom"));
		// A second activity, created after the changes, must start from the saved values: outdoor
		// true, timeout 700, and background false from the second change.
		HrumhromAppActivity second = org.robolectric.Robolectric.buildActivity(HrumhromAppActivity.class).create().get();
		assertEquals(true, AppHost.get(HrumhromAppActivity.class, second, "mServiceOutdoor"));
		assertEquals(700L, AppHost.get(HrumhromAppActivity.class, second, "mServiceSyncTimeoutTime"));
		assertEquals(false, AppHost.get(HrumhromAppActivity.class, second, "mServiceBackground"));
	}

	@Test
	public void purchasesAnswerUnpaidAndPurchaseResultsReachThePage() throws Exception {
		launch();
		// With no billing service bound, buy and consumeBuy fail with "Not supported."; a buy
		// without productId fails with "No product id." instead.
		assertEquals("{\"name\":\"buy\",\"message\":\"Not supported.\"}",
				answer("buy", "1", "{\"userId\":\"42\",\"productId\":\"gold\",\"source\":\"s\"}", false));
		assertEquals("{\"name\":\"consumeBuy\",\"message\":\"Not supported.\"}", answer("consumeBuy", "2", "{\"productId\":\"gold\"}", false));
		assertTrue(answer("buy", "3", "{\"userId\":\"42\"}", false).contains("No product id."));
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}").putExtra("INAPP_DATA_SIGNATURE", "sig");
		// Empties the log, so the comparison below sees only the purchase results.
		host.take();
		// A result with RESPONSE_CODE 0 passes the purchase data, the signature and the data's
		// Base64 to purchaseSuccess. A non-zero code and a cancel each give
		// purchaseError('unknown').
		host.activity.onActivityResult(10001, Activity.RESULT_OK, data);
		host.activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		host.activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		// Moves the page calls queued by the three results into the log.
		host.run();
		assertEquals(List.of("js NativeInterfaceBridge.purchaseSuccess({\"productId\":\"gold\"},\"sig\",\""
				+ Base64.encodeToString("{\"productId\":\"gold\"}".getBytes("UTF-8"), Base64.NO_WRAP) + "\")",
				"js NativeInterfaceBridge.purchaseError('unknown')", "js NativeInterfaceBridge.purchaseError('unknown')"), host.take());
	}

	@Test
	public void fileUploadOpensTheImagePickerAndHandsBackTheUri() {
		launch();
		List<Uri> chosen = new ArrayList<>();
		WebChromeClient chrome = shadowOf(host.webView()).getWebChromeClient();
		// The callback is a method reference that collects each Uri it receives.
		chrome.openFileChooser(chosen::add, "image/*", "");
		// The activity must start a chooser for result, wrapping an ACTION_GET_CONTENT picker for
		// the accepted type.
		Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		Uri image = Uri.parse("content://media/external/images/1");
		// A result with request code 1 hands the data Uri to the pending callback.
		host.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(List.of(image), chosen);
		chrome.openFileChooser(chosen::add, "image/*", "");
		// On cancel the callback still gets exactly one call, with null.
		host.activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(2, chosen.size());
		assertNull(chosen.get(1));
	}

	@Test
	public void pageAlertsLinksAndPermissions() {
		launch();
		WebView webView = host.webView();
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		List<String> done = new ArrayList<>();
		// Returning true means the app shows its own dialog. The JsResult is confirmed only when
		// the dialog's positive button is clicked.
		assertTrue(chrome.onJsAlert(webView, "file:///android_asset/index.html", "Saved", new JsResult(r -> done.add("alert"))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the click left queued.
		host.run();
		assertEquals(List.of("alert"), done);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Asset URLs must load inside the WebView and start no activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/help.html"));
		assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		// Any other URL must go to an ACTION_VIEW activity instead of loading in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
		Intent outside = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://example.org/a", outside.getDataString());
		// Geolocation is expected to be granted to the origin without being retained, and the
		// database quota raised to 5242880 bytes, which is 5 × 1024 × 1024.
		chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> done.add(origin + allow + retain));
		chrome.onExceededDatabaseQuota("file://", "db", 0, 0, 0, quota -> done.add("quota " + quota));
		assertEquals(List.of("alert", "file://truefalse", "quota 5242880"), done);
	}

	@Test
	public void rotationReattachesTheSameWebView() {
		WebView webView = launch().webView();
		// rotate flips the orientation and the display rotation, then delivers a configuration
		// change. The same WebView must be moved into the new activity's placeholder.
		host.rotate();
		assertSame(webView, host.webView());
		assertSame(host.activity.findViewById(R.id.webViewPlaceholder), webView.getParent());
		// The last loaded URL is still the start page.
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
	}
}
