// Stand-in for the VoIP engine's number-plan result (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.NumberPlan;

public class ApplyNumberPlan
{
    private final String phoneNumber;

    ApplyNumberPlan(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }
}
