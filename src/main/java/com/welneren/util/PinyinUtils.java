/*
 * Turns a string into lower-case, toneless pinyin, with ü written as v, joined by underscores. It
 * takes the first reading pinyin4j gives for each character and keeps other characters as they
 * are. An empty source gives an empty string.
 */
package com.welneren.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（pinyin4j）
 */
public final class PinyinUtils {

	/**
	 * Each Chinese character becomes its first reading in lower case without tone; runs of other
	 * characters are kept as they are. The parts are joined with "_": "张三" gives "zhang_san",
	 * "李A2" gives "li_A2".
	 */
	public static String getPinyin(String source) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder result = new StringBuilder();
		// True while the previous character got no reading, so a run of such characters is
		// appended with no "_" between them; a converted character resets it.
		boolean inOther = false;
		for (char c : source.toCharArray()) {
			String[] readings = null;
			try {
				// Any exception from the lookup is ignored. readings then stays null and the
				// character is kept as it is.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			if (readings != null && readings.length > 0) {
				if (result.length() > 0) {
					result.append('_');
				}
				result.append(readings[0]);
				inOther = false;
			} else {
				if (!inOther && result.length() > 0) {
					result.append('_');
				}
				result.append(c);
				inOther = true;
			}
		}
		return result.toString();
	}
}
