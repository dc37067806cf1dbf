package live.ablo.logging;

/** The app's logger: writes through android.util.Log. */
public final class Log {
    private Log() {}

    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }

    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }

    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }

    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable error) { android.util.Log.e(tag, msg, error); }
}
