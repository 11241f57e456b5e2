package solredor.MobileVoip.logic;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

/**
 * Which kinds of call the user can make now: every kind needs a logged-on account.
 */
public class CallCapabilities
{
    private final IUserAccount userAccount;

    public CallCapabilities(IUserAccount userAccount)
    {
        this.userAccount = userAccount;
    }

    /**
     * False with the user state written into status when the account is not logged on.
     */
    public boolean isAvailable(UiNotifier.CallKind callKind, UiNotifier.Status status)
    {
        IUserAccount.UserState state = userAccount.getUserState();
        status.userState = state;
        return state == IUserAccount.UserState.LoggedOn;
    }
}
