/*
 * Maps a status code to text: the code indexes two parallel arrays of string resource ids, and the
 * caller's Context turns the chosen id into a string.
 */
package shared.MobileVoip;

import android.content.Context;

import solredor.StuntCalls.R;

/**
 * Title and message shown to the user for each status code.
 */
public final class StatusMessage
{
    /**
     * A code is an index into titles and messages, so both arrays must keep the same order and
     * length.
     */
    public static final int connectionLostError = 0;

    private static final int[] titles = { R.string.StatusMessage_ConnectionLostTitle };
    private static final int[] messages = { R.string.StatusMessage_ConnectionLostMessage };

    private StatusMessage()
    {
    }

    public static String getTitle(int code, Context context)
    {
        // A code outside the arrays throws ArrayIndexOutOfBoundsException.
        return context.getString(titles[code]);
    }

    public static String getMessage(int code, Context context)
    {
        return context.getString(messages[code]);
    }
}
