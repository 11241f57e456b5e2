package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored settings. Booleans are kept in a store of their own, so an int stored under
 * the same key does not replace them; testing overrides come from a separate testing store.
 */
public class Preferences
{
    private final SharedPreferences store;
    private final SharedPreferences booleans;
    private final SharedPreferences testing;

    public Preferences(Context context)
    {
        store = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        booleans = context.getSharedPreferences("settings_booleans", Context.MODE_PRIVATE);
        testing = context.getSharedPreferences("testing", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue)
    {
        return store.getInt(key, defaultValue);
    }

    public int getStoredInt(String key, int defaultValue)
    {
        return getInt(key, defaultValue);
    }

    public int loadInt(String key, int defaultValue)
    {
        return getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue)
    {
        return store.getString(key, defaultValue);
    }

    public void setInt(String key, int value)
    {
        store.edit().putInt(key, value).apply();
    }

    public void saveInt(String key, int value)
    {
        setInt(key, value);
    }

    public void setBoolean(String key, boolean value)
    {
        booleans.edit().putBoolean(key, value).apply();
    }

    /**
     * The testing store's value, or defaultValue when it holds none.
     */
    public int getTestingInt(String key, int defaultValue)
    {
        return testing.getInt(key, defaultValue);
    }
}
