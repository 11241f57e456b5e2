package solredor.MobileVoip.net;

/**
 * Per-thread scope depth for the trace lines: enter when a scope opens, exit or leave when it
 * closes. Lines logged inside are indented by the depth.
 */
public final class ScopeLock
{
    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private ScopeLock()
    {
    }

    public static void enter()
    {
        depth.get()[0]++;
    }

    public static void exit()
    {
        depth.get()[0]--;
    }

    public static void leave()
    {
        exit();
    }

    /**
     * Two spaces for each open scope of this thread.
     */
    public static String indent()
    {
        return "  ".repeat(Math.max(0, depth.get()[0]));
    }

    /**
     * The message is a format only when arguments follow it.
     */
    public static void log(Object owner, String message, Object... args)
    {
        Log2.write(android.util.Log.DEBUG, owner == null ? "ScopeLock" : Log2.tagOf(owner),
                args.length == 0 ? message : String.format(message, args));
    }

    public static void trace(Object owner, String format, Object... args)
    {
        log(owner, format, args);
    }
}
