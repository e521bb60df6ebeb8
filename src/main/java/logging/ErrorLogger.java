/*
 * Shared stateless logger that writes an exception and its stack trace to Logcat under the tag
 * app13.
 */
package logging;

import android.util.Log;

public final class ErrorLogger {
    public static final ErrorLogger INSTANCE = new ErrorLogger();

    public void log(Exception e) {
        Log.e("app13", "error", e);
    }
}
