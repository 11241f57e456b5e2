/*
 * Builds, when the process starts, the objects the rest of the app reaches through the static
 * instance: the settings, feature flags read from those settings, the toaster, the user account
 * and the handler that changes the account's state and tells the user.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Application;

import solredor.MobileVoip.logic.FeatureFlags;

/**
 * The application with the objects every part of the app shares.
 */
public class MobileApplication extends Application
{
    public static MobileApplication instance;

    public Preferences preferences;
    public FeatureFlags features;
    public Toaster toaster;
    public IUserAccount userAccount;
    public AccountStateHandler accountStateHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        preferences = new Preferences(this);
        // FeatureFlags reads from preferences, so preferences must be built first.
        features = new FeatureFlags(preferences);
        toaster = new Toaster(this);
        userAccount = UserAccount.getInstance();
        // Passes UserAccount.getInstance() again instead of the field, because the handler takes
        // the concrete UserAccount type and the field is typed IUserAccount.
        accountStateHandler = new AccountStateHandler(UserAccount.getInstance(), toaster);
    }

    /**
     * Diagnostics are on when "EnableDiagnostics" is stored as 1.
     */
    public boolean isDiagnosticsEnabled()
    {
        // A missing key reads as 0, so diagnostics stay off unless the value 1 has been stored.
        return preferences.getInt("EnableDiagnostics", 0) == 1;
    }
}
