/*
 * Robolectric tests of ContactData's number formatting and ordering. Each test starts with the SIM
 * country set to "nl" and the account logged on, because both decide whether a local number gets
 * an international form. The tests then change the country or the login state to show when
 * formatting gives an empty string.
 */
package shared.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import solredor.MobileVoip.Started;


import java.util.Arrays;

/**
 * Contacts' numbers in the user's country, and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDataTest
{
    private ShadowTelephonyManager telephony;

    @Before
    public void start()
    {
                // Started.app() launches the app first, so this shadow belongs to the running
                // application; the shadow lets each test change the SIM country afterwards.
                telephony = shadowOf((TelephonyManager) Started.app().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimCountryIso("nl");
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOn);
    }

    @Test
    public void numbersAreWrittenInInternationalFormForTheSimsCountry()
    {
        ContactData contact = new ContactData();
        // The stored number string drops the leading space, while formattedNumber carries the +31
        // form taken from the SIM's country.
        ContactData.PhoneNumber work = contact.addLabeledNumber(" 020 123 4567", "Work");
        assertEquals("+31 20 123 4567", work.formattedNumber);
        assertEquals("Work", contact.toPhoneNumberArray()[0].label);
        assertArrayEquals(new String[] { "020 123 4567" }, contact.getNumberStrings());
    }

    @Test
    public void numbersStayUnformattedWhenTheyCannotBe()
    {
        assertEquals("", ContactData.formatNumber(""));
        assertEquals("", ContactData.formatNumber("not a number"));

        // With no SIM country, applyNumberPlan with false gives an empty string instead of a
        // formatted number.
        telephony.setSimCountryIso("");
        assertEquals("", ContactData.applyNumberPlan("020 123 4567", false));

        telephony.setSimCountryIso("nl");
        // Once the user is logged off, formatNumber gives an empty string, yet applyNumberPlan
        // with true still yields the international form from the SIM country.
        UserAccount.getInstance().setUserState(IUserAccount.UserState.LoggedOff);
        assertEquals("", ContactData.formatNumber("020 123 4567"));
        assertEquals("+31 20 123 4567", ContactData.applyNumberPlan("020 123 4567", true));
    }

    @Test
    public void favoritesComeFirstThenNamesIgnoringCase()
    {
        ContactData bob = contact("bob", false);
        ContactData alice = contact("Alice", false);
        ContactData zoe = contact("Zoe", true);
        ContactData[] contacts = { bob, alice, zoe };
        // Arrays.sort uses ContactData's compareTo: the favorite Zoe comes first, then Alice
        // before bob, although plain string order would put lowercase bob after every uppercase
        // name.
        Arrays.sort(contacts);
        assertArrayEquals(new ContactData[] { zoe, alice, bob }, contacts);
        // Contacts without a name come first, level with each other.
        assertEquals(-1, contact(null, false).compareTo(bob));
        assertEquals(0, contact(null, false).compareTo(contact(null, false)));
    }

    private static ContactData contact(String name, boolean favorite)
    {
        ContactData contact = new ContactData();
        contact.setName(name);
        contact.setFavorite(favorite);
        return contact;
    }
}
