/*
 * Wraps one Contacts row read from a ContentValues, keeping _id as an int and the other columns as
 * strings.
 */
package vn.co.meldatro.db;

import android.content.ContentValues;

public class YPContactData {
  public static String FIELD_PK = "_id";
  /**
   * FIELD_ID and FIELD_CATEGORY_ID both name the CategoryID column; the constructor reads it
   * through FIELD_CATEGORY_ID.
   */
  public static String FIELD_ID = "CategoryID";
  public static String FIELD_CATEGORY_ID = "CategoryID";
  public static String FIELD_CONTACT_ID = "ContactID";
  public static String FIELD_NAME = "Name";
  public static String FIELD_PHONE = "Phone";

  private int pk;
  private String CategoryID;
  private String Name;
  private String ContactID;
  private String Phone;
  

  public YPContactData (ContentValues cv) {
    // _id must be present, or unboxing the null from getAsInteger throws NullPointerException.
    pk = cv.getAsInteger(FIELD_PK);
    CategoryID = cv.getAsString(FIELD_CATEGORY_ID);
    Name = cv.getAsString(FIELD_NAME);
    ContactID = cv.getAsString(FIELD_CONTACT_ID);
    Phone = cv.getAsString(FIELD_PHONE);   
  }
}
