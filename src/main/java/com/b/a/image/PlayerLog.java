/*
 * Writes messages to logcat under one fixed tag at the given priority, and parses "1"/"0" flags.
 */
package com.b.a.image;

import android.util.Log;

public class PlayerLog {
	public static void log(String message, int priority)
	{
		switch (priority) {
			case Log.VERBOSE: {
				Log.v("McrPlayer", message);
				break;
			}
			case Log.DEBUG: {
				Log.d("McrPlayer", message);
				break;
			}
			case Log.INFO: {
				Log.i("McrPlayer", message);
				break;
			}
			case Log.WARN: {
				Log.w("McrPlayer", message);
				break;
			}
			case Log.ERROR: {
				Log.e("McrPlayer", message);
				break;
			}
			// Unknown priorities, such as ASSERT, are logged as verbose.
			default: {
				Log.v("McrPlayer", message);
				break;
			}
		}
	}

	/**
	 * Only exactly "1" or "0" are accepted; "true" or " 1" throw IllegalArgumentException, and
	 * null throws NullPointerException.
	 */
	public static boolean parseBool(String value) {
		if (value.equals("1")) {
			return true;
		} else if (value.equals("0")) {
			return false;
		} else {
			throw new IllegalArgumentException(value + " is not a bool. Only 1 and 0 are.");
		}
	}
}
