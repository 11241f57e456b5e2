package solredor.MobileVoip.logic;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import shared.MobileVoip.MobileApplication;

/**
 * What the network and call logic tell the user, and the account state they ask about.
 */
public class UiNotifier
{
    /**
     * Why a call kind is not available: the user state at the time of the check.
     */
    public static class Status
    {
        public IUserAccount.UserState userState;
    }

    public enum CallKind
    {
        CallVoip,
        CallBack,
        LocalAccess,
        SendMessage,
        MobileTopUp
    }

    private final MobileApplication application;

    public UiNotifier(MobileApplication application)
    {
        this.application = application;
    }

    public IUserAccount.UserState getUserState()
    {
        return application.userAccount.getUserState();
    }

    public void showToast(String text, int duration, int gravity)
    {
        application.toaster.show(text, duration, gravity);
    }
}
