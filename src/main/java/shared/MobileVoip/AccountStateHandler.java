/*
 * Sets the shared user account to a new state and tells the user with a long, centred toast. The
 * toast goes through Toaster, so it is shown on the main thread whichever thread calls update.
 */
package shared.MobileVoip;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Moves the user account to a new state and tells the user why.
 */
public class AccountStateHandler
{
    private final UserAccount userAccount;
    private final Toaster toaster;

    public AccountStateHandler(UserAccount userAccount, Toaster toaster)
    {
        this.userAccount = userAccount;
        this.toaster = toaster;
    }

    public void update(IUserAccount.UserState state, String message, String title)
    {
        userAccount.setUserState(state);
        // The title and message are joined by a newline, so the title is the toast's first line.
        toaster.show(title + "\n" + message, Toast.LENGTH_LONG, Gravity.CENTER);
    }
}
