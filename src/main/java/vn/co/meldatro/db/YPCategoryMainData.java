package vn.co.meldatro.db;

import android.content.ContentValues;

public class YPCategoryMainData {
  public static String FIELD_PK = "_id";
  public static String FIELD_ID = "CategoryMainID";
  public static String FIELD_NAME = "Name";
  public static String FIELD_ISCATEGORY = "isCategory";
  private int pk;
  private String CategoryMainID;
  private String Name;
  private int isCategory;
  
  /**
   * Both _id and isCategory must be present, since each is unboxed into an int.
   */
  public YPCategoryMainData (ContentValues cv) {
    pk = cv.getAsInteger(FIELD_PK);
    CategoryMainID = cv.getAsString(FIELD_ID);
    Name = cv.getAsString(FIELD_NAME);
    isCategory = cv.getAsInteger(FIELD_ISCATEGORY);
  }

}
