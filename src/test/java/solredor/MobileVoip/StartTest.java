/*
 * Starts the app the way a launcher does. It checks that the application and MainActivity publish
 * themselves in their static instance fields, that the connection type comes from Robolectric's
 * default network, and that the stored microphone gain matches the gain AudioSettings reports for
 * the device. It then prints the connection types, audio preferences, account state and number of
 * offered call types to standard output for whoever reads the test run. Nothing in that printout
 * is asserted.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.ui.activities.MainActivity;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startsTheAppAsAPhoneWould()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application application = RuntimeEnvironment.getApplication();
        MobileVoipApplication app = (MobileVoipApplication) application;

        assertSame(app, MobileApplication.instance);
        assertSame(activity, MainActivity.instance);
        // Robolectric's default network is a connected mobile network.
        assertEquals(ConnectionType.connectionTypeCellular, app.connectivityControl.getInternetConnectionType());
        // The -99 default makes a key that was never stored fail the comparison, unless the device
        // gain were -99 itself.
        assertEquals(AudioSettings.getInstance().getMicGainForDevice(), app.preferences.getStoredInt("MicrophoneGainPercentage", -99));

        // The -1 defaults in the printout show any preference that the start did not write.
        System.out.println("Started " + app.getClass().getSimpleName() + " with " + activity.getClass().getSimpleName()
                + ": connection type " + app.connectivityControl.getInternetConnectionType()
                + ", cellular type " + app.connectivityControl.getCellularNetworkType()
                + "; audio settings applied: microphone gain " + app.preferences.getInt("MicrophoneGainPercentage", -1)
                + "%, speaker volume " + app.preferences.getInt("SpeakerVolumePercentage", -1)
                + "%, boost speaker " + app.preferences.getInt("BoostSpeakerVolume", -1)
                + ", boost microphone " + app.preferences.getInt("BoostMicrophoneVolume", -1)
                + "; account " + app.userAccount.getUserState()
                + ", call types offered: " + activity.callTypes.size());
    }
}
