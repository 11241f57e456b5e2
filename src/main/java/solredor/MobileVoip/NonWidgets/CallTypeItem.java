package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import solredor.MobileVoip.logic.FeatureFlags;
import solredor.MobileVoip.logic.UiNotifier;

/**
 * One call type offered in the UI: its icon and name, the kind of call it starts and the feature
 * that enables it (null where none does).
 */
public class CallTypeItem
{
    public final Drawable icon;
    public final String name;
    public final UiNotifier.CallKind callKind;
    public final FeatureFlags.Feature feature;

    public CallTypeItem(Drawable icon, String name, UiNotifier.CallKind callKind, FeatureFlags.Feature feature)
    {
        this.icon = icon;
        this.name = name;
        this.callKind = callKind;
        this.feature = feature;
    }
}
