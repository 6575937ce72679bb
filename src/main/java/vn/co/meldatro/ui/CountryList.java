/*
 * Shows a country list for picking a country and switches between a full list adapter and a search
 * adapter as the user types. Text changes call doSearch, which swaps the ListView's adapter and
 * sets mSearchMode, so a tap is resolved against whichever adapter is shown. In select mode a tap
 * returns the chosen country's name, code and flag as result extras and finishes; in view mode
 * taps do nothing. The index scroller jumps to a section only while the search field is empty.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.widgets.IndexScrollView;
import vn.co.meldatro.widgets.MyActivity;

public class CountryList extends MyActivity implements IndexScrollView.OnScrollChangeListener {
	public static final int COUNTRY_VIEW_MODE = 0;
	public static final int COUNTRY_SELECT_MODE = 1;
	
	private ListView mCountryListView;
	private InputMethodManager mImm;
	private EditText mCountrySearch;
	private boolean mSearchMode;
	private String oldSearchKey;
	private String searchKey;
	public int mMode;
	private CountryItem mCountryItem;
	private CountrySearchAdapter mSearchAdapter;
	private CountryListAdapter mAdapter;
	private IndexScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_list);
		
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mCountryListView = (ListView) findViewById(R.id.country_list_view);
		mCountrySearch = (EditText) findViewById(R.id.country_search);
		mScrollView = (IndexScrollView) findViewById(R.id.indexscrollview);
		mScrollView.setOnScrollChangeListener(this);

		setEditableSearch(false);
		searchKey = "";
		oldSearchKey = "";
		mSearchMode = false;
		mCountryItem = null;
		Intent intent = getIntent();
		// Callers that pass no mode get COUNTRY_SELECT_MODE.
		mMode = intent.getIntExtra("mode", COUNTRY_SELECT_MODE);
		String leftTitleText = intent.getStringExtra("title");

		// Without a title extra, the header falls back to the select_country string.
		if( leftTitleText == null )
			leftTitle.setText(R.string.select_country);
		else
			leftTitle.setText(leftTitleText);
		
        mSearchAdapter = new CountrySearchAdapter(this);
        mAdapter = new CountryListAdapter(this);

        mCountryListView.setAdapter(mAdapter);

		mCountrySearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEditableSearch(true);
			}
		});

		try {
			mCountrySearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					try {
						searchKey = s.toString();
						// Only a change other than letter case reruns the search, so text going
						// from "viet" to "Viet" keeps the current results.
						if (searchKey.equalsIgnoreCase(oldSearchKey) == false) {
							oldSearchKey = searchKey;
							doSearch();
						}
					} catch (Exception ex) {
						// Errors from the search are logged and swallowed, so typing keeps
						// working.
						Log.e("ContactsActivity", ex.getMessage(), ex);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		} catch (Exception ex) {
			;
		}

		mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if( mMode == COUNTRY_SELECT_MODE )
				{
					// mSearchMode tells which adapter the ListView holds, so the tapped position
					// is read from that adapter.
					if( mSearchMode ) 
				    	mCountryItem = (CountryItem) mSearchAdapter.getItem(position);    
					else 
				    	mCountryItem = (CountryItem) mAdapter.getItem(position);
	   				
					if( mCountryItem != null )
					{
						Intent intent = new Intent();
						// The item's FIELD_ strings serve as the extra keys; the time and
						// availability values are not returned.
						intent.putExtra( mCountryItem.FIELD_COUNTRY_NAME, mCountryItem.Name);
						intent.putExtra( mCountryItem.FIELD_COUNTRY_CODE, mCountryItem.Code);
						intent.putExtra( mCountryItem.FIELD_COUNTRY_FLAG, mCountryItem.Flag);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		mSearchAdapter = null;
		mAdapter = null;
		super.onDestroy();
	}
	
	/**
	 * An empty key ends search mode: the keyboard is hidden, the field becomes non-editable again
	 * and the full list is restored. Otherwise the search adapter recomputes its matches, receives
	 * their count through setSearchCount and replaces the list's adapter. Always returns true.
	 */
	private boolean doSearch() {

		if (searchKey.length() == 0) {
			mSearchMode = false;
			setEditableSearch(false);
			mCountryListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} else {
			mSearchMode = true;

			List<Integer> matches = mSearchAdapter
					.getSearchItem(searchKey);
			mSearchAdapter.setSearchCount(matches.size());
			mSearchAdapter.notifyDataSetChanged();
			mCountryListView.setAdapter(mSearchAdapter);
		}

		return true;
	}

	private void setEditableSearch(boolean editable) {
		// Enabling makes the field focusable, focuses it and shows the keyboard. Disabling first
		// hides the keyboard using the field's window token and then removes focusability.
		if (editable) {
			mCountrySearch.setFocusableInTouchMode(editable);
			mCountrySearch.requestFocus();
			mImm.showSoftInput(mCountrySearch, 0);
		} else {
			mImm.hideSoftInputFromWindow(mCountrySearch.getWindowToken(), 0);
			mCountrySearch.setFocusableInTouchMode(editable);
			mCountrySearch.setFocusable(editable);
		}
		mCountrySearch.setLongClickable(editable);
		mCountrySearch.invalidate();
	}

	@Override
	public void onTrigger(String indexname) {
		// Section positions come from the full adapter, so index jumps are ignored while search
		// results are shown.
		if( searchKey != null && searchKey.length() == 0) {
			int position = mAdapter.getSectionPosition(indexname);
			mCountryListView.setSelection(position);
		}
	}
}
