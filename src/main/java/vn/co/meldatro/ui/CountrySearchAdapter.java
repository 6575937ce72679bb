/*
 * Backs the country search results. getSearchItem collects the indices of countries whose dialing
 * code or name matches a key, and read turns the nth match into a cached CountryItem. Callers must
 * run getSearchItem, then pass the number of rows to show to setSearchCount, then refresh.
 * getCount and read trust that count without checking it against the match list. Match indices
 * point straight into the country arrays, and the last two entries of the country list are never
 * searched.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.HangulUtils;

public class CountrySearchAdapter extends BaseAdapter {

	/**
	 * Country-array indices of the last search's matches, in array order. getSearchItem returns
	 * this same list object, so the next search clears and refills what a caller holds.
	 */
	private List<Integer> mMatchIndex  = new ArrayList<Integer>();
	private Context mContext;
    
	
    private int mTotalCountries;
    private int mSearchCount;
	
    private CountryItem[] mCountryItems;

	public CountrySearchAdapter(Context context) {
		mContext = context;
		
		String array[] = TFGlobal.getCountryList();
		mTotalCountries = array.length - 2;
		mSearchCount = 0;		

		mCountryItems = new CountryItem[mTotalCountries];
		for (int i=0;i<mTotalCountries; i++)
			mCountryItems[i] = null;
	}
	
	/**
	 * Treats the key as a number when every character is a digit, or when it starts with '+'. In
	 * that case the loop stops at once and the rest is not checked: "+abc" counts as a number,
	 * "8a" does not. An empty key also counts, as the loop never runs.
	 */
	private boolean isNumberString(String key) {
		boolean rs = true;
		for (int i=0; i<key.length(); i++) {
			if (key.charAt(0) == '+')
				break;
	
			if ((key.charAt(i) < '0') || (key.charAt(i)> '9')) {
				rs=false;
				break;
			}	
		}
		return rs;
	}
	
	public List<Integer> getSearchItem(String key) {		
		
		// With no countries there is nothing to match, and null is returned instead of a list.
		if (mTotalCountries != 0) {
			mMatchIndex.clear();
		}
		else
			return null;
		
		// if number -> compare with code, else compare with name
		boolean bNumber = isNumberString(key);
		
		int position = 0;
		String findName;

		for (int i=0; i<mTotalCountries; i++) {		
			
			if (bNumber) {
				// Number keys match any code containing them as a substring, so "8" matches every
				// code with an 8 anywhere in it.
				if (TFGlobal.mCodeList[i].indexOf(key) >= 0)
					mMatchIndex.add(new Integer(position));
			}
			else {
				String array[] = TFGlobal.getCountryList();
				findName = HangulUtils.getInitialSound(array[i], key);
				if (findName.indexOf(key) >= 0) {
					mMatchIndex.add(new Integer(position));
				}
			}
			
			// position always equals i, so each stored value is the country's array index.
			position = position + 1; 
		}

		return mMatchIndex;	
	}
	
	public void setSearchCount(int searchCount) {
		mSearchCount = searchCount;
	}
	
	private CountryItem read(int position) {
		CountryItem item = null;
		// Bounds come from mSearchCount alone, so setSearchCount must not exceed the size of the
		// match list.
		if ((position < 0) || (position >= mSearchCount)) {
			return item;
		}
		
		int origin_position = mMatchIndex.get(position);
		
		if (mCountryItems[origin_position] != null) {
			item = mCountryItems[origin_position];
		}
		else {
	        // The time is built as in the sectioned list: zone "GMT" plus offset plus ":00",
	        // formatted once at first read, with unknown1 on failure.
	        TimeZone tz = TimeZone.getTimeZone("GMT" + TFGlobal.mGMTList[origin_position] + ":00");
	        DateFormat dfGMT = new SimpleDateFormat(mContext.getString(R.string.date_format));
	        dfGMT.setTimeZone(tz);
	        
    		String GMTTime = null;
    		try {
    			GMTTime = dfGMT.format(new Date());
    		} catch (Exception e) {
    			GMTTime = mContext.getString(R.string.unknown1);
    		}	            
	       
			String array[] = TFGlobal.getCountryList();
			mCountryItems[origin_position] = new CountryItem(
					array[origin_position],
					TFGlobal.mCodeList[origin_position],
					TFGlobal.mFlagList[origin_position],
					GMTTime,
					TFGlobal.mAvailableList[origin_position]);
			item	= mCountryItems[origin_position];

		}
		
		
		return item;
	}

	@Override
	public int getCount() {
		return mSearchCount;
	}

	@Override
	public Object getItem(int position) {
		return read(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if (convertView == null) {
	        view = new CountryListView(mContext, read(position));
	    }
	    else {
	        CountryListView countryView = (CountryListView)convertView;
	        CountryItem item = read(position);
	        // read returns null outside the search count. The recycled row then keeps its previous
	        // contents.
	        if (item != null) {  
	        	countryView.setAvailableIcon(item.available);
	        	countryView.setFlagIcon(item.Flag);				            
	        	countryView.setText(0, item.Name);
	        	countryView.setText(1, item.Code);
	        	countryView.setText(2, item.Time);
	        }
	        view	= countryView;
	    }		

		return view;
	}
	
	
}
