/*
 * Builds the custom notification layout as RemoteViews; addInfos reveals the first cell and fills
 * it with the app icon and the given status text.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import vn.co.meldatro.R;

public class NotificationStatus extends RemoteViews {

	public NotificationStatus(String aPackageName) {
		super(aPackageName, R.layout.notification_status_layout);
	}

	public void addInfos(Context context, String status) {
		this.setViewVisibility(R.id.cell1, View.VISIBLE);
		this.setImageViewResource(R.id.icon1, R.drawable.icon);
		this.setTextViewText(R.id.account_label1,status);
		
	}

}
