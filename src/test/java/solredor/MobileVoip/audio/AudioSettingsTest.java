/*
 * Checks the device-dependent defaults of AudioSettings by faking the manufacturer, model and API
 * level with ShadowBuild and ReflectionHelpers. onDevice then drops the singleton and builds and
 * inits a fresh one, so it reads the faked values. After each test, restore puts back the real
 * SDK_INT and rebuilds the singleton with init(app), so later tests do not keep a faked device.
 * The remaining tests use the singleton as it stands and check the speakerphone mode, proximity
 * name matching and volume storage.
 */
package solredor.MobileVoip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * The device defaults of AudioSettings, on devices Robolectric's Build pretends to be.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest
{
    private MobileVoipApplication app;
    /**
     * Captured when the test object is built, before any test changes it, so restore can put it
     * back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void start()
    {
        app = Started.app();
    }

    @After
    public void restore()
    {
        // Only SDK_INT is rewritten by reflection here, and the rebuilt, re-initialised singleton
        // is what the next test's getInstance returns.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(AudioSettings.class, "instance", null);
        AudioSettings.getInstance().init(app);
    }

    /** The device is read when the settings are made, as on the phone's start. */
    private AudioSettings onDevice(String manufacturer, String model, int sdkInt)
    {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        // Clearing the static field makes getInstance build a new object from the Build values
        // just set; the Build values have to be set before this line, and init(app) has to run
        // before the object is used.
        ReflectionHelpers.setStaticField(AudioSettings.class, "instance", null);
        AudioSettings settings = AudioSettings.getInstance();
        settings.init(app);
        return settings;
    }

    @Test
    public void defaultsFollowManufacturerModelAndApiLevel()
    {
        // An HTC device at API 10 gets a gain of 175, counts as HTC or SC6820, is below API 14,
        // and places calls in MODE_IN_CALL.
        AudioSettings htc = onDevice("htc", "LT25i", 10);
        assertEquals(175, htc.getMicGainForDevice());
        assertTrue(htc.isHtcOrSc6820Device());
        assertFalse(htc.isApiLevel14OrAbove());
        assertEquals(AudioManager.MODE_IN_CALL, htc.getAudioModeForCall());

        // The same model under the Sony manufacturer gets 200, so the gain follows the
        // manufacturer here; at API 35 the call mode is MODE_IN_COMMUNICATION, and
        // isApiLevelAbove8 returns the int 1.
        AudioSettings sony = onDevice("Sony", "LT25i", 35);
        assertEquals(200, sony.getMicGainForDevice());
        assertFalse(sony.isHtcOrSc6820Device());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, sony.getAudioModeForCall());
        assertEquals(1, sony.isApiLevelAbove8());

        AudioSettings lg = onDevice("LGE", "P500", 10);
        assertEquals(100, lg.getMicGainForDevice());
        assertEquals(AudioManager.MODE_NORMAL, lg.getAudioModeForCall());

        AudioSettings galaxy = onDevice("samsung", "GT-P7510", 10);
        // isSamsungSpecialModel is static and recognises GT-P7510, whose call mode is MODE_NORMAL.
        assertTrue(AudioSettings.isSamsungSpecialModel());
        assertEquals(AudioManager.MODE_NORMAL, galaxy.getAudioModeForCall());
        // The brand is set before onDevice builds the GT-I5700 settings at API 7, where the
        // speakerphone mode is MODE_NORMAL with false and MODE_IN_CALL with true, and
        // isApiLevelAbove8 returns 0.
        ShadowBuild.setBrand("Samsung");
        assertEquals(AudioManager.MODE_NORMAL, onDevice("samsung", "GT-I5700", 7).getAudioModeForSpeakerPhone(false));
        assertEquals(AudioManager.MODE_IN_CALL, AudioSettings.getInstance().getAudioModeForSpeakerPhone(true));
        assertEquals(0, AudioSettings.getInstance().isApiLevelAbove8());
    }

    @Test
    public void speakerPhoneModeKeepsTheCurrentModeAndProximityNamesMatchWhole()
    {
        // This is the singleton that restore rebuilt after the previous test.
        AudioSettings settings = AudioSettings.getInstance();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        // With true, the AudioManager's current mode is returned, here MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, settings.getAudioModeForSpeakerPhone(true));

        assertEquals(1, settings.invertProximitySensorValues("APDS9900"));
        // The name has to match whole: one extra character turns the answer from 1 to 0.
        assertEquals(0, settings.invertProximitySensorValues("APDS9900X"));
    }

    @Test
    public void volumesAreStoredAsPercentagesOfTheStreamMaximum()
    {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume comes first and the call volume second; each is stored as its value
        // times 100 divided by its stream's maximum, so a maximum of 15 stores 7 as 46.
        AudioSettings.getInstance().setVolumes(7, 3);
        assertEquals(700 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioSettings.getInstance().getStoredMusicVolume());
        assertEquals(300 / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioSettings.getInstance().getStoredCallVolume());
    }
}
