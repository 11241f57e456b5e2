package solredor.MobileVoip.logic;

import shared.MobileVoip.Preferences;

/**
 * Optional features, each on when its name is stored as 1 in the settings; off by default.
 */
public class FeatureFlags
{
    public enum Feature
    {
        call_back,
        local_access,
        sms,
        show_mobile_top_up,
        display_custom_testscreen
    }

    private final Preferences preferences;

    public FeatureFlags(Preferences preferences)
    {
        this.preferences = preferences;
    }

    public boolean isEnabled(Feature feature)
    {
        return preferences.getInt(feature.name(), 0) == 1;
    }
}
