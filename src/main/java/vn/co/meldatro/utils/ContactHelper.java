/*
 * Maps phone-type codes to display labels and fetches contact photos from the Contacts provider.
 * Both photo methods first query the Data table for a row with the given contact id and the photo
 * MIME type. They return null if no row exists, if the cursor is null or if the query throws. Only
 * then do they build the contact's URI from the id. getPhotoUri returns the contact's photo
 * directory URI, while getPhoto opens the photo stream and turns it into a Drawable, optionally
 * rounded through BitmapHelper.
 */
package vn.co.meldatro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public class ContactHelper {
    /**
     * Returns a fixed label for each of the eight matched TYPE constants; any other code,
     * including custom types, keeps the initial fallback label.
     */
    public static String getPhoneTypeName(int type) {
		String PhoneType = "기타2";
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				PhoneType = "집";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				PhoneType = "휴대폰";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				PhoneType = "회사";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				PhoneType = "회사팩스";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				PhoneType = "집 팩스";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				PhoneType = "호출기";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				PhoneType = "기타";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
				PhoneType = "회신번호";
				break;

		}

		return PhoneType;
	}

    public static Uri getPhotoUri(Context ctx, String uid) {
        try {
            // The contact id and MIME type go in as selection arguments bound to the two
            // placeholders, not concatenated into the SQL.
            Cursor cur = ctx.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "=? AND "
                            + ContactsContract.Data.MIMETYPE
                            + "=?",
                    new String[] { uid, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
            if (cur != null) {
                // Only whether a photo row exists matters, so the cursor is closed right away and
                // its columns are never read.
                boolean hasPhoto = cur.moveToFirst();
                cur.close();
                if (!hasPhoto) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
        // For example, uid "42" appends id 42 to the Contacts URI and then the photo directory
        // segment.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(uid));
        return Uri.withAppendedPath(person,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    public static Drawable getPhoto(Context ctx, String uid, boolean isRounded) {
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "=? AND "
                            + ContactsContract.Data.MIMETYPE
                            + "=?",
                    new String[] { uid, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);

            if (cur != null) {
                if (!cur.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(uid));
        // Opens the photo stream for the contact URI; a null stream means there is nothing to
        // decode, and null is returned.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), person);

        if (input == null) {
            return null;
        }

        Drawable d = null;
        // Without rounding, the stream is handed straight to Drawable.createFromStream.
        if (!isRounded) {
            d = Drawable.createFromStream(input, "UserPhoto");
        }
        else {
            Bitmap b = BitmapFactory.decodeStream(input);

            if (b != null) {
                // Passes the context, the decoded bitmap and 5 to BitmapHelper, and wraps the
                // returned bitmap in a BitmapDrawable.
                Bitmap rounded = BitmapHelper.getRoundedCornerBitmap(ctx, b, 5);
                d = new BitmapDrawable(rounded);
            }
            else {
                d = new BitmapDrawable(b);
            }
        }
        return d;
    }
}
