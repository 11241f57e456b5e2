package solredor.MobileVoip.e.audio;

public interface SpeakerListener
{
    /**
     * @param error true when playback ended on an error, which message describes
     */
    void onSpeakerStopped(boolean error, String message);
}
