// Stand-in for the VoIP engine's user account interface (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount
{
    enum UserState
    {
        LoggedOff,
        LoggedOn,
        NoInternet
    }

    UserState getUserState();
}
