/*
 * Tests AudioController after Started.app() has run the app's start on Robolectric's AudioManager
 * shadow. Each test reads that AudioManager and app.preferences directly, so it sees what the
 * controller actually wrote. The tests cover defaults written on a first start, saving and
 * restoring audio state, focus requests, volume percentages, sample rates, wired headset state and
 * the choice of the engine's echo canceller.
 */
package solredor.MobileVoip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.DeviceInfo.CDeviceInfo;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * AudioController as the app's start set it up, on Robolectric's audio manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest
{
    private MobileVoipApplication app;
    private AudioController controller;
    private AudioManager audioManager;

    @Before
    public void start()
    {
        app = Started.app();
        controller = AudioController.getInstance();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void initAppliesTheDefaultsOnlyOnTheFirstStart()
    {
        // The start already ran init once and stored 100; a second init keeps the changed 50, so
        // defaults are written only when the settings store holds nothing.
        assertEquals(100, app.preferences.getInt("MicrophoneGainPercentage", -1));
        app.preferences.setInt("MicrophoneGainPercentage", 50);
        controller.init(app);
        assertEquals(50, app.preferences.getInt("MicrophoneGainPercentage", -1));

        // A first start takes the testing values over the defaults.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("testing", Context.MODE_PRIVATE).edit().putInt("MicrophoneGainPercentage", 150).putInt("BoostSpeakerVolume", 1).commit();
        controller.init(app);
        assertEquals(150, app.preferences.getInt("MicrophoneGainPercentage", -1));
        assertEquals(1, app.preferences.getInt("BoostSpeakerVolume", -1));
        assertTrue(app.getSharedPreferences("settings_booleans", Context.MODE_PRIVATE).getBoolean("BoostSpeakerVolume", false));
    }

    @Test
    public void audioStateAndModeAreRestoredAsTheyWereSaved()
    {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The saved state is mode NORMAL and music volume 5; the volume 9, the communication mode
        // and the speakerphone are all set after the save.
        controller.saveAudioState();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        controller.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        controller.setSpeakerphoneOn(true);
        assertTrue(audioManager.isSpeakerphoneOn());

        // Restoring brings back the saved mode and volume and turns the speakerphone off.
        controller.restoreAudioState();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audioManager.isSpeakerphoneOn());
        // The volumes in use are kept, as percentages, for the next call.
        assertEquals(9 * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioSettings.getInstance().getStoredMusicVolume());

        // setCallAudioMode and restoreAudioMode form a pair separate from the save and restore
        // above.
        controller.setCallAudioMode(app);
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        controller.restoreAudioMode(app);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void audioFocusAnswersWithTheRequestsAnswer()
    {
        // The shadow grants focus by default and records the stream of the last request.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, controller.requestAudioFocus2(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audioManager).getLastAudioFocusRequest().streamType);

        // Forcing the shadow's next answer to FAILED shows that the controller returns the
        // request's own answer instead of assuming a grant.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, controller.requestAudioFocus2(AudioManager.STREAM_MUSIC));

        // Without the preference, focus is not asked for and counts as granted.
        app.preferences.setInt("RequestAudioFocus", 0);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, controller.requestAudioFocus2(AudioManager.STREAM_MUSIC));

        // abandonAudioFocus hands a listener to the AudioManager; the shadow records it only after
        // this call.
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        controller.abandonAudioFocus();
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void volumesRatesAndDevices()
    {
        controller.setStreamVolumePercent(AudioManager.STREAM_MUSIC, 50);
        // Percent of the stream maximum, with integer division: a maximum of 15 would give 7.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 8000 Hz for the microphone and 16000 Hz for the speaker are accepted on the voice-call
        // stream, while 1000000 Hz is refused.
        assertTrue(controller.isSampleRateSupported2(8000, AudioController.AudioDevice.MICROPHONE, AudioManager.STREAM_VOICE_CALL));
        assertTrue(controller.isSampleRateSupported2(16000, AudioController.AudioDevice.SPEAKER, AudioManager.STREAM_VOICE_CALL));
        assertFalse(controller.isSampleRateSupported2(1000000, AudioController.AudioDevice.SPEAKER, AudioManager.STREAM_VOICE_CALL));

        assertFalse(controller.isWiredHeadsetOn());
        // The controller reads the headset state from the AudioManager on each call, so a change
        // after the start is seen.
        audioManager.setWiredHeadsetOn(true);
        assertTrue(controller.isWiredHeadsetOn());
    }

    @Test
    public void theEngineEchoCancellerNeedsModeZeroAndVfp()
    {
        // Before any mode is set here, the answer follows the device's VFP support; setting echo
        // canceller mode 1 makes it false whatever that support is.
        assertEquals(CDeviceInfo.getInstance().HasVfpSupport(), controller.useVccbEchoCanceller());
        AudioPreferences.getInstance().setEchoCancellerMode(1);
        assertFalse(controller.useVccbEchoCanceller());
    }
}
