package solredor.MobileVoip.application;

import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.control.ConnectivityControl;
import solredor.MobileVoip.control.ReconnectController;
import solredor.MobileVoip.e.audio.CallAudio;
import solredor.MobileVoip.logic.CallCapabilities;
import solredor.MobileVoip.logic.FeatureFlags;
import solredor.MobileVoip.logic.UiNotifier;
import solredor.MobileVoip.net.Log2;

import shared.MobileVoip.MobileApplication;

/**
 * The app: it sets up audio, starts watching the network for the engine and, when the settings
 * name a log host ("LogHost", "LogPort"), sends the log there.
 */
public class MobileVoipApplication extends MobileApplication
{
    public CallCapabilities callCapabilities;
    public FeatureFlags featureFlags;
    /** What the engine calls for network work. */
    public ConnectivityControl connectivityControl;
    /** What the engine starts and stops a call's audio with. */
    public CallAudio callAudio;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log2.startRemoteLog(preferences.getString("LogHost", null), preferences.getInt("LogPort", 0));
        featureFlags = features;
        callCapabilities = new CallCapabilities(userAccount);

        AudioSettings.getInstance().init(this);
        AudioController.getInstance().init(this);

        connectivityControl = new ConnectivityControl(this);
        connectivityControl.setDependencies(new ReconnectController(), new UiNotifier(this));
        connectivityControl.startMonitoring();

        callAudio = new CallAudio(this);
    }
}
