/*
 * Checks AudioPreferences against the application that Started.app() builds. Values are stored
 * through the app's Preferences or written straight into the "testing" shared preferences, and the
 * results are read back through AudioPreferences or off the Robolectric AudioManager. Every test
 * first clears the "settings" shared preferences, so the first assertions of a test see what
 * AudioPreferences returns when nothing is stored there. The boolean options are stored as ints,
 * with 0 for off and 1 for on.
 */
package solredor.MobileVoip.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;

import shared.MobileVoip.Preferences;

/**
 * The user's audio settings over the device defaults, as the app's start set them up.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPreferencesTest
{
    private MobileVoipApplication app;
    private Preferences preferences;
    private AudioPreferences audio;
    private AudioManager audioManager;

    @Before
    public void start()
    {
        app = Started.app();
        preferences = app.preferences;
        // AudioPreferences is reached through getInstance(), so every test works on the same
        // object that the app's start set up.
        audio = AudioPreferences.getInstance();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // commit() writes synchronously, so the file is already empty when the test body runs.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Puts a value in the separate "testing" file, which testingValuesCountOnlyWhenTesting shows
     * is read only when a getter is passed true.
     */
    private void testing(String key, int value)
    {
        app.getSharedPreferences("testing", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void storedValuesOverrideTheDeviceDefaults()
    {
        // Defaults with nothing stored: for example a gain of 100, MODE_RINGTONE for ringing, and
        // getAudioFocusRequest handing back its own argument of 1.
        assertTrue(audio.isSrtpEnabled());
        assertTrue(audio.is16kHzMicrophoneEnabled());
        assertFalse(audio.isBoostSpeakerVolumeEnabled(false));
        assertFalse(audio.isSamsungAudioManagerFixEnabled());
        assertFalse(audio.isMicRecordingEnabled());
        assertEquals(100, audio.getMicrophoneGainPercentage(false));
        assertEquals(AudioManager.MODE_RINGTONE, audio.getRingingAudioMode());
        assertEquals(1, audio.getAudioFocusRequest(1));

        // Each of these int values flips or replaces one of the defaults asserted above.
        preferences.setInt("EnableSRTP", 0);
        preferences.setInt("16kHzMicrophone", 0);
        preferences.setInt("BoostSpeakerVolume", 1);
        preferences.setInt("UseSpecialSamsungAudioMangerFix", 1);
        preferences.setInt("EnableMicRecording", 1);
        preferences.setInt("MicrophoneGainPercentage", 80);
        preferences.setInt("AudioManagerForRinging", AudioManager.MODE_NORMAL);
        preferences.setInt("RequestAudioFocus", 0);
        preferences.setInt("LAST_AUDIO_METHOD", 1);
        assertFalse(audio.isSrtpEnabled());
        assertFalse(audio.is16kHzMicrophoneEnabled());
        assertTrue(audio.isBoostSpeakerVolumeEnabled(false));
        assertTrue(audio.isSamsungAudioManagerFixEnabled());
        assertTrue(audio.isMicRecordingEnabled());
        assertEquals(80, audio.getMicrophoneGainPercentage(false));
        assertEquals(AudioManager.MODE_NORMAL, audio.getRingingAudioMode());
        // A stored 0 wins over the fallback argument of 1.
        assertEquals(0, audio.getAudioFocusRequest(1));
        assertEquals(1, audio.getPreferredAudioMethod());
        // setPreferredAudioMethod2 overwrites the value set through LAST_AUDIO_METHOD, and
        // getPreferredAudioMethod reads the new one back.
        audio.setPreferredAudioMethod2(0);
        assertEquals(0, audio.getPreferredAudioMethod());
    }

    @Test
    public void testingValuesCountOnlyWhenTesting()
    {
        // The stored 70 and the testing 40 sit side by side, and the boolean argument picks which
        // one is read.
        preferences.setInt("SpeakerVolumePercentage", 70);
        testing("SpeakerVolumePercentage", 40);
        testing("MicrophoneGainPercentage", 120);
        testing("BoostMicrophoneVolume", 1);
        assertEquals(70, audio.getSpeakerVolumePercentage(false));
        assertEquals(40, audio.getSpeakerVolumePercentage(true));
        // The gain has only a testing value, so the non-testing read falls back to the default of
        // 100.
        assertEquals(100, audio.getMicrophoneGainPercentage(false));
        assertEquals(120, audio.getMicrophoneGainPercentage(true));
        assertFalse(audio.isBoostMicrophoneVolumeEnabled(false));
        assertTrue(audio.isBoostMicrophoneVolumeEnabled(true));
    }

    @Test
    public void callAndMusicVolumesApplyTheStoredVolumes()
    {
        // Volumes are percentages of the stream maximum: 50 gives half of it (a maximum of 15
        // gives 7 by integer division), and 100 gives the maximum itself.
        preferences.saveInt("AppStreamCallVolume", 50);
        preferences.saveInt("AppStreamMusicVolume", 100);
        audio.applyCallVolume(false);
        audio.applyMusicVolume(false);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With true, applyCallVolume reads the testing file instead, so a testing 0 mutes the call
        // stream.
        testing("AppStreamCallVolume", 0);
        audio.applyCallVolume(true);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void callSetupTurnsTheSpeakerOffAndTheSpeakerSettingsTurnItOn()
    {
        // The speaker is on before the call, and resetAudio brings that state back at the end of
        // the test.
        audioManager.setSpeakerphoneOn(true);
        // Call setup switches the mode to MODE_IN_COMMUNICATION and turns the speaker off.
        audio.applyCallAudioSettings();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());

        audio.applySpeakerPhoneSettings(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());

        // A stored AudioManagerForSpeakerPhone mode takes the place of the mode that
        // applySpeakerPhoneSettings would otherwise set.
        preferences.setInt("AudioManagerForSpeakerPhone", AudioManager.MODE_NORMAL);
        audio.applySpeakerPhoneSettings(false);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        // The state from before the call comes back.
        audio.resetAudio();
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void theAudioMethodToastShowsOnlyWithTheTestScreen()
    {
        audio.setPreferredAudioMethod2(1);
        // The toast is posted to the main looper, so the looper is idled before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        preferences.setInt("display_custom_testscreen", 1);
        audio.setPreferredAudioMethod2(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once display_custom_testscreen is 1, setting method 1 shows it by the name OpenSLES.
        assertEquals("Audio mode switched to: OpenSLES", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximitySettings()
    {
        // The proximity sensor is on when nothing is stored.
        assertTrue(audio.isProximitySensorEnabled());
        audio.setProximitySensorEnabled(false);
        assertFalse(audio.isProximitySensorEnabled());

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A proximity event with accuracy 0, timestamp 0 and a single reading of 0.
        SensorEvent event = new SensorEvent(sensor, 0, 0, new float[] { 0 });
        shadowOf(sensor).setName("GP2AP");
        // Inversion follows the sensor's exact name: "GP2AP" inverts, while the longer "GP2AP002"
        // does not.
        assertTrue(audio.isProximityInverted(event));
        shadowOf(sensor).setName("GP2AP002");
        assertFalse(audio.isProximityInverted(event));
        // The InvertProximitySensorValues preference forces inversion whatever the sensor is
        // called.
        preferences.setInt("InvertProximitySensorValues", 1);
        assertTrue(audio.isProximityInverted(event));
    }
}
