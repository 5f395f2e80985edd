/*
 * Offers releaseHandler, a static method whose body is empty, so a call has no effect.
 */
package com.brirorix.instateam.util;

import android.os.Handler;

public class HandlerHelper {

	public static void releaseHandler(Handler h) {
	}
}
