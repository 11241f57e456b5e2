package solredor.MobileVoip;

import static org.junit.Assert.assertFalse;

import org.robolectric.shadows.ShadowLog;

/**
 * Reads what the app and the engine's stand-ins wrote to the log, waiting for lines that other
 * threads write.
 */
public final class Logs
{
    private Logs()
    {
    }

    public static boolean has(String tag, String prefix)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                return true;
        return false;
    }

    /**
     * Waits up to ten seconds for a line of the tag that starts with prefix.
     */
    public static void await(String tag, String prefix)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!has(tag, prefix))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + tag + " line " + prefix + " in " + ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).toList());
            sleep(20);
        }
    }

    /**
     * Gives other threads half a second, then checks that no such line came.
     */
    public static void never(String tag, String prefix)
    {
        sleep(500);
        assertFalse(tag + " line " + prefix, has(tag, prefix));
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
