/*
 * Shared integer constants and a lookup table for dial keys. The user key codes count up from a
 * common base, so each one differs from the base by a small offset.
 */
package vn.co.meldatro.global;

import java.util.HashMap;
import java.util.Map;

public class GlobalConst {
    
	/**
	 * The contact, GSM, SIP and delete codes are the base plus 1 to 4, which gives 10001 to 10004.
	 */
	public static final int USER_KEY_CODE_BASE = 10000;
	public static final int USER_KEY_CODE_CONTACT = USER_KEY_CODE_BASE + 1;
	public static final int USER_KEY_CODE_GSM = USER_KEY_CODE_BASE + 2;
	public static final int USER_KEY_CODE_SIP = USER_KEY_CODE_BASE + 3;
	public static final int USER_KEY_CODE_DELETE = USER_KEY_CODE_BASE + 4;
	/**
	 * A negative value kept apart from the key codes, used as the no-tone marker.
	 */
	public static final int TONE_NONE = -1;
	    
    /**
     * Builds a new map on every call, with keys 0 through 15 each mapped to its own new
     * four-element array; all sixteen arrays hold the same values. A caller that changes one
     * returned map or array does not affect the map from a later call.
     */
    public static final Map<Integer, int[]> getDialMap() {
        Map<Integer, int[]> map = new HashMap<Integer, int[]>();
        map.put(0, new int[]{0, 0, 106, 66});
        map.put(1, new int[]{0, 0, 106, 66});
        map.put(2, new int[]{0, 0, 106, 66});
        map.put(3, new int[]{0, 0, 106, 66});
        map.put(4, new int[]{0, 0, 106, 66});
        map.put(5, new int[]{0, 0, 106, 66});
        map.put(6, new int[]{0, 0, 106, 66});
        map.put(7, new int[]{0, 0, 106, 66});
        map.put(8, new int[]{0, 0, 106, 66});
        map.put(9, new int[]{0, 0, 106, 66});
        map.put(10, new int[]{0, 0, 106, 66});
        map.put(11, new int[]{0, 0, 106, 66});
        map.put(12, new int[]{0, 0, 106, 66});
        map.put(13, new int[]{0, 0, 106, 66});
        map.put(14, new int[]{0, 0, 106, 66});
        map.put(15, new int[]{0, 0, 106, 66});
        return map;
    }
}
