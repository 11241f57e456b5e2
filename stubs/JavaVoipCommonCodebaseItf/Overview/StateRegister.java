// Stand-in for the VoIP engine's diagnostics register (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.Overview;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest value of each diagnostics entry, by group and key.
 */
public class StateRegister
{
    public static final StateRegister instance = new StateRegister();

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public void Set(String group, String key, Object value)
    {
        values.put(group + "/" + key, value);
        Log.i("StateRegister", "Set(" + group + ", " + key + ", " + value + ")");
    }
}
