package solredor.MobileVoip.net;

/**
 * A sink for log lines.
 */
public interface LineWriter
{
    void connect();

    void sendLine(String line);
}
