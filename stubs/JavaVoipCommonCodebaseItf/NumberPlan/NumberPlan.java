// Stand-in for the VoIP engine's number plan (the engine is not part of this project), done with
// libphonenumber.
package JavaVoipCommonCodebaseItf.NumberPlan;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class NumberPlan
{
    /**
     * Gives the number in international form, read as dialled in the country with the given
     * calling code; null when it cannot be parsed. The other arguments are not used here.
     */
    public static ApplyNumberPlan ApplyNumberPlan(String number, int countryCallingCode, boolean unused1,
                                                  int unused2, String unused3, boolean isIncoming)
    {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try
        {
            String region = util.getRegionCodeForCountryCode(countryCallingCode);
            return new ApplyNumberPlan(util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        }
        catch (NumberParseException e)
        {
            return null;
        }
    }
}
