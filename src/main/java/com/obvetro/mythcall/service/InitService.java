/*
 * Prepares app data off the main thread and provides a static contacts query. Each start command
 * launches a DataInitThread. The thread copies two ringing sounds into the files directory, fills
 * the country, district and carrier tables, copies two bundled database files once each under
 * preference flags, loads the contacts cache and stops the service. queryContacts reads each
 * contact with its phone, email, organisation and name rows, builds IFSinContact objects keyed by
 * their server keys, and returns results in a SparseArray under KEY_* indices chosen by mode. It
 * stops early with a conflict record when two different contacts share a key not listed in
 * contrastIds.
 */
package com.obvetro.mythcall.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.db.CityDatabase;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 异步数据处理服务 (初始化数据和联系人服务)
 */
public class InitService extends Service {

	/**
	 * Modes for queryContacts. MODE_ID_MAP returns contacts by contact id, MODE_SERVER_MAP returns
	 * them by server key, and MODE_ID_LIST returns the id map plus an ordered list. Any other
	 * value returns no collection.
	 */
	public static final int MODE_ID_MAP = 0;
	public static final int MODE_SERVER_MAP = 1;
	public static final int MODE_ID_LIST = 3;

	/**
	 * Indices into the SparseArray returned by queryContacts. The conflict entries hold flag 0,
	 * the clashing server key and the id of the later contact.
	 */
	public static final int KEY_ID_MAP = 0;
	public static final int KEY_SERVER_MAP = 1;
	public static final int KEY_ID_LIST = 4;
	public static final int KEY_CONFLICT_FLAG = 5;
	public static final int KEY_CONFLICT_KEY = 6;
	public static final int KEY_CONFLICT_ID = 7;
	public static final int KEY_SLOT_8 = 8;
	public static final int KEY_SLOT_9 = 9;
	public static final int KEY_SLOT_10 = 10;
	public static final int KEY_SLOT_11 = 11;
	public static final int KEY_SLOT_12 = 12;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start spawns a new thread. String literals are interned, so every block in the
		// process that synchronizes on the same literal shares run's lock, and two runs never
		// overlap.
		new DataInitThread().start();
		return super.onStartCommand(intent, flags, startId);
	}

	public class DataInitThread extends Thread {
		@Override
		public void run() {
			synchronized ("LOCK_LIBIT_DB") {
				// 初始化数据库
				CallDatabase database = new CallDatabase(InitService.this);
				// copyRawResource skips any target file that already has content, so these copies
				// happen only once unless one fails.
				copyRawResource(R.raw.ringing, getRingingPath());
				copyRawResource(R.raw.ringing_en, getRingingEnPath());
				// open and close bracket the three table initialisations on one CallDatabase
				// instance.
				database.open();
				database.initCountryCodes();
				database.initDistrictCodes();
				database.initCarriers();
				database.close();
				initGuishudiDb();
				initWeatherDb();
				// 加载缓存联系人数据
				ContactsHelper.getInstance().loadContacts(InitService.this);
				// stopSelf() with no start id stops the service even if a later start is still
				// queued. The threads are plain Java threads and finish their work regardless.
				stopSelf();
			}

		}
	}

	/**
	 * Copies the bundled weather database into the databases directory once. The flag is set only
	 * after a complete copy, so a failed copy is retried on the next start. IO errors are also
	 * saved as a crash log.
	 */
	private void initWeatherDb() {
		AppPreferences inst = AppPreferences.getInstance();
		if (inst.getBooleanWithDefault("KEY_BOL_WEATHER_DB_INITED"))
			return;
		File dbFile = getDatabasePath("db_weather.db");
		InputStream is;// 输入流：读取资源文件
		try {
			is = this.getResources().openRawResource(R.raw.db_weather);
			OutputStream os = new FileOutputStream(dbFile.getAbsolutePath());// 输出流：写入文件
			byte[] buffer = new byte[1024];
			int count = 0;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			os.flush();
			os.close();
			is.close();
			AppPreferences.getInstance().setBooleanObject("KEY_BOL_WEATHER_DB_INITED", true);
		} catch (IOException e) {
			e.printStackTrace();
			String crashLog = CrashHandler.buildCrashReport(this, e);
			CrashHandler.saveCrashLog(crashLog, this);
		}
	}

	/**
	 * Copies the raw resource local to CityDatabase's database path once, guarded by its own flag.
	 * Errors are only logged and leave the flag unset, so the copy runs again on the next start.
	 */
	private void initGuishudiDb() {
		AppPreferences preferences = AppPreferences.getInstance();
		if (preferences.getBooleanWithDefault("PREF_INIT_DATA_GUISHUDI_KEY"))
			return;

		try {
			InputStream is = getResources().openRawResource(R.raw.local);
			String path = getDatabasePath(CityDatabase.DATABASE_NAME).getPath();
			OutputStream os = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			os.flush();
			os.close();
			is.close();
			preferences.setBooleanObject("PREF_INIT_DATA_GUISHUDI_KEY", true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file has length 0 and is copied, while any file with content counts as done. On an
	 * IO error the file is deleted, so a partial copy of nonzero length is not mistaken for a
	 * finished one next time.
	 */
	private void copyRawResource(int resId, String path) {
		File file = new File(path);
		if (file.length() > 0)
			return;
		try {
			InputStream is = getResources().openRawResource(resId);
			OutputStream os = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}

	/**
	 * Builds paths in the app's private files directory from the application context, so they work
	 * without an InitService instance.
	 */
	public static synchronized String getRingingEnPath() {
		Context context = MyApplication.getAppContext();
		File contactsFile = context.getFilesDir();
		return contactsFile.getAbsolutePath() + File.separator + "ringing_en.wav";
	}

	public static synchronized String getRingingPath() {
		Context context = MyApplication.getAppContext();
		File contactsFile = context.getFilesDir();
		return contactsFile.getAbsolutePath() + File.separator + "ringing.wav";
	}

	/**
	 * 查询联系人数据
	 *
	 * @param mode
	 *            0=map,1=实体存在serverKey中,3获取联系人list
	 * @param contrastIds
	 *            参与对比的serverKey
	 * @param noMoreThanTen
	 *            是否排除超过10个号码的联系人
	 */
	public static SparseArray<Object> queryContacts(int mode, ArrayList<String> contrastIds, boolean noMoreThanTen,
			String otherName) {
		// Contacts reads are serialized on StringMatcher.CONTACTS_ACTION.
		synchronized (StringMatcher.CONTACTS_ACTION) {
			Context context = MyApplication.getAppContext();
			SparseArray<Object> returnVal = new SparseArray<>();
			HashMap<String, IFSinContact> serverMap = new HashMap<>();
			// idMap and idsList are created only for the modes that return them. serverMap is
			// built in every mode because conflict detection needs it.
			HashMap<String, IFSinContact> idMap = null;
			ArrayList<IFSinContact> idsList = null;
			if (mode == MODE_ID_MAP) {
				idMap = new HashMap<>();
			} else if (mode == MODE_ID_LIST) {
				idMap = new HashMap<>();
				idsList = new ArrayList<>();
			}
			Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
					ContactsContract.Contacts._ID + " asc");
			if ((cursor != null) && cursor.moveToFirst()) {
				do {
					// Per-contact accumulators, reset for each cursor row; missing organisation
					// and name fields stay empty strings.
					ArrayList<HashMap<String, String>> phoneList = new ArrayList<>();
					ArrayList<HashMap<String, String>> emailList = new ArrayList<>();
					String displayName, company, department, title, familyName, middleName, givenName;
					company = "";
					department = "";
					title = "";
					familyName = "";
					middleName = "";
					givenName = "";
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
					IFSinContact ifSinContact = new IFSinContact(contactId, displayName);
					String[] arg = { contactId };
					// One Data query per contact returns all its rows, which are sorted out by
					// MIMETYPE below.
					Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
							ContactsContract.Data.CONTACT_ID + " = ? ", arg, null);
					if ((data != null) && data.moveToFirst()) {
						do {
							String mimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
							if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
								String number = data
										.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								int phoneType = data
										.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
								String customPhoneType = data.getString(
										data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
								// Phone TYPE 0 is the custom type, so its LABEL becomes the key;
								// for example, TYPE 2 gives the key "2".
								String phoneTypeKey = phoneType == 0 ? customPhoneType : String.valueOf(phoneType);
								HashMap<String, String> phone = new HashMap<>();
								phone.put("mt", phoneTypeKey);
								phone.put("mo", number);
								phoneList.add(phone);
							} else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
								String address = data
										.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
								int emailType = data
										.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
								String customEmailType = data.getString(
										data.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
								// Emails use the same type rule as phones, but rows with an empty
								// address are dropped; phones are kept whatever their number.
								String emailTypeKey = (emailType == 0) ? customEmailType : String.valueOf(emailType);
								if (!TextUtils.isEmpty(address)) {
									HashMap<String, String> email = new HashMap<>();
									email.put("et", emailTypeKey);
									email.put("eo", address);
									emailList.add(email);
								}
							} else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
								// If a contact has several organisation or name rows, the last row
								// read wins.
								company = data
										.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
								department = data.getString(
										data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
								title = data
										.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
							} else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
								familyName = data.getString(data
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
								middleName = data.getString(data
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
								givenName = data.getString(data
										.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							}
						} while (data.moveToNext());
					}
					if (data != null)
						data.close();

					// Keeps the contact when noMoreThanTen is false, or when it has at most 10
					// phone rows. For example, 11 numbers with noMoreThanTen true skip it.
					// Contacts rejected by updateInfo are skipped too.
					if (((phoneList.size() <= 10) && noMoreThanTen) || !noMoreThanTen) {
						if (!ifSinContact.updateInfo(phoneList, emailList, company, department, title, familyName,
								middleName, givenName)) {
							continue;
						}
					} else {
						continue;
					}
					List<String> serverKeys = ifSinContact.getServerKeys();
					// 一旦匹配到已有的同一联系人，后续的key不再判为冲突
					boolean matchedExisting = false;
					for (int i = 0; i < serverKeys.size(); i++) {
						String serverKey = serverKeys.get(i);
						IFSinContact exist = serverMap.get(serverKey);
						// A key is a conflict candidate only when another contact already holds it
						// and contrastIds is non-null and lacks it. A null contrastIds therefore
						// never yields a conflict.
						boolean keyNotInContrast = exist != null && contrastIds != null
								&& !contrastIds.contains(serverKey);
						// A key equal to both contacts' names, when both have numbers, is not a
						// conflict and falls through to the else branch.
						if (exist != null && keyNotInContrast && (!ifSinContact.getName().equals(serverKey)
								|| !exist.getName().equals(serverKey) || ifSinContact.noNumber() || exist.noNumber())) {
							// 产生不同联系人重复的key
							if (!exist.compare().equals(ifSinContact.compare())) {
								// The holder's compare() differs, so any contact already grouped
								// under that key with an equal compare() also counts as the same
								// person.
								ArrayList<IFSinContact> sameList = exist.getSameServerKeys();
								for (IFSinContact ifSinContact2 : sameList) {
									if (ifSinContact2.compare().equals(ifSinContact.compare())) {
										matchedExisting = true;
										break;
									}
								}
							} else {
								matchedExisting = true;
							}
							if (!matchedExisting) {
								// The first conflict ends the query: the result holds only the
								// three conflict entries and no collections, and the contacts
								// cursor is closed first.
								returnVal.put(KEY_CONFLICT_FLAG, 0);
								returnVal.put(KEY_CONFLICT_KEY, serverKey);
								returnVal.put(KEY_CONFLICT_ID, contactId);
								if (cursor != null)
									cursor.close();
								return returnVal;
							}
						} else {
							// Without a conflict, the key either joins the holder's same-key list
							// or is claimed by this contact. The first contact to claim a key
							// stays its serverMap value.
							if (exist != null) {
								exist.addIntoSameServerKeys(ifSinContact);
							} else {
								serverMap.put(serverKey, ifSinContact);
							}
						}
					}
					// MODE_ID_MAP leaves out a contact that matched an existing one, while
					// MODE_ID_LIST adds every kept contact to both collections.
					if (mode == MODE_ID_MAP) {
						if (!matchedExisting)
							idMap.put(ifSinContact.getContactId(), ifSinContact);
					} else if (mode == MODE_ID_LIST) {
						idMap.put(ifSinContact.getContactId(), ifSinContact);
						idsList.add(ifSinContact);
					}
				} while (cursor.moveToNext());
			}
			// Only the collections for the chosen mode are stored. A null or empty cursor still
			// returns them, just empty.
			if (mode == MODE_ID_MAP) {
				returnVal.put(KEY_ID_MAP, idMap);
			} else if (mode == 1) {
				returnVal.put(KEY_SERVER_MAP, serverMap);
			} else if (mode == MODE_ID_LIST) {
				returnVal.put(KEY_ID_MAP, idMap);
				returnVal.put(KEY_ID_LIST, idsList);
			}
			if (cursor != null)
				cursor.close();
			return returnVal;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
