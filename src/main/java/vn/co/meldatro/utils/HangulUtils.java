package vn.co.meldatro.utils;

/**
 * Initial-sound (choseong) matching for name search and section counting. Callers test
 * getInitialSound(text, key).indexOf(key) >= 0.
 */
public class HangulUtils {

	private static final char HANGUL_BEGIN = 0xAC00; // 가
	private static final char HANGUL_END = 0xD7A3; // 힣
	// Syllables per initial consonant: 21 vowels x 28 finals.
	private static final int SYLLABLES_PER_INITIAL = 588;

	private static final char[] INITIAL_SOUNDS = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ',
		'ㅌ', 'ㅍ', 'ㅎ'
	};

	/**
	 * What the key is looked for in. A key made only of initial consonants (e.g. "ㅎㄱ") is looked
	 * for in the text's initial sounds ("한국" gives "ㅎㄱ"); any other key in the text itself. A
	 * one-letter key only looks at the first letter, so "ㅇ" matches "영국" but not "미국(하와이)",
	 * and "A" matches "Austria" but not "United States of America"; this keeps each name in one
	 * section. The result takes the key's case when the key is all upper or all lower case, so
	 * "a" and "A" both match "Austria".
	 */
	public static String getInitialSound(String text, String key) {
		String result = isInitialSound(key) ? getHangulInitialSound(text) : text;
		if (key.length() == 1 && result.length() > 1)
			result = result.substring(0, 1);
		if (key.equals(key.toUpperCase()))
			result = result.toUpperCase();
		else if (key.equals(key.toLowerCase()))
			result = result.toLowerCase();
		return result;
	}

	/**
	 * Replaces each Hangul syllable by its initial consonant and keeps every other character, e.g.
	 * "미국(하와이)" gives "ㅁㄱ(ㅎㅇㅇ)".
	 */
	public static String getHangulInitialSound(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= HANGUL_BEGIN && c <= HANGUL_END)
				sb.append(INITIAL_SOUNDS[(c - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL]);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isInitialSound(String key) {
		if (key.length() == 0)
			return false;
		for (int i = 0; i < key.length(); i++) {
			boolean found = false;
			for (char initial : INITIAL_SOUNDS) {
				if (key.charAt(i) == initial)
					found = true;
			}
			if (!found)
				return false;
		}
		return true;
	}
}
