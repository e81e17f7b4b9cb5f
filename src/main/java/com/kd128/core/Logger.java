/*
 * Passes a tag and text to Android's Log.d as a debug line.
 */
package com.kd128.core;

import android.util.Log;

public class Logger {
	public static void log(String tag, String text) {
		Log.d(tag, text);
	}
}
