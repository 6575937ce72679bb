/*
 * Hosts child activities under a scrollable radio-button tab bar. A subclass calls addTab to queue
 * a title, icon pair and intent into three parallel lists, then calls commit to build one
 * TabButton per entry, using the entry's index as the button id. A tab is shown in three ways: the
 * user checks a button (onCheckedChanged), the code calls setCurrentTab, or an ACTION_CHANGE_TAB
 * broadcast arrives. Each of these starts the intent through LocalActivityManager and puts its
 * decor view into contentView. prevTabIndex tracks the shown tab, and the broadcast receiver is
 * registered only between onResume and onPause.
 */
package vn.co.meldatro.widgets;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.ui.NetworkConnectivityBroadcastReceiver;
import vn.co.meldatro.ui.TFGlobal;
import vn.co.meldatro.utils.AppPrefs;

public class ScrollableTab extends ActivityGroup implements
		RadioGroup.OnCheckedChangeListener,
		SbHorizontalScrollView.OnScrollChangeListener {

	private static final float TAB_BUTTON_DP = 63;
	private static final float TAB_BUTTON_HEIGHT_DP = 55;
	private static final float SCROLL_INDICATOR_DP = 0;

	private RadioGroup tabRadioGroup;
	private LocalActivityManager activityManager;
	private SbHorizontalScrollView tabBar;
	private LinearLayout contentView;
	private LinearLayout.LayoutParams contentViewLayoutParams;
	private RadioGroup.LayoutParams buttonLayoutParams;

	private List<int[]> states;
	private List<Intent> intentList;
	private List<String> titleList;

	/**
	 * The value −1 means no tab has been shown yet. setCurrentTab uses it to skip reloading the
	 * same tab, onCheckedChanged uses it to restore the previous button, and saveLastPage stores
	 * it.
	 */
	private int prevTabIndex;
	/**
	 * This is set while buttons are checked or unchecked from code, so that onCheckedChanged
	 * ignores those changes.
	 */
	public boolean skipCheckEvent;

	private Context context;

	/**
	 * commit subtracts this offset from each button's insert position in the RadioGroup.
	 */
	private static int STATIC_TAB_COUNT = 0;
	private static int MAX_TAB_SHOW_COUNT = 5;
	private int maxTabShowCount;
	private TextView leftTitle;
	private TextView rightTitle;
	public static String CURRENT_TAB_INDEX = "tab_index";
	public static String CHANGE_DIAL_BACKGROUND = "ch_bg";
	public static String NEW_INFO = "new";
	public static String ACTION_CHANGE_TAB = "com.sbinteractive.widget.changeTab";
	private ImageView tabNewInfo;

	private static int mScreenWidth = 0;
	private int mTabVisibleWidth;
	private static int mTabButtonWidth;
	private static int mScrollIndicatorWidth;
	private static float mDensity;

	private ChangeTabBroadcastReceiver changeTabBroadcastReceiver;
	private IntentFilter changeTabIntentFilter;
	private NetworkConnectivityBroadcastReceiver mNetworkConnectivity;
	private int tabWidth;
	private AppPrefs mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		TFGlobal.applyLocale();

		// /// Init local variables
		activityManager = getLocalActivityManager();

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scrollable_tabhost);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		leftTitle = (TextView) findViewById(R.id.left_title);
		rightTitle = (TextView) findViewById(R.id.right_title);
		rightTitle.setText(R.string.app_name);

		leftTitle.setTextColor(Color.WHITE);
		leftTitle.setTypeface(Typeface.DEFAULT_BOLD);

		rightTitle.setTextColor(Color.WHITE);
		rightTitle.setTypeface(Typeface.DEFAULT_BOLD);

		contentView = (LinearLayout) findViewById(R.id.content_view);
		tabBar = (SbHorizontalScrollView) findViewById(R.id.tab_bar);
		tabRadioGroup = (RadioGroup) findViewById(R.id.tab_menu);
		tabNewInfo = (ImageView) findViewById(R.id.tab_new_badge);
		tabNewInfo.setVisibility(View.INVISIBLE); // default: invisible

		contentViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		tabRadioGroup.setOnCheckedChangeListener(this);

		intentList = new ArrayList<Intent>();
		titleList = new ArrayList<String>();
		states = new ArrayList<int[]>();
		prevTabIndex = -1;
		skipCheckEvent = false;
		maxTabShowCount = MAX_TAB_SHOW_COUNT;
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDensity = context.getResources().getDisplayMetrics().density;
		mTabButtonWidth = (int) (TAB_BUTTON_DP * mDensity + 0.5f);
		mScrollIndicatorWidth = (int) (SCROLL_INDICATOR_DP * mDensity + 0.5f);

		// This default divides the screen by the maximum tab count. For example, (480 − 0) / 5 +
		// 0.5 gives 96 px. commit recomputes it.
		mTabVisibleWidth = (int) (((float) mScreenWidth - mScrollIndicatorWidth)
				/ maxTabShowCount + 0.5f); // default

		// tabWidth is never assigned here, so it still holds the int default of 0. commit replaces
		// these params before any button is added.
		buttonLayoutParams = new RadioGroup.LayoutParams(tabWidth,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		tabBar.setOnScrollChangeListener(this);
		// / network connectivity changes
		mPrefs = new AppPrefs(this);
		mNetworkConnectivity = new NetworkConnectivityBroadcastReceiver(context);
		mNetworkConnectivity.tabBarOff = (ImageView) findViewById(R.id.tab_network_off);
		mNetworkConnectivity.tabBar3G = (ImageView) findViewById(R.id.tab_network_3g);
		mNetworkConnectivity.tabBarWiFi = (ImageView) findViewById(R.id.tab_network_wifi);

		// Publishes this activity through TFGlobal.Tab so that other code can reach the tab host.
		TFGlobal.Tab = this;
	}

	@Override
	public void onTrigger(int x, int old_x) {

	}

	@Override
	protected void onResume() {
		// A new receiver is registered on every resume and unregistered in onPause. The two calls
		// must stay paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		changeTabIntentFilter = new IntentFilter(ACTION_CHANGE_TAB);
		changeTabBroadcastReceiver = new ChangeTabBroadcastReceiver();
		registerReceiver(changeTabBroadcastReceiver, changeTabIntentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(changeTabBroadcastReceiver);
		super.onPause();
	}

	public class ChangeTabBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A NEW_INFO value of 1 shows the badge and any other nonzero value hides it. A value
			// of 0 or a missing extra means the broadcast is a tab change.
			int newInfo = intent.getIntExtra(ScrollableTab.NEW_INFO, 0);
			if (newInfo != 0) {
				if (newInfo == 1)
					tabNewInfo.setVisibility(View.VISIBLE);
				else
					tabNewInfo.setVisibility(View.INVISIBLE);
			} else {
				int index = intent.getIntExtra(
						ScrollableTab.CURRENT_TAB_INDEX, 0);
				// Out-of-range indexes are ignored, so a bad extra cannot throw inside the
				// receiver.
				if (index < 0 || index >= intentList.size()
						|| index >= titleList.size()) {
					return;
				}
				Boolean ch_bg = intent.getBooleanExtra(
						ScrollableTab.CHANGE_DIAL_BACKGROUND, false);
				if (ch_bg) {
					if (prevTabIndex != index) {
						Intent myintent = intentList.get(index);

						if (myintent != null) {
							// This modifies the stored intent; the tab's activity reads the extra
							// and resets it on that same intent (Dialer.onResume).
							myintent.putExtra(CHANGE_DIAL_BACKGROUND, true);
							tabRadioGroup.check(index);
							startGroupActivity(titleList.get(index).toString(),
									myintent);
						}
						// The title gets a fixed suffix to mark background-selection mode.
						leftTitle.setText(titleList.get(index).toString()
								+ "-배경선택");// set title

						prevTabIndex = index;
					}
				} else {
					// A broadcast without the background flag behaves like a direct setCurrentTab
					// call.
					setCurrentTab(index);
				}
			}
		}
	}

	public abstract static class SliderBarActivityDelegate {
		protected void onTabChanged(int tabIndex) {
		}
	};

	private SliderBarActivityDelegate delegate;

	public void setTabShowSize(int size) {
		maxTabShowCount = size;
	}

	public int getTabShowSize() {
		return maxTabShowCount;
	}

	protected void addTab(String title, int offIconStateId, int onIconStateId,
			Intent intent) {
		// The pair is stored as on then off, which is the order commit passes to
		// TabButton.setState.
		int[] iconStates = { onIconStateId, offIconStateId };
		states.add(iconStates);
		intentList.add(intent);
		titleList.add(title);
	}

	public void commit() {
		tabRadioGroup.removeAllViews();
		prevTabIndex = -1;

		// With 3 tabs on a 480 px screen each tab gets 160 px. With 8 tabs and a maximum of 5,
		// each tab gets 96 px and the bar scrolls to show the rest.
		if (intentList.size() <= maxTabShowCount)
			mTabVisibleWidth = (int) ((float) (mScreenWidth - mScrollIndicatorWidth) / intentList
					.size());
		else
			mTabVisibleWidth = (int) ((float) (mScreenWidth - mScrollIndicatorWidth) / maxTabShowCount);

		// set static variables for radio state drawable
		RadioStateDrawable.scale = mDensity;
		RadioStateDrawable.width = mTabVisibleWidth;

		RadioStateDrawable.height = (int) (TAB_BUTTON_HEIGHT_DP * mDensity + 0.5f);
		RadioStateDrawable.screen_width = mScreenWidth;

		buttonLayoutParams = new RadioGroup.LayoutParams(
				mTabVisibleWidth, RadioGroup.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < intentList.size(); i++) {
			TabButton tabButton = new TabButton(this);

			int[] iconStates = states.get(i);
			if (iconStates.length == 2) {
				tabButton.setState(titleList.get(i).toString(),
						iconStates[0], iconStates[1]);
				// Making the view id equal the list index lets onCheckedChanged use checkedId
				// directly as an index into intentList and titleList.
				tabButton.setId(i);
				tabButton.setGravity(Gravity.CENTER);
				tabRadioGroup.addView(tabButton, i - STATIC_TAB_COUNT,
						buttonLayoutParams);
			}
		}
	}

	/**
	 * A case-insensitive linear search. When no title matches it returns titleList.size() rather
	 * than −1, so callers must check the result against that bound.
	 */
	public int getTabIndex(String title) {
		int index = 0;

		while (index < titleList.size()
				&& !title.equalsIgnoreCase(titleList.get(index))) {
			index++;
		}
		return index;
	}

	/**
	 * The index must be valid, since there is no bounds check. For a null intent only the title
	 * and prevTabIndex change.
	 */
	public void setCurrentTab(int index) {

		if (prevTabIndex != index) {
			Intent intent = intentList.get(index);
			if (intent != null) {
				// *** set the active tab
				tabRadioGroup.check(index);
				// *** start the view
				startGroupActivity(titleList.get(index).toString(), intent);
			}
			leftTitle.setText(titleList.get(index).toString());// set title
			prevTabIndex = index;
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (skipCheckEvent)
			return;
		if (tabRadioGroup == group) {
			TabButton v;
			try {
				if (this.delegate != null)
					this.delegate.onTabChanged(checkedId);
			} catch (Exception e) {
				// delegate errors are ignored
			}

			// checkedId works as a list index because commit set each button's id to its position.
			Intent intent = intentList.get(checkedId);
			if (intent != null) {
				leftTitle.setText(titleList.get(checkedId).toString());
				startGroupActivity(titleList.get(checkedId).toString(), intent);
			} else {
				// A tab with a null intent is refused. The clicked button is unchecked and the
				// previous one rechecked with events suppressed, and prevTabIndex is left
				// unchanged.
				skipCheckEvent = true;

				// *** reset the clicked status
				v = (TabButton) group.getChildAt(checkedId);
				v.setChecked(false);

				// *** back to old status
				v = (TabButton) group.getChildAt(prevTabIndex);
				if (v != null)
					v.setChecked(true);

				skipCheckEvent = false;
				return;
			}
		}
		prevTabIndex = checkedId;
	}

	/**
	 * Only one tab's content is shown at a time, because the container is cleared before the new
	 * decor view is added. The activity is keyed by the tab title, so tabs with equal titles share
	 * one id.
	 */
	public void startGroupActivity(String id, Intent intent) {
		contentView.removeAllViews();
		Window window = activityManager.startActivity(id, intent);
		View view = window.getDecorView();
		contentView.addView(view, contentViewLayoutParams);
	}

	public void setDelegate(SliderBarActivityDelegate delegate_) {
		this.delegate = delegate_;
	}

	/**
	 * The tab index is written to preferences only after some tab has been shown.
	 */
	public void saveLastPage() {
		if (prevTabIndex >= 0)
			mPrefs.setPreferenceIntValue("current_tab", prevTabIndex);
	}
}
