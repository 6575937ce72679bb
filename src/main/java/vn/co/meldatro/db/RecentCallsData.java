/*
 * Holds one recent-call record taken from a ContentValues row whose keys are the public
 * column-name constants below. The constructor copies each column into a private field, reading
 * the integer columns as int and the rest as String.
 */
package vn.co.meldatro.db;

import android.content.ContentValues;

public class RecentCallsData {
  public static String FIELD_PK = "_id";
  public static String FIELD_COMPOSITE_NAME = "compositeName";
  public static String FIELD_DATE = "callDate";
  public static String FIELD_PHONENUMBER = "phoneNumber";
  public static String FIELD_TYPE = "type";
  public static String FIELD_UID = "uid";
  public static String FIELD_IDENTIFIER = "identifier";
  public static String FIELD_DURATION = "duration";
  public static String FIELD_FLAG = "flag";
  public static String FIELD_FIELD1 = "FIELD1";
  public static String FIELD_FIELD2 = "FIELD2";
  public static String FIELD_FIELD3 = "FIELD3";
  public static String FIELD_FIELD4 = "FIELD4";
  
  private int pk;
  private String composite_name;
  private int call_date;
  private String phone_numner;
  private int type;
  private int uid;
  private int identifier;
  private int duration;
  private String flag;
  private String field1;
  private String field2;
  private String field3;
  private String field4;
  
  /**
   * ContentValues.getAsInteger returns null when a key is absent or cannot be converted. Unboxing
   * that null into an int field throws NullPointerException, so _id, callDate, type, uid,
   * identifier and duration must all be present. The String columns may be missing and are then
   * stored as null.
   */
  public RecentCallsData (ContentValues cv) {
    pk = cv.getAsInteger(FIELD_PK);
    composite_name = cv.getAsString(FIELD_COMPOSITE_NAME);
    call_date = cv.getAsInteger(FIELD_DATE);
    phone_numner = cv.getAsString(FIELD_PHONENUMBER);
    type = cv.getAsInteger(FIELD_TYPE);
    uid = cv.getAsInteger(FIELD_UID);
    identifier = cv.getAsInteger(FIELD_IDENTIFIER);
    duration = cv.getAsInteger(FIELD_DURATION);
    flag = cv.getAsString(FIELD_FLAG);
    field1 = cv.getAsString(FIELD_FIELD1);
    field2 = cv.getAsString(FIELD_FIELD2);
    field3 = cv.getAsString(FIELD_FIELD3);
    field4 = cv.getAsString(FIELD_FIELD4);
  }
}
