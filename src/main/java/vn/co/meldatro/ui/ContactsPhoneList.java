package vn.co.meldatro.ui;

/**
 * Holds one phone number of a contact together with the contact id and the number's type label.
 */
public class ContactsPhoneList {
	public String ContactId;
	public String PhoneType;
	public String PhoneNumber;

	ContactsPhoneList(String aContactId, String aPhoneType, String aPhoneNumber) {
		ContactId = aContactId;
		PhoneType = aPhoneType;
		PhoneNumber = aPhoneNumber;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}
}
