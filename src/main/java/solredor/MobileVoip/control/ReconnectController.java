package solredor.MobileVoip.control;

/**
 * Remembers that a reconnect has been asked for and not yet done.
 */
public class ReconnectController
{
    private volatile boolean reconnectPending = false;

    public void setReconnectPending(boolean reconnectPending)
    {
        this.reconnectPending = reconnectPending;
    }
}
