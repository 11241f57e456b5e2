/*
 * Starts capture and playback at the same sample rate on two new threads and stops both on
 * request. Each thread reports how it ended through the listener methods here, which only log it.
 */
package solredor.MobileVoip.e.audio;

import android.content.Context;

import solredor.MobileVoip.services.ServiceLog;

/**
 * The audio of a call: microphone capture and speaker playback at one sample rate, each on a
 * thread of its own.
 */
public class CallAudio implements MicListener, SpeakerListener
{
    private final Context context;
    private MicrophoneThread microphone;
    private SpeakerThread speaker;

    public CallAudio(Context context)
    {
        this.context = context;
    }

    public void start(int sampleRate)
    {
        // Both threads get this object as their listener, so their stop reports reach the two
        // methods below.
        microphone = new MicrophoneThread(sampleRate, context, this);
        speaker = new SpeakerThread(sampleRate, context, this);
        new Thread(microphone, "Microphone").start();
        new Thread(speaker, "Speaker").start();
    }

    public void stop()
    {
        // The null checks make stop harmless when it is called before start.
        if (microphone != null)
            microphone.stop();
        if (speaker != null)
            speaker.stop();
    }

    @Override
    public void onMicrophoneStopped(boolean error, String message)
    {
        // message is added to the log line only when error is true.
        ServiceLog.log(error ? "Microphone stopped on error: " + message : "Microphone stopped");
    }

    @Override
    public void onSpeakerStopped(boolean error, String message)
    {
        ServiceLog.log(error ? "Speaker stopped on error: " + message : "Speaker stopped");
    }
}
