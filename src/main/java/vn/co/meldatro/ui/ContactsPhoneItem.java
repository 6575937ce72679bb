package vn.co.meldatro.ui;

/**
 * Holds one phone number of a contact together with its type and check flag.
 */
public class ContactsPhoneItem {
	public String PhoneNumber;
	public int PhoneType;
	public int CheckFlag;

	ContactsPhoneItem(int aPhoneType, String aPhoneNumber, int aCheckFlag) {
		PhoneType = aPhoneType;
		PhoneNumber = aPhoneNumber;
		CheckFlag = aCheckFlag;
	}
}
