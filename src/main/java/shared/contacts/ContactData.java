/*
 * Holds one contact's display data and a set of phone numbers. Each number is stored with a
 * formatted form that comes from the number plan. addNumber and addLabeledNumber format through
 * formatNumber. formatNumber applies the plan only when the application reports a logged-on user,
 * so otherwise the formatted form is an empty string. compareTo orders contacts with favorites
 * first, then by name ignoring case.
 */
package shared.contacts;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.NumberPlan.ApplyNumberPlan;
import JavaVoipCommonCodebaseItf.NumberPlan.NumberPlan;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.graphics.Bitmap;
import android.util.Log;

import solredor.MobileVoip.ui.activities.MainActivity;

import java.util.HashSet;
import java.util.Iterator;

import shared.MobileVoip.MobileApplication;

public class ContactData implements Comparable {
	private ContactType type;

	private String name;
	private String company;
	private String label;
	private String number;
	public boolean favorite;
	private Bitmap thumbnail;
	private Bitmap photo;
	/**
	 * PhoneNumber does not override equals or hashCode, so entries are distinct by object
	 * identity: adding the same string twice stores two entries. Iteration order is unspecified.
	 */
	private HashSet<PhoneNumber> phoneNumbers = new HashSet<ContactData.PhoneNumber>();
	/**
	 * Null means no value has been merged yet; see mergeVoipCapable.
	 */
	private Boolean voipCapable = null;

	private Boolean selected;

	public ContactData() {
		this.selected = false;
		thumbnail = null;
	}

	@Override
	public int compareTo(Object o) {
		// Any argument that is not a ContactData throws ClassCastException here.
		return this.compare((ContactData) o);
	}

	public void setSelected(Boolean val) {
		this.selected = val;
	}
	
	public Boolean getSelected() {
		return selected;
	}

	public void setFavorite(Boolean val) {
		this.favorite = val;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public PhoneNumber addNumber(String number) {
		PhoneNumber pn = new PhoneNumber(number, "", formatNumber(number));
		this.phoneNumbers.add(pn);
		return pn;
	}
	
	public PhoneNumber addLabeledNumber(String number, String label) {
		PhoneNumber pn = new PhoneNumber(number, label, formatNumber(number));
		this.phoneNumbers.add(pn);
		return pn;
	}

	public static String formatNumber(String number) {
		String _number = "";
		// MainActivity.instance is read before the input is checked, so it must be set even when
		// the number is null or empty.
		MobileApplication _cc = MainActivity.instance.getMobileApplication();
		if (number != null && !number.isEmpty()) {
			if (_cc != null) {
				// When the user is not logged on, the result stays an empty string.
				if (_cc.userAccount.getUserState() == IUserAccount.UserState.LoggedOn) {
					_number = applyNumberPlan(number, false);
				}
			}
		}
		return _number;
	}
	
	public static String applyNumberPlan(String pnumber, boolean isIncoming) {
		String _number = "";
		if (pnumber != null && !pnumber.isEmpty()) {
			// The lock is taken before the try so that the finally block releases it only after a
			// successful acquire, even when the number plan throws.
			CLock.getInstance().myLock();
			try {
				int sdtCountryId = UserAccount.getInstance().GetCurrentCountryCode();
				// A country code of -1 skips the plan entirely and returns an empty string.
				if (sdtCountryId != -1) {
					ApplyNumberPlan ret = NumberPlan.ApplyNumberPlan(
							pnumber, // Number to check
							sdtCountryId, // my country
							false,
							0,
							null,
							isIncoming);
					if (ret != null) {
						_number = ret.getPhoneNumber();
					}
				}
			} catch (Throwable ex) {
				Log.e("CONTACTDATA", ex.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
		return _number;
	}

	public static class PhoneNumber {
		public String label = "";
		public String number = "";
		public String formattedNumber = "";

		public PhoneNumber(String number, String label, String formattedNumber) {
			super();
			this.label = label;
			this.number = number;
			this.formattedNumber = formattedNumber;
		}

	}

	/**
	 * Returns the raw numbers, trimmed, in the set's iteration order. The array length equals the
	 * set size, so an empty set gives an empty array.
	 */
	public String[] getNumberStrings() {
		String[] result = new String[this.phoneNumbers.size()];
		Iterator<PhoneNumber> iterator = this.phoneNumbers.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			result[i] = iterator.next().number.trim();
			i++;
		}
		return result;
	}

	public PhoneNumber[] toPhoneNumberArray() {
		PhoneNumber[] result = new PhoneNumber[this.phoneNumbers.size()];
		this.phoneNumbers.toArray(result);
		return result;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public enum ContactType {
		Unknown(0), Phone(1), Voip(2);

		private final int code;

		private ContactType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Codes other than 1 and 2, including 0 and negatives, map to Unknown.
		 */
		public static ContactType fromCode(int code) {
			switch (code) {
			case 1:
				return Phone;
			case 2:
				return Voip;
			}
			return Unknown;
		}
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public ContactType getType() {
		return this.type;
	}

	public void setThumbnail(Bitmap thb) {
		this.thumbnail = thb;
	}

	public Bitmap getThumbnail() {
		return this.thumbnail;
	}

	public boolean hasThumbnail() {
		return this.thumbnail != null;
	}

	public void setPhoto(Bitmap thb) {
		this.photo = thb;
	}

	public Bitmap getPhoto() {
		return this.photo;
	}

	public boolean hasPhoto() {
		return this.photo != null;
	}

	public int compare(ContactData val2) {
		// A favorite always sorts before a non-favorite: a favorite "bob" against a non-favorite
		// "alice" returns -1. With equal flags, names compare lowercased, and a null name sorts
		// first: null against "ann" gives -1, and two nulls give 0.
		if (this.favorite == val2.favorite) {
			// favorites are equals
			if (val2 == null || val2.name == null)
				return this.name == null ? 0 : 1;
			else if (this.name == null)
				return -1;

			// compare with Ignore Case
			return this.name.toLowerCase().compareTo(val2.name.toLowerCase());
		} else {
			// favorite is better than normal
			if (this.favorite)
				return -1;
			else
				return 1;
		}
	}

	public void mergeVoipCapable(boolean voipCapable) {
		// The first merge sets the value. After that, any false makes it stay false. Merging true,
		// false, true leaves false.
		if (this.voipCapable == null) {
			this.voipCapable = voipCapable;
		}
		else if (voipCapable == false) {
			this.voipCapable = false;
		}
	}
}
