package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * SDK log: writes to android.util.Log with the tag "MRGS" and to the installed file logger.
 */
public final class MRGSLog {
    public static final String TAG = "MRGS";

    private MRGSLog() {
    }

    public static void d(String message) {
        MRGSLogImpl.getInstance().log(Log.DEBUG, message, null);
    }

    /**
     * A message meant for the game developer, shown at info level.
     */
    public static void vp(String message) {
        MRGSLogImpl.getInstance().log(Log.INFO, message, null);
    }

    public static void warning(String message) {
        MRGSLogImpl.getInstance().log(Log.WARN, message, null);
    }

    public static void error(String message) {
        MRGSLogImpl.getInstance().log(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        MRGSLogImpl.getInstance().log(Log.ERROR, message, throwable);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        MRGSLogImpl.getInstance().log(Log.DEBUG, callerName(), null);
    }

    /**
     * Logs the name of the calling method; a public call is shown at info level.
     */
    public static void function(boolean isPublic) {
        MRGSLogImpl.getInstance().log(isPublic ? Log.INFO : Log.DEBUG, callerName(), null);
    }

    private static String callerName() {
        // trace[0] is callerName, trace[1] is function, and trace[2] is its caller; adding another
        // wrapper in between would shift this index.
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        // A trace shorter than three frames gives "<unknown>".
        if (trace.length < 3) {
            return "<unknown>";
        }
        final StackTraceElement caller = trace[2];
        String className = caller.getClassName();
        // The package is dropped: "games.my.mrgs.MRGS" gives "MRGS#method", and a nested class
        // keeps its "$" name.
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "#" + caller.getMethodName();
    }
}
