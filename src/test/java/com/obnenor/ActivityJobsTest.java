package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	@Test
	public void startLoadsThePageWithItsBridges() {
		AppHost host = new AppHost().launch();
		assertEquals("file:///android_asset/index.html", shadowOf(host.webView()).getLastLoadedUrl());
		assertNotNull(host.bridge());
		assertNotNull(shadowOf(host.webView()).getJavascriptInterface("WebSocketFactory"));
	}
}
