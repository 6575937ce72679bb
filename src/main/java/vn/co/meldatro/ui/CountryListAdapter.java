/*
 * Presents the country list as a sectioned list: each section from TFGlobal.getCountrySection gets
 * a header row, followed by the countries counted for it. The last two entries of
 * TFGlobal.getCountryList are left out everywhere. The constructor records a name, a count and an
 * extra flag for each section, in insertion order. getCount, getItem, getView, getItemViewType and
 * getSectionPosition all walk that same ordered map to turn a flat list position into either a
 * header or a country. Country positions are mapped through TFGlobal.getCountryIndex and built
 * into CountryItem objects on first use, then cached by their original array index.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.HangulUtils;

public class CountryListAdapter extends BaseAdapter {


	private Context mContext;
    private static final String THIS_FILE = "CountryListAdapter";
    private static final int TYPE_SECTION_HEADER = 0;

	private static final String INITIAL_EXTRA_SECTION = "기타";
	/**
	 * Keyed by section name in insertion order. Each value holds the name, the country count as a
	 * decimal string, and "1" or "0" for whether the count was derived as a remainder. A repeated
	 * name replaces its earlier entry here.
	 */
	private Map<String, String[]> mSectionsInfo = new LinkedHashMap<String, String[]>();
    
	private int mHeaderCount;
	private int mCursorIndex;
	/**
	 * Header rows, one per added section, in the same order as mSectionsInfo; getView fetches a
	 * header view from here by the section's ordinal.
	 */
	private ArrayAdapter<String> mHeaders;
	
	private int mCountryCount;
    /**
     * Cache of built rows indexed by position in the country arrays, filled lazily by read.
     */
    private CountryItem[] mCountryItems;
	
	public CountryListAdapter(Context context) {
		mContext = context;
		
		String sectionArray[] = TFGlobal.getCountrySection();
		mHeaderCount = sectionArray.length;
		mCursorIndex = 0;
				
		String array[] = TFGlobal.getCountryList();
		// The last two entries of the country list are never shown, so this count and every bound
		// below use length minus 2.
		mCountryCount = array.length - 2;
		mCursorIndex = 0;

		mHeaders = new ArrayAdapter<String>(context, R.layout.contacts_list_header);

        mCountryItems = new CountryItem[mCountryCount];
        for (int i=0; i<mCountryCount; i++)
        	mCountryItems[i] = null;
        
		// Sections are added in array order, and that order fixes where each header and its rows
		// sit in the flat list.
		for (int i = 0; i < sectionArray.length; i++)
			addSection(sectionArray[i], false, null);
	}
	
	/**
	 * Stores one section's entry. For an extra section the count is whatever the non-extra
	 * sections already added leave over, so it must be added after them; the constructor only adds
	 * non-extra sections.
	 */
	private void addSection(String section, boolean extraSection, Adapter adapter) {
        String[] sectionItem = new String[3];
        sectionItem[0] = section;
        if (extraSection) {
            sectionItem[1] = Integer.toString(getExtraSectionItemCount());
        } else {
        	sectionItem[1] = Integer.toString(getSectionItemCount(section, extraSection, mCursorIndex));
        }
        sectionItem[2] = (extraSection ? "1" : "0");
        mHeaders.add(section);
        mSectionsInfo.put(section, sectionItem);
    }
	
	/**
	 * Scans every shown country and counts the names whose initial-sound form contains the key.
	 * The result is also added to mCursorIndex, so after the constructor that field holds the sum
	 * of all section counts.
	 */
	private int getSectionItemCount(String sectionKey, boolean extraKey, int index) {
		// Get item count of a country section
		
		int count = 0;

		String array[] = TFGlobal.getCountryList();
		if (array.length == 0) {
			return count;
		}
		
		String findName;
		for (int i=0; i<array.length - 2; i++) {
			// A country belongs to a section when the key appears in the initial-sound form of its
			// name. For a one-letter key that form is the name's first letter only, so each name
			// counts in one section.
			findName = HangulUtils.getInitialSound(array[i], sectionKey);
			if (findName.indexOf(sectionKey) >= 0)
				count++;
		}
			
		mCursorIndex = mCursorIndex + count;
		
		return count;
	}
	
	/**
	 * Sums the counts of non-extra sections and subtracts them from the shown total. Example: with
	 * 200 shown countries and non-extra sections holding 150, the extra section gets 50.
	 */
	private int getExtraSectionItemCount() {
        int count = 0;
        for (String sectionName : mSectionsInfo.keySet()) {
            String[] sectionItem = mSectionsInfo.get(sectionName);
            if (sectionItem[2].equalsIgnoreCase("0")) {
                count += Integer.parseInt(sectionItem[1]);
            }
        }
        String array[] = TFGlobal.getCountryList();
        return (array.length - 2) - count;
    }
	
	/**
	 * Turns a position in section order, headers excluded, into a country.
	 * TFGlobal.getCountryIndex translates it to the original array index, which selects the name,
	 * code, flag, time offset and availability. Positions outside the shown range give null.
	 */
	private CountryItem read(int position) {
		CountryItem item = null;
		
		String array[] = TFGlobal.getCountryList();
		if ((position < 0) || (position >= array.length - 2)) {
			return item;
		}
		
		int origin_position = TFGlobal.getCountryIndex(position);

		if (mCountryItems != null) {
			if (mCountryItems[origin_position] != null) {
				item = mCountryItems[origin_position];
			}
			else {
		        // The zone id is "GMT" plus the stored offset plus ":00", so an entry of "+7"
		        // gives "GMT+7:00". The time is formatted once and cached with the item, so later
		        // reads show the time of the first read.
		        TimeZone tz = TimeZone.getTimeZone("GMT" + TFGlobal.mGMTList[origin_position] + ":00");
		        DateFormat dfGMT = new SimpleDateFormat(mContext.getString(R.string.date_format));
		        dfGMT.setTimeZone(tz);
		        
        		String GMTTime = null;
        		try {
        			GMTTime = dfGMT.format(new Date());
        		} catch (Exception e) {
        			GMTTime = mContext.getString(R.string.unknown1);
        		}	            
		       
				mCountryItems[origin_position] = new CountryItem(
						array[origin_position],
						TFGlobal.mCodeList[origin_position],
						TFGlobal.mFlagList[origin_position],
						GMTTime,
						TFGlobal.mAvailableList[origin_position]);
				item	= mCountryItems[origin_position];
			}
			
		}
		
		return item;
	}
	
	@Override
	public int getCount() {
		// return item count + header count
		
		String array[] = TFGlobal.getCountryList();
		int count = array.length - 2;
		// One row per header plus one per shown country; this agrees with the section walks only
		// when the stored section counts add up to the shown total.
		count = mHeaderCount +  count;
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Walks sections in order, shrinking position by each skipped section's rows (its header
		// plus its countries) until the position lands in one. index is the absolute position
		// minus the headers seen so far, including the current one. Example: with sections of 2
		// and 3, position 4 leaves 1 after the first section and gives index 4 - 2 = 2, the third
		// country.
		int index = 0, size = 0, sectionnum = 0;
        int origin_position = position;
        Object item = null;
        
        for (String sectionName : mSectionsInfo.keySet()) {
            size = Integer.parseInt(mSectionsInfo.get(sectionName)[1]);
            sectionnum++;
            
            // Set Index value
            if (size > 0)
            	index = origin_position - sectionnum;

            // Get Header Item
            if (position == 0) {
            	android.util.Log.i(THIS_FILE, "getItem Header sectionnum = [" + Integer.toString(sectionnum - 1) + "] size=" + Integer.toString(size));
            	item =null;
                break;
            }
            
            if (position <= size) {
            	android.util.Log.i(THIS_FILE, "getItem DATA sectionnum = [" + Integer.toString(sectionnum - 1) + "] size=" + Integer.toString(size));
            	item = read(index);
                break;
            }
            
            // An empty section still occupies its header row.
            if (size == 0) {
                position = position - 1;
            } else {
                position = position - (1 + size);
            }
        }
        
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0, size = 0, sectionnum = 0;
        int origin_position = position;
        View view = null;

        for (String sectionName : mSectionsInfo.keySet()) {
            String[] sectionItem = mSectionsInfo.get(sectionName);
            size = Integer.parseInt(sectionItem[1]);
            sectionnum++;
            
            if (size > 0)
            	index = origin_position - sectionnum;

            if (position == 0) {
                // The header view comes from mHeaders at the section's ordinal, so mHeaders must
                // list sections in the same order as mSectionsInfo.
                view = mHeaders.getView(sectionnum - 1, convertView, parent);
                break;
            }
            
            if (position > size) {
                if (size == 0) {
                    position -= 1;
                } else {
                    position -= (1 + size);
                }
                continue;
            }

		    // ListView passes back only a convertView of the same view type, and country rows have
		    // their own type apart from headers, so the cast below receives a CountryListView.
		    if (convertView == null) {
		        view = new CountryListView(mContext, read(index));
		    }
		    else {
		        CountryListView countryView = (CountryListView)convertView;
		        CountryItem item = read(index);
		        countryView.setFlagIcon(item.Flag);				            
		        countryView.setAvailableIcon(item.available);				            
		        countryView.setText(0, item.Name);
		        countryView.setText(1, item.Code);
		        countryView.setText(2, item.Time);			            
		        view	= countryView;
		    }
            break;
        }
        
        return view;
	}

	@Override
	public int getItemViewType(int position) {
        // Type of view to create; -1 when the position lies past every section
        int type = -1;

        int size = 0, sectionnum = 0;
        for (String sectionName : mSectionsInfo.keySet()) {
            size = Integer.parseInt(mSectionsInfo.get(sectionName)[1]);
            
            sectionnum++;
            if (position == 0) {
                type = TYPE_SECTION_HEADER;
                break;
            }

            if (position <= size) {
                type = 1;
                break;
            }
            
            if (size == 0) {
                position = position - 1;
            } else {
                position = position - (1 + size);
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Number of view types that can be created
        return (mHeaderCount + mCountryCount);
    }	

    
    /**
     * Returns the flat position of a section's header by adding one header row plus the country
     * rows of every earlier section; names compare ignoring case. With sections of 2 and 3, the
     * second header sits at 3. An unknown name gives the position just past all sections.
     */
    public int getSectionPosition(String section) {
		int position = 0;
    	
        for (String sectionName : mSectionsInfo.keySet()) {
            String[] sectionItem = mSectionsInfo.get(sectionName);
            int size = Integer.parseInt(sectionItem[1]);

            if (sectionItem[0].equalsIgnoreCase(section)) {
                break;
            }  
            position = position + 1 + size;
        }

        return position;    	
    }
}
