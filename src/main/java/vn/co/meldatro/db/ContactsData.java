package vn.co.meldatro.db;

/**
 * One row of the app's own contacts table. The FIELD_* values are the column names and also the
 * intent extra keys passed between screens; they match FavoritesData's.
 */
public class ContactsData {
  public static String FIELD_FID = "fid";
  public static String FIELD_DISPLAYNAME = "displayName";
  public static String FIELD_PHONENUMBER = "phoneNumber";
  public static String FIELD_UID = "uid";
  public static String FIELD_IDENTIFIER = "identifier";

  private int fid;
  private String display_name;
  private String phone_number;
  private String uid;
  private String identifier;
  private String field1;
  private String field2;
  private String field3;
  private String field4;

  /**
   * fid is not stored: the contacts table numbers its rows itself.
   */
  public ContactsData (int fid, String displayName, String phone, String uid, String identifier, String field1, String field2, String field3, String field4) {
    this.fid = fid;
    this.display_name = displayName;
    this.phone_number = phone;
    this.uid = uid;
    this.identifier = identifier;
    this.field1 = field1;
    this.field2 = field2;
    this.field3 = field3;
    this.field4 = field4;
  }

  public String getDisplayName() {
    return display_name;
  }

  public String getPhoneNumber() {
    return phone_number;
  }

  public String getUid() {
    return uid;
  }

  public String getIdentifier() {
    return identifier;
  }
}
