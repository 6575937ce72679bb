/*
 * Search screen for contacts: each change to the text field runs a search through
 * ContactsSearchAdapter unless the new text differs only in letter case from the last searched
 * key. An empty key hides the result list. Any other key asks the adapter for matching items,
 * passes their count back to it, and shows the list. Leaving the screen closes the adapter.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import vn.co.meldatro.R;

public class ContactsSearchActivity extends Activity {

	private EditText mContactsSearch;
	private ListView mContactsListView;
	private String searchKey;
	private String oldSearchKey;
	private ContactsSearchAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts_search);
		mContactsListView = (ListView) findViewById(R.id.contacts_search_list_view);
		mAdapter = new ContactsSearchAdapter(this, null);

		// Starting from the empty string means the first typed character always triggers a search.
		oldSearchKey = "";
		mContactsSearch = (EditText) findViewById(R.id.contacts_search_text);
		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						searchKey = s.toString();
						// equalsIgnoreCase makes a change of case only, such as "a" to "A", skip
						// the search.
						if (!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
							doSearch();
						}

					} catch (Exception e) {

					}
				}
			});

		} catch (Exception e) {
		}

	}// OnCreate

	@Override
	protected void onDestroy() {
		// Closes the adapter's cursor before the activity is torn down.
		mAdapter.destroyAdapter();
		super.onDestroy();
		finish();
		return;
	}

	private boolean doSearch() {

		if (searchKey.length() == 0) {// case empty
			mContactsListView.setVisibility(View.INVISIBLE);
		} else {
			mContactsListView.setVisibility(View.VISIBLE);
			List<Integer> contactsSearchList = mAdapter.getSearchItem(searchKey);
			mAdapter.setSearchCount(contactsSearchList.size());
			mAdapter.notifyDataSetChanged();
			// Setting the adapter again makes the ListView drop its rows and rebuild them from the
			// new count.
			mContactsListView.setAdapter(mAdapter);
		}

		return true;
	}
}
