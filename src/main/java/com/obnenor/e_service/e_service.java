/*
 * Writes messages to the Android log under tag "e_log", only when DEBUG is true.
 */
package com.obnenor.e_service;

import android.util.Log;

public class e_service {
	
	public static boolean DEBUG = false; 
	
	public static void log(String message) {
		if (DEBUG) Log.i("e_log", message);
	}
}
