// Stand-in for the VoIP engine's user account (the engine is not part of this project). Signing in
// is not rebuilt: the account starts logged off and takes the state it is given.
package JavaVoipCommonCodebaseItf.UserAccount;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import shared.MobileVoip.MobileApplication;

public class UserAccount implements IUserAccount
{
    private static final UserAccount instance = new UserAccount();

    private volatile UserState userState = UserState.LoggedOff;

    public static UserAccount getInstance()
    {
        return instance;
    }

    @Override
    public UserState getUserState()
    {
        return userState;
    }

    public void setUserState(UserState userState)
    {
        this.userState = userState;
    }

    /**
     * Calling code of the SIM's country, -1 when the country is unknown.
     */
    public int GetCurrentCountryCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) MobileApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        int code = (country == null) ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase());
        return code == 0 ? -1 : code;
    }
}
