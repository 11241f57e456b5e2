// Stand-in for the VoIP engine's media layer (the engine is not part of this project): a loopback
// that hands the microphone's samples back to the speaker instead of coding and sending them.
package JavaVoipCommonCodebaseItf.Media;

import android.util.Log;

import java.util.ArrayDeque;

public class Media
{
    /** One second at 16 kHz; older samples are dropped when the speaker does not keep up. */
    private static final int MAX_QUEUED_SAMPLES = 16000;

    private static final Media instance = new Media();

    private final ArrayDeque<Short> samples = new ArrayDeque<Short>();
    private int microphoneGainPercentage = 100;
    private int speakerVolumePercentage = 100;
    private int speakerEmptyCount = 0;

    public static Media getInstance()
    {
        return instance;
    }

    public synchronized void SetMicrophoneGainPercentage(int percentage)
    {
        microphoneGainPercentage = percentage;
    }

    public synchronized void SetSpeakerVolumePercentage(int percentage)
    {
        speakerVolumePercentage = percentage;
    }

    private static short scale(int sample, int percentage)
    {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * percentage / 100));
    }

    public synchronized void MicrophoneData(short[] data, int count)
    {
        for (int i = 0; i < count; i++)
            samples.addLast(scale(data[i], microphoneGainPercentage));
        while (samples.size() > MAX_QUEUED_SAMPLES)
            samples.removeFirst();
    }

    /**
     * Fills the first count places of buffer; silence where no samples are queued.
     */
    public synchronized void GetSamplesForPlayer(int count, short[] buffer)
    {
        for (int i = 0; i < count; i++)
            buffer[i] = samples.isEmpty() ? 0 : scale(samples.removeFirst(), speakerVolumePercentage);
    }

    public synchronized void SpeakerBufferPlayedEmptyDetected()
    {
        speakerEmptyCount++;
        Log.w("Media", "Speaker buffer played empty (" + speakerEmptyCount + " times)");
    }
}
