/*
 * Keeps an in-memory copy of the device's phone contacts and answers id, name and T9 lookups
 * against it. loadContacts reads every phone row from the contacts provider. It fills the static
 * id/name/number table used by the lookup methods, and builds the ordered contact list that
 * parseT9InputSearchContacts filters into mSearchContacts. Before searching,
 * parseT9InputSearchContacts calls isVersionChanged, which compares the summed raw-contact
 * versions with the value serialized in version.txt, and reloads when they differ or when nothing
 * has been loaded yet. Lookups made before the first load see an empty table.
 */
package com.obvetro.mythcall.utils.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.models.PinyinUnit;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.StringMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsHelper
{
	/**
	 * Also the lock object of loadContacts; string literals are interned, so any code
	 * synchronizing on an equal literal shares this lock.
	 */
	public final static String T9_CONTACTS_LOADED = "t9ContactsLoaded";
	/**
	 * Lock object of parseT9InputSearchContacts, which holds it and then takes T9_CONTACTS_LOADED
	 * when it calls loadContacts.
	 */
	public final static String SEARCH_CONTACTS = "SearchContacts";
	//保存本地联系人数据
	private static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Contacts in display order: names starting with a Chinese character sorted first, the others
	 * merged in by first pinyin letter, and those without pinyin units at the end; each entry is
	 * walked together with the Contacts reached through getNextContacts.
	 */
	private List<Contacts> mBaseContacts = null;
	/**
	 * Result of the last search; the same list object is cleared and refilled on each call, so
	 * readers see it change in place.
	 */
	public List<Contacts> mSearchContacts = null;
	
	/**
	 * Holds the first input that matched nothing, so that longer inputs containing it can skip the
	 * search; it stays null until loadContacts runs.
	 */
	private StringBuffer mFirstNoSearchResultInput = null;
	
	/**
	 * Set false at the start of loadContacts and true once the ordered list is built, while
	 * t9ContactsLoading stays true for the whole load.
	 */
	private boolean t9ContactsLoaded = false;
	private boolean t9ContactsLoading = false;
	
	private static ContactsHelper mInstance;
	
	private ContactsHelper(){
		
	}
	
	/**
	 * 返回实例.
	 */
	public static ContactsHelper getInstance() {

		// Creates the single shared instance on the first call.
		if (mInstance == null) {
			mInstance = new ContactsHelper();
		}
		return mInstance;
	}
	
	/**
	 * Normalizes a number for storage and comparison: after a leading +86 is dropped, it keeps
	 * only digits plus a '+' that comes before the first digit. Example: "+86 138-0013-8000" gives
	 * "13800138000", and "+1 (555) 010" gives "+1555010"; null or empty input gives "".
	 */
	public static String Remove0ToPhoneNumber(String str)
	{
		
		if (TextUtils.isEmpty(str))
			return "";
		
		String tmp = Remove86InChinaPhoneNumber(str);
		String phoneNumber = "";
		boolean highlight = false;
		for (int i = 0; i < tmp.length();) 
		{
			char c = tmp.charAt(i);
			String charText = tmp.substring(i, i + 1);
			if (c >= '0' && c <= '9') 
			{
				// highlight turns true at the first digit or kept '+', after which no further '+'
				// is accepted.
				if (false == highlight)
				{
					highlight = true;
				}				
				
				phoneNumber += c;
			} else 
			{
				// 只保留出现在第一个数字之前的+号
				if( charText.equals("+"))
				{
					if(false == highlight)
					{
						phoneNumber += c;
						highlight = true;
					}					
				}
			}			
			++i;
		}
		
		return phoneNumber;
	}
	
	/**
	 * Removes "+86" only when it is at the very start, so "0086..." or an inner "+86" stays
	 * unchanged; null or empty input gives "".
	 */
	public static String Remove86InChinaPhoneNumber(String str)
	{
		String temp = str;
		if (TextUtils.isEmpty(temp))
			return "";
		
		if (str.startsWith("+86"))
		{
			temp = temp.substring(3);
		}
			
		return temp;
	}
	
	/**
	 * 首字符不是英文字母时在排序字母前加上#
	 */
	private String praseSortKey(String sortKey){
		// Only ASCII letters count. Example: "ZHANG" is returned as is, "1ABC" becomes "#1ABC",
		// and an empty key becomes just "#".
		if(TextUtils.isEmpty(sortKey)){
			return "#";
		}
		
		if((sortKey.charAt(0) >= 'a' && sortKey.charAt(0) <= 'z') 
				|| (sortKey.charAt(0) >= 'A' && sortKey.charAt(0) <= 'Z')){
			return sortKey;
		}
		return "#" + sortKey;
	}

	/**
	 * 从输入流中反序列化出对象，失败时返回null
	 */
	public static Object readObject(InputStream inStream) {
		if(inStream == null) return null;
		
		// The input stream is closed in finally whether reading succeeds or not; a null stream, as
		// from a missing cache file, gives null.
		Object o = null;
		try {
			ObjectInputStream objInputStream = new ObjectInputStream(inStream);
			o = objInputStream.readObject();
			objInputStream.close();
		} catch (IOException e)
		{
			o = null;
		} catch (ClassNotFoundException e) {
			o = null;
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
			}
		}
		return o;
	}
	
	/**
	 * 计算数据库中所有联系人的版本号，如果版本号发生变化，则说明有
	 * 新联系人加入，或者有联系人修改，则需要重新加载联系人
	 */
	public static int saveVersion(Context context) {
		// Without READ_CONTACTS this returns 0, the same as an empty table; nothing is stored
		// here, because isVersionChanged does the saving.
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		int versionTotal = 0;
		String[] permission = { Manifest.permission.READ_CONTACTS };
		String[] permissionTip = { ApiUtil.getReadContactsTip() };
		if (!PermissionUtils.checkPermissions(context, permission, permissionTip))
			return 0;

		Cursor cursor = context.getContentResolver().query(uri, new String[] { "version" }, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				int version = cursor.getInt(0);
				versionTotal += version;
			}
			if(!cursor.isClosed())
			{
				cursor.close();
			}
		}
		return versionTotal;
	}
	
	public static boolean writeObject(OutputStream outStream,Object o){
		
		// Closing the ObjectOutputStream also closes outStream. Returns false for a null stream,
		// as getContactsCacheOutput gives when the file cannot be opened, or on any IOException.
		if(outStream == null) return false;
		
		try {
			ObjectOutputStream objOutputStream = new ObjectOutputStream(outStream);
			objOutputStream.writeObject(o);
			objOutputStream.flush();
			objOutputStream.close();
			return true;
		} catch (IOException e){
			return false;
		}
	}
	
	public int getContactId(String name, String number)
	{
		// The name is cut at its first "(" and the number reduced with
		// StringMatcher.extractPhoneDigits, then compared for exact equality. A row matching both
		// wins, otherwise the first number match is used. Returns -1 for no match or an empty
		// table, and -2 when the reduced number is empty and the table has rows. Example: rows (5,
		// Ann, 123) and (9, Bob, 123) searched with "Bob(work)" and 123 give 9.
		if (name.contains("("))
		{
			name = name.substring(0, name.indexOf("("));
		}
		String phoneNumber = StringMatcher.extractPhoneDigits(number);
		Map<String, Object> map;
		int contactId = -1;
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++)
		{
			map = data.get(i);
			String rowNumber = (String) map.get("number");
			String rowName = (String) map.get("name");
			if (TextUtils.isEmpty(phoneNumber)) 
			{
				return -2;
			}
			if (rowNumber.equals(phoneNumber))
			{
				ids.add(Integer.parseInt((String) map.get("id")));
				if (rowName.equals(name))
				{
					contactId = Integer.parseInt((String) map.get("id"));
					break;
				}
			}
		}
		if (contactId == -1 && ids.size() > 0)
		{
			contactId = ids.get(0);
		}
		return contactId;
	}
	
	public int getContactIdByNumber(String number, Context context)
	{
		// Returns the id of the first table row whose number equals the normalized input. It gives
		// -2 for input without digits when the table has rows, and -1 otherwise or on any
		// exception.
		int contactId = -1;
		String str = number;
		
		try
		{
			//去掉+86
			if(str.contains("+86")){
				str = str.substring(3,str.length());				
			}
			// 把非数字字符替换为空格
			for(int i=0;i<str.length();){
				String newStr = str.substring(i, i+1);
				// String.replace swaps every occurrence of that character, not just this position.
				if( !(newStr.matches("^[0-9]*")))
				{
					str = str.replace(newStr, " ");
				}
				i++;
			}
			
			//去掉空格后读取数据库进行比较
			String num = str.replace(" ", "");
			// Example: "+86 138-0013-8000" reduces to "13800138000" here, and Remove0ToPhoneNumber
			// on the original gives the same value that loadContacts stored.
			if (!TextUtils.isEmpty(num)) {
				// 与缓存中号码的格式保持一致（保留开头的+号）
				num = ContactsHelper.Remove0ToPhoneNumber(number);
			}
			
			Map<String, Object> map;
			
			for (int i = 0; i < data.size(); i++)
			{
				map = data.get(i);
				String rowNumber = (String) map.get("number");
				if(TextUtils.isEmpty(num))
				{
					contactId = -2;
					break;
				}
				if( rowNumber.equals(num) )
				{
					contactId = Integer.parseInt((String) map.get("id")) ;
					break;
				}
 				
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return contactId;
	}
	
	public String getNameByNumber(String number)
	{
		// Returns the name of the first table row whose stored number ends with the extracted
		// digits, or "" when none does or the input has no digits. Example: a stored "0105551234"
		// matches extracted digits "5551234".
		String phoneNumber = StringMatcher.extractPhoneDigits(number);
		if (TextUtils.isEmpty(phoneNumber))
			return "";
		
		Map<String, Object> map;
		String name = "";
		for (int i = 0; i < data.size(); i++)
		{
			map = data.get(i);
			String rowNumber = (String) map.get("number");
			// Because the row must contain the digits, the second endsWith holds only when both
			// are equal.
			if (rowNumber.contains(phoneNumber) 
					&& (rowNumber.endsWith(phoneNumber) || phoneNumber.endsWith(rowNumber)))
			{
				name = (String) map.get("name");
				break;
			}
		}
		
		return name;
	}
	
	public void loadContacts(Context context)
	{
		// Rebuilds the static table, mBaseContacts and the no-result cache from the provider's
		// phone rows in sort_key order. Without READ_CONTACTS the lists end empty but the load
		// still counts as finished.
		synchronized (T9_CONTACTS_LOADED) {
			
			t9ContactsLoaded = false;
			t9ContactsLoading = true;

			if (mFirstNoSearchResultInput == null) {
				mFirstNoSearchResultInput = new StringBuffer();
			} else {
				mFirstNoSearchResultInput.delete(0, mFirstNoSearchResultInput.length());
			}

			if (mBaseContacts == null) {
				mBaseContacts = new ArrayList<Contacts>();
			} else {
				mBaseContacts.clear();
			}
			// All caches are emptied first, so rows from a previous load never mix with this one.
			data.clear();
			
			List<Contacts> allInfo = new ArrayList<Contacts>();
			// Contacts keyed by contact id and split by whether the name starts with a Chinese
			// character; the key decides whether a row starts a new contact or adds a number.
			Map<String, Contacts> chineseContacts = new HashMap<String, Contacts>();
			List<Contacts> allInfoTemp = new ArrayList<Contacts>();
			Map<String, Contacts> contactsTemp = new HashMap<String, Contacts>();
			
			Cursor cursor = null;
			System.currentTimeMillis();
			String contadsId;
			String phoneNumber = "";
			String user_name = "";
			Contacts tempContacts;
			if(PermissionUtils.checkPermissions(context, new String[]{Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsTip()})){
				try{	
					String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
					cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "sort_key");
					int contactIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
					int nameIndex_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
					int phontIndex_index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					while (cursor.moveToNext())
					{
						contadsId = cursor.getString(contactIndex);
						phoneNumber = cursor.getString(phontIndex_index); // 获取联系人电话
						// 去除电话号码中的无关字符.
						phoneNumber = ContactsHelper.Remove0ToPhoneNumber(phoneNumber);
						user_name = cursor.getString(nameIndex_index); // 获取联系人姓名
						// A nameless contact is shown under its number; rows with no number left
						// after normalization are skipped and never reach the table.
						if (TextUtils.isEmpty(user_name) && !TextUtils.isEmpty(phoneNumber)) {
							user_name = phoneNumber;
						}
						if (TextUtils.isEmpty(phoneNumber))
							continue;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", contadsId);
						map.put("name", user_name);
						map.put("number", phoneNumber);
						data.add(map);
						
						boolean contactsExists =  chineseContacts.containsKey(contadsId);
						boolean contactsTempExists = contactsTemp.containsKey(contadsId);
						// A later row for a known id only attaches its number to the existing
						// Contacts, while the table still gets one entry per row.
						if (true == contactsExists)
						{
							tempContacts = chineseContacts.get(contadsId);							
							Contacts.addMultipleContact(tempContacts, phoneNumber);							
						}
						else if(true == contactsTempExists)
						{
							tempContacts = contactsTemp.get(contadsId);
							Contacts.addMultipleContact(tempContacts, phoneNumber);
						}
						else
						{
							Contacts contacts = new Contacts(contadsId, user_name, phoneNumber);
							// Pinyin units are computed once per contact, and its sort key is
							// upper-cased and given a '#' prefix unless it begins with a letter.
							PinyinUtil.chineseStringToPinyinUnit(contacts.getName(), contacts.getNamePinyinUnits());
							// 设置每个联系人的排序字母
							String sortKey = PinyinUtil.getSortKey(contacts.getNamePinyinUnits());
							if (TextUtils.isEmpty(sortKey))
							{
								sortKey = "";								
							}
							else
							{
								sortKey = sortKey.toUpperCase(Locale.ENGLISH);
							}
							
							String sortLetter = praseSortKey(sortKey);
							contacts.setSortKey(sortLetter);
							// user_name is non-empty here, since an empty name was replaced by the
							// non-empty number.
							if (true == PinyinUtil.isChinese(contacts.getName().charAt(0)))
							{
								chineseContacts.put(contadsId, contacts);
							}
							else
							{
								contactsTemp.put(contadsId, contacts);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A failure part-way leaves the contacts read so far in place, and the merge
					// below still runs on them.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw, true);
					e.printStackTrace(pw);
					String sExceptionRet = sw.toString();
					System.out.println("ContactHelper--loadContacts--e.printStackTrace:" + sExceptionRet);	
				}
				finally
				{
					if(cursor!=null)
					{
						cursor.close();
					}
				}
			}
			
			//contactsTemp中的联系人名字不是以汉字开头
			allInfo.addAll(chineseContacts.values());
			// The sorted Chinese-named contacts form the starting list; the others are merged into
			// it one by one below.
			Collections.sort(allInfo, Contacts.mAscComparator);
			allInfoTemp.addAll(contactsTemp.values());
			Collections.sort(allInfoTemp, Contacts.mAscComparator);
			mBaseContacts.addAll(allInfo);

			Contacts contacts;
			List<PinyinUnit> pinyins;
			boolean insertFlag = false;

			for (int m = 0; m < allInfoTemp.size(); m++) {
				contacts = allInfoTemp.get(m);
				pinyins = contacts.getNamePinyinUnits();
				if (pinyins.size() == 0) {
					// 没有拼音的联系人放在最后
					mBaseContacts.add(mBaseContacts.size(), contacts);
					continue;
				}

				insertFlag = false; // 大于或小于的标志，默认插入大于的
				String curKey = PinyinUtil.getFirstLetter(pinyins);

				// 找到合适的插入位置
				int k;
				// Finds the first listed contact whose first pinyin letter is greater than this
				// one's, skipping entries without pinyin. Equal letters don't stop the scan, so
				// sorted input keeps its order. Example: first letters B, L, Z and a new M put it
				// at index 2, before Z.
				for (k = 0; k < mBaseContacts.size(); k++) {
					List<PinyinUnit> tmpPinyins = mBaseContacts.get(k).getNamePinyinUnits();
					if (tmpPinyins.size() == 0) {
						continue;
					}
					
					String mKey = PinyinUtil.getFirstLetter(tmpPinyins);

					if (mKey.length() > 0 && curKey.length() > 0) {
						
						if(mKey.charAt(0) > curKey.charAt(0)){
							insertFlag = true;
							break;
						} else
						{
							insertFlag = false;
						}
					}
				}

				// No greater letter was found, so k equals the size and the contact is appended.
				if (k >= mBaseContacts.size()) {
					insertFlag = true;
				}
				if (true == insertFlag) {
					mBaseContacts.add(k, contacts);
				}
			}

			t9ContactsLoaded = true;
			
			// When both screens exist and the home launch intent carries data, it is handed to the
			// dialer now that contacts are ready, and its data is then cleared so it is handled
			// only once.
			Activity activity = HomeActivity.getInstance();
			ActivityDialer activityDialer = ActivityDialer.getInstance();
			if (activity != null && activityDialer != null)
			{
				Intent intent = activity.getIntent();
				if (intent != null && intent.getData() != null)
				{
					activityDialer.handleDialIntent(intent);
					intent.setData(null);
				}
			}
			t9ContactsLoading = false;
		}
	}
	
	/** 
	 * 检查联系人数据库字段版本号是否有发生更新
	 */
	public static synchronized boolean isVersionChanged(Context context) {
		// A missing or unreadable version.txt counts as 0. The stored total is replaced whenever
		// it differs, so a second call without new edits returns false. Example: stored 120 and
		// current 123 writes 123 and returns true.
		boolean changed = true;
		File version = new File(context.getFilesDir(), "version.txt");
		int localVersion = 0;
		if (version.exists()) {
			Object obj = ContactsHelper.readObject(ContactsHelper.getContactsCacheInputStream(context, "version.txt"));
			if (obj != null)
			{
				localVersion = (Integer) obj;
			}
		}
		int currentVersion = ContactsHelper.saveVersion(context);		// 重新获取一次数据库中的联系人版本号
		if (currentVersion != localVersion) {
			
			ContactsHelper.writeObject(ContactsHelper.getContactsCacheOutput(context, "version.txt"), currentVersion);
		} else {
			changed = false;
		}
		return changed;
	}

	public boolean isT9ContactsLoaded() {
		return t9ContactsLoaded;
	}
	
	public boolean isT9ContactsLoading() {
		return t9ContactsLoading;
	}
	
	// 按T9输入搜索联系人
	public void parseT9InputSearchContacts(String input, Context context) {
		// Null input lists every contact with match data cleared. Otherwise name matches from
		// T9MatchPinyinUnits come first and phone-number substring matches after, each group
		// sorted by Contacts.mSearchComparator.
		synchronized (SEARCH_CONTACTS) {
			try {
				// mFirstNoSearchResultInput is null only before the first load, so a search made
				// before any load triggers one.
				if (isVersionChanged(context) || mFirstNoSearchResultInput == null) {
					loadContacts(context);
				}
				if (mSearchContacts == null) {
					mSearchContacts = new ArrayList<Contacts>();
				} else {
					mSearchContacts.clear();
				}
				List<Contacts> mNameSearchContacts = new ArrayList<Contacts>();
				List<Contacts> mNumberSearchContacts = new ArrayList<Contacts>();
				if (input == null) {
					Contacts contacts;
					for (int i = 0; i < mBaseContacts.size(); ++i) {
						contacts = mBaseContacts.get(i);
						// Each Contacts in the getNextContacts chain is reset, and is listed if it
						// is the first of a multiple-number group or is not hidden.
						while (null != contacts) {
							// 清除上次的匹配信息
							contacts.setSearchByType(Contacts.SearchByType.SearchByNull);
							contacts.clearMatchKeywords();
							contacts.setMatchStartIndex(-1);
							contacts.setMatchLength(0);
							if ((boolean) contacts.isFirstMultipleContacts() == true) {
								mSearchContacts.add(contacts);
							} else if (false == contacts.isHideMultipleContacts()){
								mSearchContacts.add(contacts);
							}
							
							contacts = contacts.getNextContacts();
						}

					}
					mFirstNoSearchResultInput.delete(0, mFirstNoSearchResultInput.length());
					return;
				}
				// Input that contains an earlier input which matched nothing is taken to match
				// nothing, leaving mSearchContacts empty. Example: if "53" found nothing, "537"
				// returns at once, while "63" clears the cache and searches.
				if (mFirstNoSearchResultInput.length() > 0) {
					if (input.contains(mFirstNoSearchResultInput.toString())) {
						return;
					} else {
						mFirstNoSearchResultInput.delete(0, mFirstNoSearchResultInput.length());
					}
				}

				int mContactsMatchSize = mBaseContacts.size();
				for (int j = 0; j < mContactsMatchSize; ++j) {
					// 拼音匹配的联系人和rawData中的name进行匹配
					List<PinyinUnit> namePinyinUnits = mBaseContacts.get(j).getNamePinyinUnits();
					StringBuffer mBuffer = new StringBuffer();
					String name = mBaseContacts.get(j).getName();
					List<Integer> mMatchIndex = new ArrayList<Integer>();
					// A name match marks the whole chain with the same match positions; otherwise
					// each chained number gets its own plain substring test.
					if (true == T9MatchPinyinUnits.matchPinyinUnits(namePinyinUnits, name, input, mBuffer, mMatchIndex)) {

						Contacts tmpMultiContacts = mBaseContacts.get(j);

						while (null != tmpMultiContacts) {
							tmpMultiContacts.setSearchByType(Contacts.SearchByType.SearchByName);
							tmpMultiContacts.setMatchPositions(mMatchIndex);
							tmpMultiContacts.setMatchLength(mMatchIndex.size());
							mNameSearchContacts.add(tmpMultiContacts);
							
							tmpMultiContacts = tmpMultiContacts.getNextContacts();
						}

						mBuffer.delete(0, mBuffer.length());
					} else {
						Contacts tmpMultiContacts = mBaseContacts.get(j);
						while (null != tmpMultiContacts) {
							if (tmpMultiContacts.getPhoneNumber().contains(input)) {
								tmpMultiContacts.setSearchByType(Contacts.SearchByType.SearchByPhoneNumber);
								tmpMultiContacts.setMatchKeywords(input);
								tmpMultiContacts.setMatchStartIndex(tmpMultiContacts.getPhoneNumber().indexOf(input));
								tmpMultiContacts.setMatchLength(input.length());
								mNumberSearchContacts.add(tmpMultiContacts);
							}
							
							tmpMultiContacts = tmpMultiContacts.getNextContacts();
						}

					}
				}
				if (mNameSearchContacts.size() > 0) {
					Collections.sort(mNameSearchContacts, Contacts.mSearchComparator);
				}
				if (mNumberSearchContacts.size() > 0) {
					Collections.sort(mNumberSearchContacts, Contacts.mSearchComparator);
				}
				// 首先显示姓名匹配的联系人，后面显示的是电话匹配的号码
				mSearchContacts.addAll(mNameSearchContacts);
				mSearchContacts.addAll(mNumberSearchContacts);
				// Only the first failing input is kept, and only when none is stored yet.
				if (mSearchContacts.size() <= 0 && mFirstNoSearchResultInput.length() <= 0) {
					mFirstNoSearchResultInput.append(input);
				}
			} catch (Exception e) {
				// The exception is logged and saved as a crash report, and mSearchContacts keeps
				// whatever was added before the failure.
				e.printStackTrace();
				CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(context, e), context);
			}
		}
	}
	
	public static boolean contactIdValid(String contactId)
	{
		boolean isValid = true;
		// "-1" and "-2" are the no-match and empty-number results of the id lookups, in string
		// form; contactId must not be null.
		if (contactId.equals("-1"))   isValid = false;
		if (contactId.equals("-2")) isValid = false;

		return isValid;
	}

	public static InputStream getContactsCacheInputStream(Context context,String fileName){
		InputStream inputStream = null;
		
		// Opens a file in the app's private files directory and returns null when it does not
		// exist, which readObject turns into a null result.
		try {
			inputStream = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
		}
		
		return inputStream; 
	}
	
	public static OutputStream getContactsCacheOutput(Context context,String fileName){
		OutputStream outputStream = null;
		try {
			// Opens the private file, replacing its content, or returns null so that writeObject
			// reports false.
			outputStream = context.openFileOutput(fileName,Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
		} 
		
		return outputStream;
	}
}
