/*
 * Matches a string of T9 digits against a name split into PinyinUnits and records which original
 * characters the digits cover, so they can be highlighted. matchPinyinUnits tries each unit in
 * turn as the starting point and calls the recursive findPinyinUnits. findPinyinUnits consumes the
 * digits from the front and, when a branch fails, restores the digit buffer, matched characters
 * and index list to their state before that branch. A unit's start position maps matched digits
 * back to characters of normalDialString, which must share positions with the string the units
 * were built from.
 */
package com.obvetro.mythcall.utils.contacts;

import com.obvetro.mythcall.models.PinyinBaseUnit;
import com.obvetro.mythcall.models.PinyinUnit;

import java.util.List;

public class T9MatchPinyinUnits {
	/**
	 * 依次用一系列PinyinUnit去匹配字符串
	 * 
	 * @param pUnitList
	 * @param i
	 *            List中某个PinyinUnit的下标
	 * @param j
	 *            PinyinUnit中PinyinBaseUnit的下标
	 * @param normalDialString
	 *            与PinyinUnit起始位置对应的原始字符串
	 * @param matchString
	 *            作为T9键盘中联系人名匹配的串
	 * @param stringInUnits
	 *            匹配到的字符
	 * @param indexInUnits
	 *            匹配到的字符在原始字符串中的位置
	 * @return true:成功匹配 false:未找到
	 */
	private static boolean findPinyinUnits(List<PinyinUnit> pUnitList, int i, int j, String normalDialString, StringBuffer matchString, StringBuffer stringInUnits, List<Integer> indexInUnits) {
		if (null == pUnitList || null == normalDialString || null == matchString || null == stringInUnits)
			return false;
		
		int size = 0;
		String msString = matchString.toString();
		// Once every digit is consumed the match succeeds, even if units remain unvisited.
		if (msString.length() <= 0)
			return true;

		if (i >= pUnitList.size())
			return false;

		PinyinUnit pUnit = pUnitList.get(i);

		if (j >= pUnit.getPinyinBaseUnitIndex().size())
			return false;

		String pinyinBaseUnitNumber = pUnit.getPinyinBaseUnitIndex().get(j).getNumber();
		// For a Chinese character, any non-empty prefix of a reading's digits may match, for
		// example just the first digit of zhang. Each matched prefix contributes only the
		// character at the unit's start, then matching moves to the next unit at reading 0.
		if (pUnit.isPinyin()) {
			for (int k = 0; k < pinyinBaseUnitNumber.length(); ++k) {
				if (msString.startsWith(pinyinBaseUnitNumber.substring(0, k + 1))) {
					matchString.delete(0, k + 1);
					int startPos = pUnit.getStartPosition();
					stringInUnits.append(normalDialString.charAt(startPos));
					indexInUnits.add(startPos);
					
					if (true == findPinyinUnits(pUnitList, i + 1, 0, normalDialString, matchString, stringInUnits, indexInUnits)) {
						return true;
					} else {
						// Puts the consumed prefix back and drops its character and index before
						// trying a longer prefix.
						matchString.insert(0, pinyinBaseUnitNumber.substring(0, k + 1));
						stringInUnits.deleteCharAt(stringInUnits.length() - 1);
						indexInUnits.remove(indexInUnits.size() - 1);
					}
				}
			}

			// After every prefix of this reading fails, the next reading of the same character is
			// tried.
			if (findPinyinUnits(pUnitList, i, j + 1, normalDialString, matchString, stringInUnits, indexInUnits)) {
				return true;
			}

			return false;
		} else {
			// Typed digits that end inside this run take as many run characters as digits remain
			// and finish the match.
			if (pinyinBaseUnitNumber.startsWith(msString)) {
				int startPos = pUnit.getStartPosition();
				stringInUnits.append(normalDialString.substring(startPos, startPos + msString.length()));
				for (int k = startPos; k < startPos + msString.length(); ++k) {
					indexInUnits.add(k);
				}
				
				matchString.delete(0, matchString.length());
				return true;
			}
			else if (msString.startsWith(pinyinBaseUnitNumber)) {
				int startPos = pUnit.getStartPosition();
				matchString.delete(0, pinyinBaseUnitNumber.length());
				stringInUnits.append(normalDialString.substring(startPos, startPos + pinyinBaseUnitNumber.length()));
				for (int k = startPos; k < startPos + pinyinBaseUnitNumber.length(); ++k) {
					indexInUnits.add(k);
				}
				
				if (true == findPinyinUnits(pUnitList, i + 1, 0, normalDialString, matchString, stringInUnits, indexInUnits)) {
					return true;
				}
				else {
					matchString.insert(0, pinyinBaseUnitNumber);
					stringInUnits.delete(stringInUnits.length() - pinyinBaseUnitNumber.length(), stringInUnits.length());
					size = indexInUnits.size();
					indexInUnits.subList(size - pinyinBaseUnitNumber.length(), size).clear();
				}
			}
			else if (stringInUnits.length() <= 0) {
				// 仅在首个单元：该单元包含匹配串，或单元的某个后缀是匹配串的前缀
				if (pinyinBaseUnitNumber.contains(msString)) {
					// The start is offset to where the digits occur inside the run, so
					// highlighting can begin in the middle of a word.
					int startPos = pUnit.getStartPosition() + pinyinBaseUnitNumber.indexOf(msString);
					stringInUnits.append(normalDialString.substring(startPos, startPos + msString.length()));
					for (int k = startPos; k < startPos + msString.length(); ++k) {
						indexInUnits.add(k);
					}
					
					matchString.delete(0, matchString.length());
					return true;
				}
				else {
					int length = pinyinBaseUnitNumber.length();
					// Tries suffixes from longest to shortest. The first suffix that prefixes the
					// typed digits and leads to a full match wins.
					for (int k = 0; k < length; ++k) {
						String str = pinyinBaseUnitNumber.substring(k);
						if (msString.startsWith(str)) {
							matchString.delete(0, str.length());
							int startPos = pUnit.getStartPosition() + k;
							stringInUnits.append(normalDialString.substring(startPos, startPos + str.length()));
							for (int l = startPos; l < startPos + str.length(); ++l) {
								indexInUnits.add(l);
							}
							
							if (true == findPinyinUnits(pUnitList, i + 1, 0, normalDialString, matchString, stringInUnits, indexInUnits)) {
								return true;
							}
							else {
								matchString.insert(0, pinyinBaseUnitNumber.substring(k));
								stringInUnits.delete(stringInUnits.length() - str.length(), stringInUnits.length());
								size = indexInUnits.size();
								indexInUnits.subList(size - str.length(), size).clear();
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 依次从pUnitList的每个PinyinUnit开始尝试匹配
	 * 
	 * @param pUnitList
	 *            联系人名拆分后的PinyinUnit列表
	 * @param normalDialString
	 *            与PinyinUnit起始位置对应的原始字符串
	 * @param matchString
	 *            作为T9键盘中联系人名匹配的串
	 * @param sb
	 *            匹配的字符串,函数结束后，各个被拆开的PinyinUnit被组装成一个字符串
	 * @return 返回true表示匹配成功，返回false表示匹配失败 
	 * @param indexInUnits 单独组合在一起匹配的字符串中每个字符与原始字符中对应的位置
	 */
	public static boolean matchPinyinUnits(List<PinyinUnit> pUnitList, String normalDialString, String matchString, StringBuffer sb, List<Integer> indexInUnits) {
		if (null == pUnitList || null == matchString || null == sb)
			return false;
		
		StringBuffer sb1 = new StringBuffer();
		sb1.delete(0, sb1.length());
		sb.delete(0, sb.length());
		indexInUnits.clear();
		
		int pucount = pUnitList.size();
		/**
		 * 这种情况下是强制进行全串匹配
		 */
		StringBuffer sb2 = new StringBuffer();
		// Each attempt starts from a fresh copy of the digits and empty outputs. The earliest
		// starting unit that succeeds is used, so for two Chinese units, typing only the second's
		// first digit fails at unit 0 and matches from unit 1.
		for (int i = 0; i < pucount; ++i) {
			sb.delete(0, sb.length());
			indexInUnits.clear();
			sb2.delete(0, sb2.length());
			sb2.append(matchString);
			
			if (true == findPinyinUnits(pUnitList, i, 0, normalDialString, sb2, sb, indexInUnits)) {
				return true;
			}
		}

		return false;
	}
}
