package vn.co.meldatro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import vn.co.meldatro.ui.TFGlobal;

/**
 * Read-only helper over a prebuilt database copied from the app assets. The tables come from the
 * copied file, never from onCreate or onUpgrade, which are both empty.
 */
public class SBIVNYPDB extends SQLiteOpenHelper {
  // table name
  private static final String CATEGORY_TABLE_NAME = "Category";
  private static final String CATEGORY_MAIN_TABLE_NAME = "CategoryMain";
  private static final String CONTACTS_TABLE_NAME = "Contacts";
  private static final String PHONE_TABLE_NAME = "Phone";
  //The Android's default system path of your application database.
  public static String DB_PATH = "/data/data/vn.co.meldatro/databases/";
  private static String DB_NAME;

  private SQLiteDatabase myDataBase;
  private final Context myContext;

  /**
   * Must run before the constructor, because DB_NAME is passed to the superclass and also names
   * the asset file. It falls back to WCYP.db only when the preference lookup throws.
   */
  public static void init () {
    try {
      DB_NAME = TFGlobal.MyPrefs.getPreferenceStringValue("yp_name");
    } catch (Exception e) {
      DB_NAME = "WCYP.db";
    }    
  }
  
  /**
   * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
   * @param context
   */
  public SBIVNYPDB(Context context) {
    super(context, DB_NAME, null, 1);
    this.myContext = context;
  }

  /**
   * Creates a empty database on the system and rewrites it with your own database.
   * */
  public void createDataBase() throws IOException{
    boolean dbExist = checkDataBase();
    if (!dbExist) {
      // Lets the helper create the databases folder and an empty file first, so the
      // FileOutputStream in copyDataBase has a path to write over.
      this.getReadableDatabase();
      try {
        copyDataBase();
      } catch (IOException e) {
        // The IOException is turned into an Error, so a caller that catches IOException will not
        // see a failed copy.
        throw new Error("Error copying database");
      }
    }
  }
  
//force to copy YP DB
  public void copyYPDataBase() throws IOException{
    // Copies even when a file already exists, replacing it with the asset.
    this.getReadableDatabase();
    try {
      copyDataBase();
    } catch (IOException e) {
      throw new Error("Error copying database");
    }
    
  }

  /**
   * Check if the database already exist to avoid re-copying the file each time you open the application.
   * @return true if it exists, false if it doesn't
   */
  private boolean checkDataBase(){
    SQLiteDatabase checkDB = null;
    try {
      String myPath = DB_PATH + DB_NAME;
      checkDB = SQLiteDatabase.openDatabase (
          myPath, 
          null,
          SQLiteDatabase.OPEN_READONLY | 
          SQLiteDatabase.NO_LOCALIZED_COLLATORS
          );
    } catch (SQLiteException e) {
      // database doesn't exist yet.
    }
    // Only whether the file opens is tested; its tables are not checked. A handle that did open is
    // closed straight away.
    if (checkDB != null) {
      checkDB.close();
    }
    return checkDB != null;
  }

  /**
   * Copies your database from your local assets-folder to the just created empty database in the
   * system folder, from where it can be accessed and handled.
   * This is done by transferring byte stream.
   * */
  private void copyDataBase() throws IOException {

    //Open your local db as the input stream
    InputStream myInput = myContext.getAssets().open(DB_NAME);
    // Path to the just created empty db
    String outFileName = DB_PATH + DB_NAME;
    OutputStream myOutput = null;
    try {
      //Open the empty db as the output stream
      myOutput = new FileOutputStream(outFileName);

      //transfer bytes from the inputfile to the outputfile
      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at the end of the stream, which ends the loop. An empty asset leaves an
      // empty file.
      while ((length = myInput.read(buffer)) > 0) {
        myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
    } finally {
      //Close the streams, also when the copy fails
      if (myOutput != null) {
        myOutput.close();
      }
      myInput.close();
    }
  }

  /**
   * Must be called before any query method; until then myDataBase is null and every query throws.
   * The handle is read-only.
   */
  public void openDataBase() throws SQLException {
    //Open the database
    String myPath = DB_PATH + DB_NAME;
    myDataBase = SQLiteDatabase.openDatabase(
        myPath, 
        null, 
        SQLiteDatabase.OPEN_READONLY | 
        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
  }

  @Override
  public synchronized void close() {
    // Lets close be called even when openDataBase never ran.
    if (myDataBase != null) 
      myDataBase.close();
    super.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  public Cursor getAllCategory() {
    return myDataBase.query(CATEGORY_TABLE_NAME, 
        new String[] { YPCategoryData.FIELD_PK, YPCategoryData.FIELD_ID, YPCategoryData.FIELD_NAME }, 
        null, 
        null, 
        null, 
        null, 
        YPCategoryData.FIELD_PK + " ASC");
  }

  public Cursor getAllCategoryMain() {
    return myDataBase.query(CATEGORY_MAIN_TABLE_NAME, 
        new String[] { YPCategoryMainData.FIELD_PK, YPCategoryMainData.FIELD_ID, YPCategoryMainData.FIELD_NAME, YPCategoryMainData.FIELD_ISCATEGORY },
        null, 
        null, 
        null,
        null,
        YPCategoryMainData.FIELD_PK + " ASC");
  }
  
  /**
   * The name is bound as an argument and wrapped in %, so it matches anywhere in the column. Any %
   * or _ inside name still acts as a wildcard, and a null name searches for the text "null".
   */
  public Cursor getAllCategoryMainByName (String name) {
    return myDataBase.query(CATEGORY_MAIN_TABLE_NAME, 
        new String[] { YPCategoryMainData.FIELD_PK, YPCategoryMainData.FIELD_ID, YPCategoryMainData.FIELD_NAME, YPCategoryMainData.FIELD_ISCATEGORY },
        YPCategoryMainData.FIELD_NAME + " like ?",
        new String[] { "%" + name + "%" }, 
        null,
        null,
        YPCategoryMainData.FIELD_PK + " ASC");   
  }
  public Cursor getAllCategoryByName (String name) {
    return myDataBase.query(CATEGORY_TABLE_NAME, 
        new String[] { YPCategoryData.FIELD_PK, YPCategoryData.FIELD_ID, YPCategoryData.FIELD_NAME }, 
        YPCategoryData.FIELD_NAME + " like ?", 
        new String[] { "%" + name + "%" }, 
        null, 
        null, 
        YPCategoryData.FIELD_PK + " ASC");
  }
  
  /**
   * The int id is concatenated into the SQL; as an int it cannot change the statement's shape.
   */
  public Cursor getAllCategoryByMainID (int categoryMainID) {
    return myDataBase.query(CATEGORY_TABLE_NAME, 
        new String[] { YPCategoryData.FIELD_PK, YPCategoryData.FIELD_ID, YPCategoryData.FIELD_NAME },
        YPCategoryData.FIELD_MAINID + "=" + categoryMainID,
        null, 
        null, 
        null,
        YPCategoryData.FIELD_PK + " ASC");
  }
  
  /**
   * A cid of 0 searches every category; otherwise the name match is limited to that CategoryID.
   */
  public Cursor getAllContactByName (int cid, String name) {
    return cid == 0 ? myDataBase.query(CONTACTS_TABLE_NAME, 
        new String[] { YPContactData.FIELD_PK, YPContactData.FIELD_CONTACT_ID, YPContactData.FIELD_CATEGORY_ID, YPContactData.FIELD_NAME, YPContactData.FIELD_PHONE },
        YPContactData.FIELD_NAME + " like ?",
        new String[] { "%" + name + "%" }, 
        null,
        null,
        YPContactData.FIELD_PK + " ASC")
        : myDataBase.query(CONTACTS_TABLE_NAME, 
            new String[] { YPContactData.FIELD_PK, YPContactData.FIELD_CONTACT_ID, YPContactData.FIELD_CATEGORY_ID, YPContactData.FIELD_NAME, YPContactData.FIELD_PHONE },
            YPContactData.FIELD_NAME + " like ? and " + YPContactData.FIELD_CATEGORY_ID + "=" + cid,
            new String[] { "%" + name + "%" }, 
            null,
            null,
            YPContactData.FIELD_PK + " ASC"); 
  }

  /**
   * A cid of 0 returns every contact. No order is given, so rows come back in whatever order
   * SQLite returns.
   */
  public Cursor getAllContactbyCategory (int cid) {
    return cid == 0 ? myDataBase.query(CONTACTS_TABLE_NAME, 
        new String[] { YPContactData.FIELD_PK, YPContactData.FIELD_CONTACT_ID, YPContactData.FIELD_CATEGORY_ID, YPContactData.FIELD_NAME, YPContactData.FIELD_PHONE },
        null, 
        null, 
        null, 
        null, 
        null)
        : myDataBase.query(CONTACTS_TABLE_NAME, 
            new String[] { YPContactData.FIELD_PK, YPContactData.FIELD_CONTACT_ID, YPContactData.FIELD_CATEGORY_ID, YPContactData.FIELD_NAME, YPContactData.FIELD_PHONE },
            YPContactData.FIELD_CATEGORY_ID + "=" + cid,
            null, 
            null,
            null,
            null); 

  }

  /**
   * Matches the Phone table's ContactID column against cid.
   */
  public Cursor getAllPhonebyContact (int cid) {
    return myDataBase.query(PHONE_TABLE_NAME, 
        new String[] { YPPhoneData.FIELD_PK, YPPhoneData.FIELD_ID, YPPhoneData.FIELD_PHONE },
        YPPhoneData.FIELD_ID + "=" + cid,
        null, 
        null,
        null,
        null); 

  }
  
 

}
