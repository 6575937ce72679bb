/*
 * Wraps one Phone row read from a ContentValues. ContactID is the column
 * SBIVNYPDB.getAllPhonebyContact filters on, and _id must be present.
 */
package vn.co.meldatro.db;

import android.content.ContentValues;

public class YPPhoneData {
  public static String FIELD_PK = "_id";
  public static String FIELD_ID = "ContactID";
  public static String FIELD_PHONE = "Phone";

  private int pk;
  private String ContactID;
  private String Phone;

  public YPPhoneData (ContentValues cv) {
    pk = cv.getAsInteger(FIELD_PK);
    ContactID = cv.getAsString(FIELD_ID);
    Phone = cv.getAsString(FIELD_PHONE);   
  }
}
