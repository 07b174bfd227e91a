/*
 * Wraps android.util.Log so every logging call is gated by the compile-time constant DEBUG; with
 * DEBUG false, as here, no method writes anything. Most methods log under the fixed TAG, the Class
 * overloads prefix the class's simple name, and the v overloads take the caller's tag.
 */
package com.velvefen.customer.utils;

public class Log { 
	private static final String TAG = "com.velvefen.customer"; 
	public static final boolean DEBUG = false;

	public static void v(String tag, String msg) { 
		if (DEBUG) android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) { 
		if (DEBUG) android.util.Log.v(tag, msg, tr);
	}

	public static void i(String msg) { 
		if (DEBUG) android.util.Log.i(TAG, msg); 
	}
	public static void i(Class< ?> cls, String msg) { 
		if (DEBUG) android.util.Log.i(TAG, cls.getSimpleName() + " : " + msg); 
	}
	public static void d(String msg) { 
		if (DEBUG) android.util.Log.d(TAG, msg); 
	}
	/**
	 * A no-op whatever DEBUG is.
	 */
	public static void d1(String msg) {
	}
	public static void d(Class< ?> cls, String msg) { 
		if (DEBUG) android.util.Log.d(TAG, cls.getSimpleName() + " : " + msg); 
	}

	public static void e(String msg) { 
		if (DEBUG) android.util.Log.e(TAG, msg); 
	}
	public static void e(Class< ?> cls, String msg) { 
		if (DEBUG) android.util.Log.e(TAG, cls.getSimpleName() + " : " + msg); 
	}

	public static void w(String msg) { 
		if (DEBUG) android.util.Log.w(TAG, msg); 
	}
	public static void w(Class< ?> cls, String msg) { 
		if (DEBUG) android.util.Log.w(TAG, cls.getSimpleName() + " : " + msg); 
	}
}
