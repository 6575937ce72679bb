/*
 * Fills a notification layout through RemoteViews using fixed view-id arrays. clearRegistrations
 * hides every listed cell, and addInfos shows the first cell with the app icon and the message.
 * With one entry per array, each addInfos call overwrites that single slot.
 */
package vn.co.meldatro.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import vn.co.meldatro.R;

public class NoticeNotification extends RemoteViews {
	private static final Integer cells[] = new Integer[] { R.id.cell1 };

	private final static Integer icons[] = new Integer[] { R.id.icon1 };

	private final static Integer texts[] = new Integer[] { R.id.account_label1 };

	public NoticeNotification(String aPackageName) {
		super(aPackageName, R.layout.notification_notice_layout);
	}
	
	public void clearRegistrations () {
		for (Integer cellId : cells) {
			setViewVisibility(cellId, View.GONE);
		}
	}

	public void addInfos(Context context, String msg) {
		// crudely handle only one...
		setViewVisibility(cells[0], View.VISIBLE);
		setImageViewResource(icons[0], R.drawable.icon);
		setTextViewText(texts[0], msg);
	
	}
}
