/*
 * Builds highlighted Spanned text by wrapping matched characters in HTML font tags of the given
 * color and parsing the result with Html.fromHtml; text is HTML-escaped first. The string overload
 * looks for the substring directly and, failing that, in s with spaces and dashes removed. It maps
 * those positions back to s and delegates to the index-list overload, which can also take
 * T9MatchPinyinUnits' indexInUnits.
 */
package com.obvetro.mythcall.utils.contacts;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.obvetro.mythcall.utils.StringMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewUtil
{
	public static Spanned getTextHighlight(String s, String subString, int color) {
		if (null == s || null == subString)
			return null;
		
		int index = s.indexOf(subString);
		if (index >= 0) {
			// index moves to the end of the match, and the three pieces are before, match and
			// after. For "john smith" and "smith", index goes from 5 to 10.
			index += subString.length();
			return Html.fromHtml(TextUtils.htmlEncode(s.substring(0, index-subString.length())) + "<font color=" + color + " >" + TextUtils.htmlEncode(s.substring(index-subString.length(), index)) + "</font>" + TextUtils.htmlEncode(s.substring(index, s.length())));
		} else {
			List<Integer> noUseString = new ArrayList<Integer>();
			String spaceString = " ";
			String divisionString = "-";
			for (int i = 0; i < s.length(); ++i) {
				String temp = s.substring(i, i+1);
				if (temp.equals(divisionString) || temp.equals(spaceString)) {
					noUseString.add(i);
				}
			}
			
			String ms = StringMatcher.removeSpacesAndDashes(s);
			Map<Integer, Integer> msToS = new HashMap<Integer, Integer>();
			// msToS maps each position in the stripped string to its position in s by skipping
			// spaces and dashes. For "12-34", stripped position 2 maps to 3. This assumes
			// removeSpacesAndDashes drops exactly the ' ' and '-' characters recorded above.
			for (int i = 0, j = 0; i < ms.length(); ++i, ++j) {
				while (noUseString.contains(j)) {
					++j;
				}
				msToS.put(i, j);
			}
			
			// Only the first occurrence is highlighted, and null is returned when neither search
			// finds the substring.
			int msIndex = ms.indexOf(subString);
			if (msIndex >= 0) {
				List<Integer> ftl = new ArrayList<Integer>();
				for (int i = msIndex; i < msIndex + subString.length(); ++i) {
					ftl.add(msToS.get(i));
				}
				
				return getTextHighlight(s, ftl, color);
			}
		}
		
		return null;
	}
	
	public static Spanned getTextHighlight(String s, List<Integer> matchIndex, int color) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		
		if (null == s || null == matchIndex) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		// Each character is tested on its own, so positions outside s are ignored and duplicate
		// positions add nothing.
		for (int i = 0; i < s.length(); ++i) {
			if (matchIndex.contains(i)) {
				sb.append("<font color=" + color + " >" + TextUtils.htmlEncode(s.substring(i, i+1)) + "</font>");
			} else {
				sb.append(TextUtils.htmlEncode(s.substring(i, i+1)));
			}
		}
		
		return Html.fromHtml(sb.toString());
	}
	
}
