package fr.ralvatec.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Helpers shared by the activities; the start hands in the application context.
 */
public class Utilities {
	private static Context sContext = null;

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * True when the running app is built debuggable.
	 */
	public static boolean isDebuggable() {
		// setContext must have been called first; until then sContext is null and this throws
		// NullPointerException.
		return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static class Debug {
		/**
		 * Logs the class of who (a Class or an instance), the calling method and the counter.
		 */
		public static void logMethod(Object who, int counter) {
			Class<?> c = (who instanceof Class) ? (Class<?>) who : who.getClass();
			// Frame 0 is logMethod itself, so frame 1 is the method that called it.
			String method = new Throwable().getStackTrace()[1].getMethodName();
			Log.d(ActivityBase.TAG, c.getSimpleName() + "." + method + " #" + counter);
		}
	}
}
