/*
 * Stand-in for the outside WebSocketFactory that the page reaches as "WebSocketFactory": no
 * registry serves it. It holds only the constructor the app calls and opens no sockets.
 */
package com.freakdev.phonegap;

import android.webkit.WebView;

public class WebSocketFactory {
	public WebSocketFactory(WebView appView) {
	}
}
