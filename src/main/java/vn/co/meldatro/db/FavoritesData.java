package vn.co.meldatro.db;

/**
 * One row of the app's own favorites table; fid is the grid slot (0 to 63). The FIELD_* values
 * are the column names and also the intent extra keys passed between screens; they match
 * ContactsData's.
 */
public class FavoritesData {
  public static String FIELD_FID = "fid";
  public static String FIELD_DISPLAYNAME = "displayName";
  public static String FIELD_PHONENUMBER = "phoneNumber";
  public static String FIELD_UID = "uid";
  public static String FIELD_IDENTIFIER = "identifier";
  public static String FIELD_FIELD1 = "FIELD1";

  private int fid;
  private String display_name;
  private String phone_number;
  private String uid;
  private String identifier;
  private String field1;
  private String field2;
  private String field3;
  private String field4;

  public FavoritesData (int fid, String displayName, String phone, String uid, String identifier, String field1, String field2, String field3, String field4) {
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

  public int getFid() {
    return fid;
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

  public String getField1() {
    return field1;
  }
}
