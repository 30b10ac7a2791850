/*
 * Splits a name into PinyinUnit runs for T9 dialer search, using pinyin4j to turn each Chinese
 * character into toneless pinyin readings. chineseStringToPinyinUnit walks the lowercased string
 * and makes each convertible character a unit of its own. It gathers consecutive ASCII letters and
 * digits into one non-pinyin unit, and any other character ends the current run without creating a
 * unit. Each unit holds PinyinBaseUnits carrying the original text, one reading and that reading's
 * T9 digit string, which T9MatchPinyinUnits then compares with typed digits. getFirstLetter and
 * getSortKey read results back from a produced list, and isChinese shares the same static format.
 */
package com.obvetro.mythcall.utils.contacts;

import com.obvetro.mythcall.models.PinyinBaseUnit;
import com.obvetro.mythcall.models.PinyinUnit;

import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉语拼音工具类，该类基于pinyin4j
 * 
 */
public class PinyinUtil {
	private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	
	/**
	 * Fills pUnit from the arguments and then appends it. Any null argument leaves the list
	 * unchanged.
	 */
	private static void addPinyinUnit(List<PinyinUnit> pinyinUnits, PinyinUnit pUnit, boolean isPinyin, String s, String[] pArray, int startPos) {
		if (null == pinyinUnits || null == pUnit || null == s || null == pArray)
			return;
		
		initPinyinUnit(pUnit, isPinyin, s, pArray, startPos);
		pinyinUnits.add(pUnit);
	}
	
	public static void chineseStringToPinyinUnit(String s, List<PinyinUnit> pinyinUnits) {
		if (null == s || null == pinyinUnits)
			return;
		
		// Lowercasing with the English locale makes letter runs and T9 conversion see a-z
		// regardless of the device locale.
		String resource = s.toLowerCase(Locale.ENGLISH);
		PinyinUnit pUnit = null;
		int startPos = -1;
		StringBuffer sb = new StringBuffer();

		/**
		 * 字母或数字将要作为单独一个PinyinUnit的第一个字符，为true表示要新创建PinyinUnit
		 */
		boolean newPinyinUnitFlag = true;
		if (null == format) {
			format = new HanyuPinyinOutputFormat();
		}
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		int len = resource.length();
		String[] pArray = null;
		for (int i = 0; i < len; ++i) {
			/**
			 * 这里字符将会分三种情况来讨论： 1. 英文字母 2. 数字 3. 汉字 汉字将被单独作为一个Unit，就算是重复的汉字，重复部分也将被算作新的Unit
			 */
			char tempChar = resource.charAt(i);
			String tempString = resource.substring(i, i+1);
			
			try {
				// pinyin4j returns null for characters with no pinyin reading. That null sends
				// letters, digits and other characters to the branches below.
				pArray = PinyinHelper.toHanyuPinyinStringArray(tempChar, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (null == pArray && (tempString.matches("^[a-zA-Z]*") || tempString.matches("^[0-9]*"))) {
				if (true == newPinyinUnitFlag) {
					newPinyinUnitFlag = false;	// 表示一个新的PinyinUnit已经创建
					startPos = i;
					pUnit = new PinyinUnit();
					sb.delete(0, sb.length());
				}
				sb.append(tempChar);
			}
			else if (null != pArray) {
				// A Chinese character first flushes any pending letter or digit run. It then
				// becomes its own unit at position i, even when the same character appeared
				// earlier.
				if (false == newPinyinUnitFlag) {
					// 表示前面还有英文字母或数字遗留下来
					addPinyinUnit(pinyinUnits, pUnit, false, sb.toString(), new String[]{sb.toString()}, startPos);
					sb.delete(0, sb.length());
					newPinyinUnitFlag = true;
				}
				pUnit = new PinyinUnit();
				addPinyinUnit(pinyinUnits, pUnit, true, String.valueOf(tempChar), pArray, i);
				startPos = i;
			}
			else {
				// Spaces, punctuation and similar characters only close a pending run and get no
				// unit. Later units keep their positions in the input, so startPos counts those
				// skipped characters too.
				if (false == newPinyinUnitFlag) {
					// 表示前面还有英文字母或数字遗留下来
					addPinyinUnit(pinyinUnits, pUnit, false, sb.toString(), new String[]{sb.toString()}, startPos);
					sb.delete(0, sb.length());
					newPinyinUnitFlag = true;
				}
			}
			
		}
		
		// Flushes a letter or digit run that reaches the end of the string.
		if (false == newPinyinUnitFlag) {
			addPinyinUnit(pinyinUnits, pUnit, false, sb.toString(), new String[]{sb.toString()}, startPos);
			sb.delete(0, sb.length());
		}
	}
	
	/**
	 * Returns the first character of the first reading of the first unit, for example "z" when the
	 * name starts with a character read zhang. Returns "" when the list or that unit is empty.
	 */
	public static String getFirstLetter(List<PinyinUnit> pinyinUnits) {
		if (pinyinUnits != null && pinyinUnits.size() > 0) {
			List<PinyinBaseUnit> pinyinBaseUnits = pinyinUnits.get(0).getPinyinBaseUnitIndex();
			if (pinyinBaseUnits != null && pinyinBaseUnits.size() > 0) {
				String firstLetter = pinyinBaseUnits.get(0).getPinyin();
				if (firstLetter != null && firstLetter.length() > 0) {
					return String.valueOf(firstLetter.charAt(0));
				}
			}
		}
		return "";
	}
	
	/**
	 * For each unit, appends its first reading and original character (pinyin units) or just its
	 * original run, each followed by a space. A Chinese character read zhang followed by "a" gives
	 * "zhang <char> a ". A null or empty list gives null.
	 */
	public static String getSortKey(List<PinyinUnit> pinyinUnits) {
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		if (null != pinyinUnits && pinyinUnits.size() > 0) {
			for (PinyinUnit pu : pinyinUnits) {
				if (true == pu.isPinyin()) {
					sb.append(pu.getPinyinBaseUnitIndex().get(0).getPinyin());
					sb.append(" ");
					sb.append(pu.getPinyinBaseUnitIndex().get(0).getOriginalString());
					sb.append(" ");
				}
				else {
					sb.append(pu.getPinyinBaseUnitIndex().get(0).getOriginalString());
					sb.append(" ");
				}
			}
			return sb.toString();
		}
		else {
			return null;
		}
	}
	
	/**
	 * The digit string holds one T9Util result per pinyin character, in order, and matching
	 * compares it with typed digits.
	 */
	private static void initPinyinBaseUnit(PinyinBaseUnit pbUnit, String s, String pinyinString) {
		if (null == pbUnit || null == s || null == pinyinString)
			return;
		
		pbUnit.setOriginalString(new String(s));
		pbUnit.setPinyin(new String(pinyinString));
		
		int len = pinyinString.length();
		char tempChar;
		StringBuffer sb = new StringBuffer();
		sb.delete(0, sb.length());
		for (int i = 0; i < len; ++i) {
			tempChar = pinyinString.charAt(i);
			sb.append(T9Util.getT9Number(tempChar));
		}
		pbUnit.setNumber(new String(sb.toString()));
		sb.delete(0, sb.length());
	}
	
	private static void initPinyinUnit(PinyinUnit pUnit, boolean isPinyin, String s, String[] pArray, int startPos) {
		if (null == pUnit || null == s || null == pArray)
			return;
		
		int len = pArray.length;
		pUnit.setPinyin(isPinyin);
		pUnit.setStartPosition(startPos);
		// Toneless output can make readings that differ only in tone equal. Repeated readings are
		// therefore dropped, keeping the first occurrence of each.
		if (true == isPinyin && len > 1) {
			PinyinBaseUnit pbUnit = new PinyinBaseUnit();
			initPinyinBaseUnit(pbUnit, s, pArray[0]);
			pUnit.getPinyinBaseUnitIndex().add(pbUnit);
			
			for (int i = 1; i < len; ++i) {
				int size = pUnit.getPinyinBaseUnitIndex().size();
				int j = 0;
				for (j = 0; j < size; ++j) {
					if (pUnit.getPinyinBaseUnitIndex().get(j).getPinyin().equals(pArray[i])) {
						break;
					}
				}
				
				if (j == size) {
					pbUnit = new PinyinBaseUnit();
					initPinyinBaseUnit(pbUnit, s, pArray[i]);
					pUnit.getPinyinBaseUnitIndex().add(pbUnit);
				}
			}
		}
		else {
			// Letter runs and single-reading characters take every array entry as is. A run passes
			// a one-element array of its own text.
			for (int i = 0; i < len; ++i) {
				PinyinBaseUnit pbUnit = new PinyinBaseUnit();
				initPinyinBaseUnit(pbUnit, s, pArray[i]);
				pUnit.getPinyinBaseUnitIndex().add(pbUnit);
			}
		}
	}
	
	/**
	 * 是否是中文， 本意是判断字符c是否为中文，主要是根据是否能用
	 * 	pinyin4j.PinyinHelper.toHanyuPinyinStringArray（char, HanyuPinyinOutputFormat）
	 * 	转为拼音来判断的。
	 * @param c 要计算的字符
	 * @return 是否本意上是中文
	 */
	public static boolean isChinese(char c) {
		String[] pinyin = null;
		try {
			pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		
		return pinyin != null;
	}
	
	/**
	 * Returns true only if every character has a pinyin reading. An empty string returns true.
	 */
	public static boolean isChinese(String s) {
		for (int i = 0; i < s.length(); ++i) {
			if (false == isChinese(s.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
}
