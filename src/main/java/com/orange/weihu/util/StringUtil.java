package com.orange.weihu.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import com.orange.weihu.common.Logger;

/**
 * String helpers for names: the pinyin spelling friend lists sort, index and search by.
 */
public class StringUtil {

	private static final String TAG = "StringUtil";

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Spells a name in lower-case pinyin without tones or separators (张三 gives "zhangsan").
	 * A Chinese character takes its first reading; any other character is kept, lower-cased.
	 *
	 * @param s the name, may be null
	 * @return the spelling, or null for a null name
	 */
	public static String getFullSpellOfString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String[] spells = null;
			try {
				spells = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				Logger.e(TAG, e);
			}
			if (spells != null && spells.length > 0) {
				sb.append(spells[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * @return true for the ASCII letters a-z and A-Z only
	 */
	public static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
