/*
 * Tests HrumhromBilling at two levels: reading response codes from bundles and intents, and
 * running buy and consumeBuy page calls against a stub billing service. The stub is registered
 * with the application for the billing bind intent after AppHost is built and before it launches.
 * The stub records each call, so the test can check which product, payload and purchase token
 * reached it. Page answers are awaited as exact "js" log lines.
 */
package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HrumhromBilling: response codes, and buy and consume through a billing service that the test binds. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private AppHost host;

	@After
	public void close() {
		if (host != null) host.close();
	}

	/** The test's own billing service: it owns "gold" and answers buy intents with the given code. */
	static class TestBilling extends IInAppBillingService.Stub {
		/**
		 * Each buy is recorded as "buy sku payload" and each consume as "consume token", in call
		 * order.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Put in every buy bundle: 0 lets the buy start its intent, while 7 must make it fail.
		 */
		int buyCode = 0;

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			calls.add("buy " + sku + " " + payload);
			Bundle bundle = new Bundle();
			bundle.putInt(HrumhromBilling.RESPONSE_CODE, buyCode);
			// Only the request code that the activity starts this intent sender with is checked,
			// not its target.
			bundle.putParcelable(HrumhromBilling.RESPONSE_BUY_INTENT, PendingIntent.getActivity(
					org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle bundle = new Bundle();
			// Stored as a long, which getResponseCodeFromBundle must also accept.
			bundle.putLong(HrumhromBilling.RESPONSE_CODE, 0L);
			// The item and purchase-data lists pair up by index: "gold" holds token tok-gold,
			// which the consume call must pass on.
			bundle.putStringArrayList(HrumhromBilling.RESPONSE_INAPP_ITEM_LIST, new ArrayList<>(List.of("gold")));
			bundle.putStringArrayList(HrumhromBilling.RESPONSE_INAPP_PURCHASE_DATA_LIST,
					new ArrayList<>(List.of("{\"purchaseToken\":\"tok-gold\"}")));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			calls.add("consume " + token);
			return 0;
		}
	}

	@Test
	public void responseCodesComeFromBundlesAndIntents() {
		host = new AppHost().launch();
		HrumhromBilling billing = new HrumhromBilling(host.activity);
		Bundle bundle = new Bundle();
		// A missing key reads as 0, int and long values both read, and a String value throws.
		assertEquals(0, billing.getResponseCodeFromBundle(bundle));
		bundle.putInt("RESPONSE_CODE", 4);
		assertEquals(4, billing.getResponseCodeFromBundle(bundle));
		bundle.putLong("RESPONSE_CODE", 5L);
		assertEquals(5, billing.getResponseCodeFromBundle(bundle));
		bundle.putString("RESPONSE_CODE", "6");
		assertThrows(RuntimeException.class, () -> billing.getResponseCodeFromBundle(bundle));
		// Intents follow the same rules: a missing extra gives 0, int and long extras read, and a
		// String extra throws.
		assertEquals(0, billing.getResponseCodeFromIntent(new Intent().putExtra("x", 1)));
		assertEquals(7, billing.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 7)));
		assertEquals(8, billing.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 8L)));
		assertThrows(RuntimeException.class, () -> billing.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", "9")));
	}

	@Test
	public void buyAndConsumeGoThroughABoundBillingService() throws Exception {
		TestBilling service = new TestBilling();
		host = new AppHost();
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), service);
		host.launch();
		host.fire("call", ActivityJobsTest.call("buy", "1", "{\"userId\":\"42\",\"productId\":\"gold\",\"source\":\"map\"}"));
		host.await("js NativeInterfaceBridge.resultSuccess('1', true)");
		// A successful buy starts the buy intent for result under RC_REQUEST.
		assertEquals(HrumhromBilling.RC_REQUEST, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
		service.buyCode = 7;
		host.fire("call", ActivityJobsTest.call("buy", "2", "{\"userId\":\"42\",\"productId\":\"gold\",\"source\":\"map\"}"));
		// A non-zero buy code is reported in the error message.
		host.await("js NativeInterfaceBridge.resultError('2', {\"name\":\"buy\",\"message\":\"Wrong intent response code (7).\"})");
		host.fire("call", ActivityJobsTest.call("consumeBuy", "3", "{\"productId\":\"gold\"}"));
		host.await("js NativeInterfaceBridge.resultSuccess('3', true)");
		// Consuming "silver", which the stub does not own, still answers true but reaches no
		// consume call. The list below also shows the buy payload as userId/productId/source.
		host.fire("call", ActivityJobsTest.call("consumeBuy", "4", "{\"productId\":\"silver\"}"));
		host.await("js NativeInterfaceBridge.resultSuccess('4', true)");
		assertEquals(List.of("buy gold 42/gold/map", "buy gold 42/gold/map", "consume tok-gold"), service.calls);
	}
}
