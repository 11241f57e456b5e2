/*
 * Robolectric tests of the app's call audio from end to end: callAudio.start runs a microphone
 * thread and a speaker thread, and the Speaker shadow records every frame written to an
 * AudioTrack. The shadow classes replace the native AudioTrack and AudioRecord calls, and their
 * static fields let a test make a track or a recorder fail, or run code while a recorder is being
 * built. The audio threads run on their own, so tests poll Speaker.played or wait for ServiceLog
 * lines, and most tests finish with callAudio.stop. The static shadow state is reset in start and
 * stop, so a switch set by one test applies only to that test.
 */
package solredor.MobileVoip.e.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import solredor.MobileVoip.Logs;
import solredor.MobileVoip.Started;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call's audio, started by the app's call-audio starter: the microphone thread captures from
 * Robolectric's AudioRecord, the Media stand-in loops the samples back, and the speaker thread
 * plays them on an AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallAudioTest.Speaker.class)
public class CallAudioTest
{
    /** A speaker that takes 16-bit samples, which Robolectric's track does not. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack
    {
        /**
         * Holds each frame written to a track, copied so that later reuse of the caller's buffer
         * cannot change it; a copy-on-write list because the speaker thread adds to it while the
         * test thread scans it.
         */
        static final List<short[]> played = new CopyOnWriteArrayList<short[]>();
        /**
         * When set, a track built for the voice-call stream fails to set up.
         */
        static volatile boolean voiceCallFails = false;

        /**
         * Keeps only the slice from offset to offset + size, and reports that every sample was
         * written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
        {
            played.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        @Implementation
        @Override
        protected int native_setup(Object track, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
                                   int bufferSize, int mode, int[] sessionId, Parcel source, long nativeTrack, boolean offload,
                                   int encapsulationMode, Object tunerConfiguration, String packageName)
        {
            // Returning AudioTrack.ERROR from native setup leaves the AudioTrack uninitialized,
            // which is how the voice-call attempt is made to fail.
            if (voiceCallFails && ((AudioAttributes) attributes).getVolumeControlStream() == AudioManager.STREAM_VOICE_CALL)
                return AudioTrack.ERROR;
            return super.native_setup(track, attributes, sampleRate, channelMask, channelIndexMask, audioFormat, bufferSize, mode,
                    sessionId, source, nativeTrack, offload, encapsulationMode, tunerConfiguration, packageName);
        }
    }

    /** A microphone whose voice-communication source cannot be opened. */
    @Implements(AudioRecord.class)
    public static class PlainMicrophone
    {
        /**
         * Runs inside native setup, that is, while an AudioRecord is being constructed.
         */
        static volatile Runnable whileBuilt = null;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format)
        {
            // Every sample rate and format gets the same minimum buffer size of 2048.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
                                   int bufferSize, int[] sessionId, Parcel source, long nativeRecord, int historyMs, int halFlags)
        {
            if (whileBuilt != null)
                whileBuilt.run();
            // A recorder that asks for the voice-communication source fails to initialize; any
            // other source succeeds with 0.
            return ((AudioAttributes) attributes).getCapturePreset() == MediaRecorder.AudioSource.VOICE_COMMUNICATION ? AudioRecord.ERROR : 0;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking)
        {
            // Each read fills the whole requested range with the constant sample 1000.
            Arrays.fill(data, offset, offset + size, (short) 1000);
            return size;
        }
    }

    private MobileVoipApplication app;

    @Before
    public void start()
    {
        app = Started.app();
        // Played frames are static and would otherwise carry over from an earlier test.
        Speaker.played.clear();
        // Robolectric's default recorder is given the same constant source of 1000, so tests that
        // do not use PlainMicrophone also capture a known value.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking)
            {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
    }

    @After
    public void stop()
    {
        Speaker.voiceCallFails = false;
        PlainMicrophone.whileBuilt = null;
        ShadowAudioRecord.clearSource();
    }

    private static void awaitPlayed(short sample)
    {
        // Polls every 20 ms for up to 500 tries, about ten seconds, for a frame whose first sample
        // matches; the assert then fails with that sample in its message.
        for (int i = 0; i < 500 && Speaker.played.stream().noneMatch(frame -> frame[0] == sample); i++)
            Logs.sleep(20);
        assertFalse("played " + sample, Speaker.played.stream().noneMatch(frame -> frame[0] == sample));
    }

    /**
     * Both threads must log a plain stop and neither may log an error stop; the test waits for the
     * lines because the threads end on their own schedule.
     */
    private void stopsNormally()
    {
        app.callAudio.stop();
        Logs.await("ServiceLog", "Microphone stopped");
        Logs.await("ServiceLog", "Speaker stopped");
        assertFalse(Logs.has("ServiceLog", "Microphone stopped on error"));
        assertFalse(Logs.has("ServiceLog", "Speaker stopped on error"));
    }

    @Test
    public void theSpeakerPlaysWhatTheMicrophoneCapturedUntilStopped()
    {
        // Media scales each sample by the gain, 1000 * 50 / 100 = 500, and the speaker volume of
        // 100 leaves it at 500, so hearing 500 shows the gain was applied.
        AudioController.getInstance().setMicrophoneGain(50);
        app.callAudio.start(8000);
        awaitPlayed((short) 500);
        // At 8000 Hz, 160 samples make 20 ms of audio.
        assertEquals(160, Speaker.played.get(0).length);
        stopsNormally();
    }

    @Test
    public void aRecorderOrTrackThatCannotBeBuiltStopsOnAnError()
    {
        // The test expects this rate to be refused by both AudioRecord and AudioTrack, and each
        // thread to stop with the platform's error text.
        app.callAudio.start(1000000);
        Logs.await("ServiceLog", "Microphone stopped on error: [Recorder] ERROR: (2nd) Invalid argument used");
        Logs.await("ServiceLog", "Speaker stopped on error: [Player] ERROR: an invalid parameter was passed");
    }

    @Test
    @Config(shadows = PlainMicrophone.class)
    public void voiceCommunicationFallsBackToThePlainMicrophone()
    {
        // With echo cancelling requested, the refused voice-communication source must not stop the
        // capture: samples of 1000 still play, and the mode is expected to be set back to 0.
        AudioPreferences.getInstance().setEchoCancellerMode(1);
        app.callAudio.start(16000);
        awaitPlayed((short) 1000);
        assertEquals(0, AudioPreferences.getInstance().getEchoCancellerMode());
        stopsNormally();
    }

    @Test
    public void theSpeakerFallsBackToTheMusicStreamWhenFocusIsGranted()
    {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // When voice-call tracks fail, samples still play, and the last focus request names
        // STREAM_MUSIC, so the speaker retried on the music stream.
        Speaker.voiceCallFails = true;
        app.callAudio.start(8000);
        awaitPlayed((short) 1000);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audioManager).getLastAudioFocusRequest().streamType);
        stopsNormally();

        // If focus is refused, the music-stream fallback fails as well, and the speaker is
        // expected to stop with an error that names the refusal.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app.callAudio.start(8000);
        Logs.await("ServiceLog", "Speaker stopped on error: [Player] ERROR: Request AudioFocus [AudioManager.STREAM_MUSIC] NOT GRANTED!");
        // Stops the microphone thread, which is still running.
        app.callAudio.stop();
    }

    @Test
    @Config(shadows = PlainMicrophone.class)
    public void aStopBeforeTheSpeakerRunsOrWhileTheRecorderIsBuiltEndsNormally()
    {
        SpeakerThread speaker = new SpeakerThread(8000, app, app.callAudio);
        // Stopped before its thread runs; it must still log a normal stop.
        speaker.stop();
        new Thread(speaker).start();
        Logs.await("ServiceLog", "Speaker stopped");

        MicrophoneThread microphone = new MicrophoneThread(8000, app, app.callAudio);
        // Calls stop from inside AudioRecord construction, before the thread holds its recorder.
        PlainMicrophone.whileBuilt = microphone::stop;
        // run is called on the test thread, so it has returned before the checks below.
        microphone.run();
        // The stop found no recorder to release, so the thread releases it.
        assertNull(microphone.recorder);
        assertFalse(Logs.has("ServiceLog", "Microphone stopped on error"));
        assertFalse(Logs.has("ServiceLog", "Speaker stopped on error"));
    }
}
