package shared.MobileVoip;

/**
 * How the device reaches the internet; the value is what the engine is given.
 */
public enum ConnectionType
{
    connectionTypeUnknown(0),
    connectionTypeNoInternet(1),
    connectionTypeCellular(2),
    connectionTypeWiFi(3),
    connectionTypeEthernet(4);

    private final int value;

    ConnectionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
