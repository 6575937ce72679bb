/*
 * Forwards every adapter call to orgListAdapter, which must be assigned before the list first uses
 * this adapter; the context argument is not kept.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class MyPreferenceListAdapter extends BaseAdapter {
    /**
     * Public and null at first; any adapter method called before assignment throws.
     */
    public ListAdapter orgListAdapter = null;

	public MyPreferenceListAdapter(Context context) {
	}


	public int getCount() {
		return orgListAdapter.getCount();
	}

	
	public Object getItem(int position) {
		return orgListAdapter.getItem(position);
	}


	public long getItemId(int position) {
		return orgListAdapter.getItemId(position);
	}



	public View getView(int position, View convertView, ViewGroup parent) {
		return orgListAdapter.getView(position, convertView, parent);
	}
}
