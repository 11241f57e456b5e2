/*
 * Robolectric tests of the call types MainActivity offers. Setup stores every feature flag as 1
 * except local_access, which gets 0, so the list depends on the account state. A logged-on user
 * gets four entries in a fixed order, and NoInternet gets none and is reported through
 * callCapabilities as well.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logic.FeatureFlags;
import solredor.MobileVoip.logic.UiNotifier;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.StuntCalls.R;

import java.util.List;

/**
 * The call types MainActivity offers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTypeListTest
{
    private MainActivity activity;

    @Before
    public void start()
    {
        // setup() runs the activity through create, start and resume, so the activity has already
        // built a list once, before the flags below are stored.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (FeatureFlags.Feature feature : FeatureFlags.Feature.values())
            activity.getMobileApplication().preferences.setInt(feature.name(), feature == FeatureFlags.Feature.local_access ? 0 : 1);
    }

    @Test
    public void aLoggedOnUserGetsTheEnabledCallTypesInOrder()
    {
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOn);
        List<CallTypeItem> items = CallTypeList.getInstance().buildCallTypes(activity, false);

        assertArrayEquals(new Object[] { "VOIP Call", "Call Back", "Message", "Top Up" }, items.stream().map(item -> item.name).toArray());
        assertArrayEquals(new Object[] { UiNotifier.CallKind.CallVoip, UiNotifier.CallKind.CallBack, UiNotifier.CallKind.SendMessage, null },
                items.stream().map(item -> item.callKind).toArray());
        // The Top Up entry has no call kind; it is tied to the show_mobile_top_up flag instead.
        assertEquals(FeatureFlags.Feature.show_mobile_top_up, items.get(3).feature);
        // With false, icons are tinted in SRC_ATOP mode with the dark call-type color; passing
        // true, as below, leaves the first icon with no color filter.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP), items.get(0).icon.getColorFilter());

        assertNull(CallTypeList.getInstance().buildCallTypes(activity, true).get(0).icon.getColorFilter());
    }

    @Test
    public void anAccountThatIsNotLoggedOnGetsNoCallTypes()
    {
        UserAccount.getInstance().setUserState(IUserAccount.UserState.NoInternet);
        assertTrue(CallTypeList.getInstance().buildCallTypes(activity, false).isEmpty());

        // The same account state reaches callCapabilities: VOIP is reported unavailable, and the
        // Status object is filled with the state that caused it.
        UiNotifier.Status status = new UiNotifier.Status();
        assertFalse(((MobileVoipApplication) activity.getApplication()).callCapabilities.isAvailable(UiNotifier.CallKind.CallVoip, status));
        assertEquals(IUserAccount.UserState.NoInternet, status.userState);
    }
}
