package com.obvetro.mythcall.utils;

import android.content.Context;
import android.text.TextUtils;

import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Country;
import com.obvetro.mythcall.models.CountryBaseUnit;
import com.obvetro.mythcall.models.CountryUnit;
import com.obvetro.mythcall.models.PinyinBaseUnit;
import com.obvetro.mythcall.models.PinyinUnit;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.contacts.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dialling codes of the countries in CallDatabase's country table, named by the string resources
 * of CallDatabase.COUNTRY_NAME_RES_IDS. When the table lists a country twice, its later row wins
 * (Kyrgyzstan 996, Uzbekistan 998); when a code belongs to several countries, countryNames keeps
 * the later one (1 is the United States).
 */
public class CountryCodes {

	/** Dialling code to the string resource of the country name. */
	public static final Map<Integer, Integer> countryNames = new HashMap<Integer, Integer>();
	private static final CountryCodes INSTANCE = new CountryCodes();

	/** Name resource to dialling code, in table order. */
	private final Map<Integer, String> codes = new LinkedHashMap<Integer, String>();

	private CountryCodes() {
		CallDatabase db = new CallDatabase(MyApplication.getAppContext());
		db.open();
		db.initCountryCodes();
		for (String[] row : db.getCountryCodes()) {
			Integer resId = CallDatabase.COUNTRY_NAME_RES_IDS.get(row[0]);
			if (resId != null && !TextUtils.isEmpty(row[1])) {
				codes.put(resId, row[1]);
			}
		}
		db.close();
		for (Map.Entry<Integer, String> entry : codes.entrySet()) {
			countryNames.put(Integer.valueOf(entry.getValue()), entry.getKey());
		}
	}

	public static CountryCodes getInstance() {
		return INSTANCE;
	}

	/**
	 * Every country with its name in the current language, its pinyin units and sort key, sorted
	 * by sort key.
	 */
	public List<Country> loadCountries(Context context) {
		List<Country> countries = new ArrayList<Country>();
		for (Map.Entry<Integer, String> entry : codes.entrySet()) {
			Country country = new Country(context.getString(entry.getKey()), entry.getValue());
			List<PinyinUnit> pinyinUnits = new ArrayList<PinyinUnit>();
			PinyinUtil.chineseStringToPinyinUnit(country.getName(), pinyinUnits);
			StringBuilder sortKey = new StringBuilder();
			for (PinyinUnit pinyinUnit : pinyinUnits) {
				CountryUnit unit = new CountryUnit();
				unit.setPinyinAndStartPos(pinyinUnit.isPinyin(), pinyinUnit.getStartPosition());
				for (PinyinBaseUnit pinyinBaseUnit : pinyinUnit.getPinyinBaseUnitIndex()) {
					CountryBaseUnit baseUnit = new CountryBaseUnit();
					baseUnit.init(pinyinBaseUnit.getOriginalString(), pinyinBaseUnit.getPinyin());
					unit.getCountryBaseUnits().add(baseUnit);
				}
				country.getCountryUnits().add(unit);
				sortKey.append(pinyinUnit.getPinyinBaseUnitIndex().get(0).getPinyin());
			}
			country.setSortkey(sortKey.toString().toUpperCase(Locale.ENGLISH));
			countries.add(country);
		}
		Collections.sort(countries, Country.mSortkeyComparator);
		return countries;
	}

	/**
	 * Countries whose code contains key (a leading "+" is ignored), else whose name contains it
	 * (ignoring case), else whose pinyin it spells (initials or whole syllables), best match
	 * first. Empty for an empty key.
	 */
	public ArrayList<Country> search(String key) {
		ArrayList<Country> results = new ArrayList<Country>();
		String k = key == null ? "" : key.trim().toLowerCase(Locale.ENGLISH);
		if (k.startsWith("+")) {
			k = k.substring(1);
		}
		if (k.length() == 0) {
			return results;
		}
		for (Country country : loadCountries(MyApplication.getAppContext())) {
			String name = country.getName();
			List<Integer> positions = new ArrayList<Integer>();
			StringBuffer words = new StringBuffer();
			Country.MatchType type;
			int at = country.getCode().indexOf(k);
			if (at >= 0) {
				type = Country.MatchType.Code;
				words.append(k);
			} else if ((at = name.toLowerCase(Locale.ENGLISH).indexOf(k)) >= 0) {
				type = Country.MatchType.Name;
				words.append(name, at, at + k.length());
			} else if (matchPinyin(country.getCountryUnits(), k, positions)) {
				type = Country.MatchType.Pinyin;
				for (int position : positions) {
					words.append(name.charAt(position));
				}
			} else {
				continue;
			}
			if (type != Country.MatchType.Pinyin) {
				for (int i = at; i < at + k.length(); i++) {
					positions.add(i);
				}
			}
			Country result = new Country(name, country.getCode());
			result.setMatchResult(type, words, positions);
			results.add(result);
		}
		Collections.sort(results, Country.mSearchComparator);
		return results;
	}

	private static boolean matchPinyin(List<CountryUnit> units, String key, List<Integer> positions) {
		for (int start = 0; start < units.size(); start++) {
			positions.clear();
			if (matchUnits(units, start, key, positions)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches rest against units[i..] in order. A Han character takes any leading part of one of
	 * its readings; a run of letters takes the rest of the key or all of itself.
	 */
	private static boolean matchUnits(List<CountryUnit> units, int i, String rest, List<Integer> positions) {
		if (rest.length() == 0) {
			return true;
		}
		if (i >= units.size()) {
			return false;
		}
		CountryUnit unit = units.get(i);
		int start = unit.getStartPosition();
		for (CountryBaseUnit baseUnit : unit.getCountryBaseUnits()) {
			String pinyin = baseUnit.getPinyin();
			if (unit.isPinyin()) {
				for (int n = Math.min(pinyin.length(), rest.length()); n > 0; n--) {
					if (rest.startsWith(pinyin.substring(0, n))) {
						positions.add(start);
						if (matchUnits(units, i + 1, rest.substring(n), positions)) {
							return true;
						}
						positions.remove(positions.size() - 1);
					}
				}
			} else if (pinyin.startsWith(rest)) {
				for (int p = start; p < start + rest.length(); p++) {
					positions.add(p);
				}
				return true;
			} else if (rest.startsWith(pinyin)) {
				int size = positions.size();
				for (int p = start; p < start + pinyin.length(); p++) {
					positions.add(p);
				}
				if (matchUnits(units, i + 1, rest.substring(pinyin.length()), positions)) {
					return true;
				}
				positions.subList(size, positions.size()).clear();
			}
		}
		return false;
	}
}
