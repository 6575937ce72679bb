/*
 * Handles C2DM broadcasts. On a REGISTRATION broadcast it stores the registration id and, when
 * there is no error or unregistration, posts the id through TFGlobal.postPushData on a new thread.
 * On a RECEIVE broadcast it parses the "msg" extra as JSON and shows a toast with aps.alert. If a
 * "notice" object is also present, it posts a status-bar notification with a custom view, an
 * optional raw sound, a vibration pattern and a tap action that opens MyWebView at the notice URL.
 */
package vn.co.meldatro.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.widgets.NoticeNotification;

public class C2dm_BroadcastReceiver extends BroadcastReceiver {

    /**
     * Static fields, so they are shared by every receiver instance; each REGISTRATION broadcast
     * overwrites the id, even with null.
     */
    static String registration_id = null;
    static String c2dm_msg = "";

    NotificationManager mNotiManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Holds the most recent raw push payload.
            c2dm_msg = intent.getExtras().getString("msg");

            JSONObject jsAPS;
            String Alert;
            // With org.json, a missing "aps", "alert" or "notice" key throws JSONException and
            // lands in the catch. A message that has an alert but no notice therefore shows the
            // toast and posts no notification.
            try {
                JSONObject js = new JSONObject(c2dm_msg);
                jsAPS = js.getJSONObject("aps");
                if (jsAPS == null)
                    return;

                Alert = jsAPS.getString("alert");
                if (Alert == null)
                    return;

                Toast toast = Toast.makeText(context, context.getString(R.string.push_title) + "\n\n" + Alert, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
                toast.show();

                if (js.getJSONObject("notice") == null)
                    return;
            } catch (Exception e) {
                return;
            }
            mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification noti = new Notification(R.drawable.icon, context.getString(R.string.app_name), System.currentTimeMillis());

            try {
                String temp = jsAPS.getString("sound");
                String[] temps = temp.split("\\.");
                temp = temps[0];
                if (temp != null)
                    noti.sound = Uri.parse("android.resource://vn.co.meldatro/raw/" + temp);
            } catch (Exception e) {
            }

            // Android reads this as millisecond durations: a wait first, then alternating vibrate
            // and pause.
            long[] vibrate = {
                    1000, 1000, 500, 500, 200, 200, 200, 200, 200, 200
            };
            noti.vibrate = vibrate;

            noti.when = System.currentTimeMillis();

            Intent myintent = new Intent(context, MyWebView.class);
            // This fallback URL is kept only when reading "NOTICE" from TFGlobal.mPrefs throws.
            String url = "http://notice.example/mdocs/hnotice.php";
            try {
                url = TFGlobal.mPrefs.getString("NOTICE");
            } catch (Exception e) {
            }
            myintent.putExtra("start_url", url);
            myintent.putExtra("push", true);
            myintent.putExtra("title", context.getString(R.string.settings_notice));
            // FLAG_UPDATE_CURRENT with request code 0 makes the single pending intent carry the
            // newest extras.
            PendingIntent content = PendingIntent.getActivity(context, 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT);

            NoticeNotification notiView = new NoticeNotification(context.getPackageName());
            notiView.addInfos(context, Alert);
            noti.contentView = notiView;
            noti.contentIntent = content;
            // The fixed id NAPNOTI makes each new notice replace the one already shown.
            mNotiManager.notify(NAPNOTI, noti);
        }
    }

    /**
     * The error and unregistered cases are only logged; only a successful id is sent on, off the
     * broadcast thread.
     */
    private void handleRegistration(final Context context, Intent intent) {
        registration_id = intent.getStringExtra("registration_id");

        if (intent.getStringExtra("error") != null) {
            Log.v("C2DM_REGISTRATION", ">>>>>Registration failed, should try again later.<<<<<");
        } else if (intent.getStringExtra("unregistered") != null) {
            Log.v("C2DM_REGISTRATION",
                    ">>>>>unregistration done, new messages from the authorized sender will be rejected<<<<<");
        } else if (registration_id != null) {

            Thread t = new Thread() {
                @Override
                public void run() {
                    TFGlobal.postPushData(context, registration_id);
                }
            };
            t.start();

        }
    }

    static final int NAPNOTI = 1;
}
