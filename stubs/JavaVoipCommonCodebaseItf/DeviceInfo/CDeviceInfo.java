// Stand-in for the VoIP engine's device information (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.DeviceInfo;

public class CDeviceInfo
{
    private static final CDeviceInfo instance = new CDeviceInfo();

    public static CDeviceInfo getInstance()
    {
        return instance;
    }

    /**
     * VFP is the floating point unit of ARM processors, so it is there exactly on ARM.
     */
    public boolean HasVfpSupport()
    {
        String arch = System.getProperty("os.arch").toLowerCase();
        return arch.startsWith("arm") || arch.startsWith("aarch");
    }
}
