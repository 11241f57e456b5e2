package solredor.MobileVoip.e.audio;

public interface MicListener
{
    /**
     * @param error true when capture ended on an error, which message describes
     */
    void onMicrophoneStopped(boolean error, String message);
}
