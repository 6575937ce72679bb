/*
 * Wraps one Category row read from a ContentValues. Only _id is unboxed to int, so it must be
 * present.
 */
package vn.co.meldatro.db;

import android.content.ContentValues;

public class YPCategoryData {
  public static String FIELD_PK = "_id";
  public static String FIELD_ID = "CategoryID";
  /**
   * Links a category to its CategoryMain parent; SBIVNYPDB.getAllCategoryByMainID filters on this
   * column.
   */
  public static String FIELD_MAINID = "CategoryMainID";
  public static String FIELD_NAME = "Name";
    
  private int pk;
  private String CategoryID;
  private String CategoryMainID;
  private String Name;

  public YPCategoryData (ContentValues cv) {
    pk = cv.getAsInteger(FIELD_PK);
    CategoryID = cv.getAsString(FIELD_ID);
    CategoryMainID = cv.getAsString(FIELD_MAINID);
    Name = cv.getAsString(FIELD_NAME);
  }
}
