/*
 * Wraps the Android contacts provider: it lists contacts that have phone numbers, finds a display
 * name for a number, searches by keyword, inserts contacts and numbers, and opens the
 * insert-contact and SMS screens. getInstance creates one subclass chosen by SDK level, and that
 * subclass supplies the per-contact queries and the keyword search cursor that getContactsList
 * reads by column position. Each read first checks READ_CONTACTS together with its app op. When
 * that check fails, the caller gets an empty list, the number it passed in, or a null cursor, and
 * no exception is thrown.
 */
package com.obvetro.mythcall.utils.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ContactInPhoneBook;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抽象联系人帮助类基类
 * 
 */
public abstract class ContactsWrapper {
	// 联系人的名字
	public static final String NAME = "name";
	// 联系人的电话号码
	public static final String NUMBER = "number";
	// 联系人的ID
	public static final String CONTACT_ID = "id";
	// 用来排序的索引
	public static final String SORT_KEY = "sort_key";
	// 查询字段
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME,
			Phone.NUMBER, ContactsContract.Contacts.Photo.PHOTO_ID, Phone.CONTACT_ID };
	// 联系人名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	// 联系人的电话号码
	private static final int PHONES_NUMBER_INDEX = 1;
	// 联系人的头像ID
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	// 联系人的ID
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	// sql排序
	private static final String SORT_ORDER = SORT_KEY
			+ " COLLATE LOCALIZED ASC";

	/**
	 * Set once by getInstance and then kept in this static field, so every caller shares the same
	 * subclass instance.
	 */
	private static ContactsWrapper instance;

	/**
	 * 获取帮助类实例
	 * 
	 * @return ContactsWrapper
	 */
	public static ContactsWrapper getInstance() {
		if (instance == null) {
			// SDK 14 and above gets ContactsUtils14 and older devices get ContactsUtils8; the
			// choice is made only on the first call.
			if (MyApplication.isSdkAtLeast(14)) {
				instance = new ContactsUtils14();
			} else {
				instance = new ContactsUtils8();
			}
		}
		return instance;
	}

	/**
	 * 添加联系人
	 * 
	 * @param phoneNumber
	 */
	public void addContact(Context context, String phoneNumber) {
		// Nothing is written here: the system insert screen opens with the number filled in and
		// the user saves it there; an ActivityNotFoundException from startActivity reaches the
		// caller.
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		intent.putExtra(Insert.PHONE, phoneNumber);
		context.startActivity(intent);
	}

	/**
	 * 向联系人添加电话
	 * 
	 * @param contract_id
	 * @param numbers
	 *            手机号码
	 */
	public void addTo(String contract_id, List<String> numbers) {
		// contract_id is stored as Data.RAW_CONTACT_ID, so it must be a raw contact id; every
		// number becomes its own Data row, with TYPE written as the string "0".
		Context context = MyApplication.getAppContext();
		ContentValues values = new ContentValues();

		if (numbers != null && numbers.size() > 0) {
			for (int i = 0; i < numbers.size(); i++) {
				String number = numbers.get(i);
				// Clearing before each row stops columns from the previous iteration leaking into
				// the next insert.
				values.clear();
				// 内容类型
				values.put(Data.RAW_CONTACT_ID, contract_id);
				values.put(Data.MIMETYPE,
						Phone.CONTENT_ITEM_TYPE);
				// 电话号码
				values.put(Phone.NUMBER, number);
				// 电话类型
				values.put(Phone.TYPE, "0");
				// 向联系人电话号码URI添加电话号码
				context.getContentResolver().insert(
						Data.CONTENT_URI, values);
			}
		}

	}

	/**
	 * 获取联系人列表
	 * 
	 * @param context
	 * @return List<ContactInPhoneBook>
	 */
	public List<ContactInPhoneBook> getAllContactsList(Context context) {
		List<ContactInPhoneBook> result = new ArrayList<ContactInPhoneBook>();
		try {
			// The empty branch means a missing permission or app op leaves the result list empty.
			if (!PermissionUtils.checkPermissionsAndOps(context,
					new String[] { Manifest.permission.READ_CONTACTS },
					new String[] { ApiUtil.getReadContactsAppOp() })) {

			} else {
				ContentResolver resolver = context.getContentResolver();
				String[] projection = new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						SORT_KEY
				};
				// Only aggregate contacts with at least one phone number are returned, ordered by
				// sort_key with localized collation.
				String select = ContactsContract.Contacts.HAS_PHONE_NUMBER
						+ " = '1'";

				Cursor cursor = resolver.query(
						ContactsContract.Contacts.CONTENT_URI, projection,
						select, null, SORT_ORDER);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ContactInPhoneBook contact = new ContactInPhoneBook();
						String contactId = cursor.getString(0);
						String name = cursor.getString(1);
						if (TextUtils.isEmpty(name)) {
							name = "";
						}
						String sortKey = cursor.getString(2);
						// 获得拼音首字母
						if (StringMatcher.toPinyinFirst(sortKey.charAt(0)) != null) {
							sortKey = StringMatcher.toPinyinWithSeparator(name,
									" ");
						}
						String firstLetter;
						if (!TextUtils.isEmpty(sortKey)) {
							// One trimmed char is tested against ^[A-Za-z]*, so only an ASCII
							// letter passes and is upper-cased; a key "zhang san" gives "Z", "123"
							// gives "#", and an empty key also gives "#".
							firstLetter = sortKey.trim().charAt(0) + "";
							Pattern firstLetterPattern = Pattern
									.compile("^[A-Za-z]*");
							Matcher firstLetterMatcher = firstLetterPattern
									.matcher(firstLetter);
							if (firstLetterMatcher.matches()) {
								firstLetter = firstLetter.toString()
										.toUpperCase(Locale.ENGLISH);
							} else {
								firstLetter = "#";
							}
						} else {
							firstLetter = "#";
						}
						// Here the arguments run name, contact id, sort key, empty number, first
						// letter.
						contact.init(name, contactId, sortKey, "", firstLetter);
						result.add(contact);
					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the contacts added before it are still returned.
			AppLogger.error("other",
					"201912131049", e);
		}
		return result;
	}

	/**
	 * 根据传入的号码搜索联系人姓名(未找到时返回号码)
	 * 
	 * @param context
	 * @param number
	 *            电话号码
	 * @return String
	 */
	public String getContactNameByNumber(Context context, String number) {

		// 得到ContentResolver对象
		ContentResolver cr = context.getContentResolver();
		// name stays empty until a row matches, and an empty name makes the method return the
		// number instead.
		String name = "";
		if (PermissionUtils.checkPermissionsAndOps(context,
				new String[] { Manifest.permission.READ_CONTACTS },
				new String[] { ApiUtil.getReadContactsAppOp() })) {

			// 取得电话本中开始一项的光标
			Cursor cursor = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					PHONES_PROJECTION, null, null, null);
			// All phone rows in the provider are scanned with no selection; both sides are reduced
			// to digits, and because the loop doesn't stop, the last matching row's name wins.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// 取得电话号码(可能存在多个号码)
					String phoneNumber = cursor
							.getString(PHONES_NUMBER_INDEX);
					phoneNumber = StringMatcher.extractPhoneDigits(phoneNumber);
					// number is overwritten with its digits-only form, so a miss with at least one
					// row returns the normalized number, not the caller's raw text.
					number = StringMatcher.extractPhoneDigits(number);
					if (!TextUtils.isEmpty(phoneNumber)
							&& phoneNumber.equals(number)) {
						name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
					}
				}
				cursor.close();
			}

		}

		if (!TextUtils.isEmpty(name)) {
			return name;
		} else {
			return number;
		}
	}

	/**
	 * 获取联系人实体
	 * 
	 * @param id
	 * @param context
	 * @return ContactInfo
	 */
	public abstract ContactInfo getContactInfoById(Context context, String id);

	/**
	 * 获取联系人列表
	 * 
	 * @param keyword
	 * @return List<ContactInPhoneBook>
	 */
	public List<ContactInPhoneBook> getContactsList(Activity activity,
			String keyword) {
		// A null or empty keyword falls back to the full list, which does its own permission
		// check.
		if (TextUtils.isEmpty(keyword)) {
			return getAllContactsList(activity);
		}

		List<ContactInPhoneBook> result = new ArrayList<ContactInPhoneBook>();
		if (!PermissionUtils.checkPermissionsAndOps(activity,
				new String[] { Manifest.permission.READ_CONTACTS },
				new String[] { ApiUtil.getReadContactsAppOp() })) {

		} else {
			// Columns 1, 3, 5 and 6 are read by position, so they depend on the projection the
			// subclass's searchContact uses.
			Cursor cursor = searchContact(activity, keyword);

			if (!isCursorNull(cursor)) {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ContactInPhoneBook contact = new ContactInPhoneBook();
						String name = cursor.getString(1);
						String id = cursor.getString(5);
						String number = cursor.getString(3).trim();
						String sortKey = cursor.getString(6);
						// This branch passes id before name, along with the digits-only number and
						// no first letter.
						contact.init(id, name, sortKey,
								StringMatcher.extractPhoneDigits(number), "");
						result.add(contact);
					} while (cursor.moveToNext());
				}

				if (cursor != null) {
					cursor.close();
				}
			} else {
				// The empty cursor is closed before falling back to a LIKE match on display name
				// over Data rows.
				cursor.close();
				// 尝试使用中文名进行匹配
				Cursor cursor_chinese = searchContactByChineseName(activity,
						keyword);
				if (cursor_chinese != null) {

					if (cursor_chinese != null && cursor_chinese.moveToFirst()) {
						do {
							ContactInPhoneBook contact = new ContactInPhoneBook();
							// Positions 3, 1 and 6 are display name, contact id and sort key in
							// SEARCH_PROJECTION; each matching Data row gives one entry, so a
							// contact with two numbers appears twice.
							String name = cursor_chinese.getString(3);
							String id = cursor_chinese.getString(1);
							String number = cursor_chinese
									.getString(cursor_chinese
											.getColumnIndex(ContactsContract.Contacts.Data.DATA1));
							// The country part is removed first and the result is then reduced to
							// digits.
							number = StringMatcher.phoneDigitsNoCountry(number);
							String sortKey = cursor_chinese.getString(6);
							contact.init(name, id, sortKey,
									StringMatcher.extractPhoneDigits(number), "");
							result.add(contact);
						} while (cursor_chinese.moveToNext());
					}
					if (cursor_chinese != null) {

						cursor_chinese.close();
					}
				}

			}
		}
		return result;

	}

	/**
	 * 获取指定联系人的所有号码
	 * 
	 * @param contactId
	 * @return ArrayList<PhoneInfo>
	 */
	public abstract ArrayList<PhoneInfo> getPhoneNumbers(Context context,
			String contactId);

	/**
	 * 新建联系人
	 * 
	 * @param family_name
	 * @param middle_name
	 * @param given_name
	 * @param numbers
	 *            手机号
	 */
	public void insert(String family_name, String middle_name,
			String given_name, List<String> numbers) {
		// Aggregation is disabled so the provider does not merge the new raw contact into an
		// existing one; the id parsed from the returned URI links the name row and every phone
		// row.
		Context context = MyApplication.getAppContext();
		ContentValues values = new ContentValues();
		values.put(RawContacts.AGGREGATION_MODE,
				RawContacts.AGGREGATION_MODE_DISABLED);
		Uri rawContactUri = context.getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);

		// Cleared so the aggregation column from the raw-contact insert does not go into the Data
		// row.
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		// 内容类型
		values.put(Data.MIMETYPE,
				StructuredName.CONTENT_ITEM_TYPE);
		// 联系人名字
		values.put(StructuredName.FAMILY_NAME, family_name);
		values.put(StructuredName.MIDDLE_NAME, middle_name);
		values.put(StructuredName.GIVEN_NAME, given_name);
		// 向联系人URI添加联系人名字
		context.getContentResolver().insert(
				Data.CONTENT_URI, values);

		if (numbers != null && numbers.size() > 0) {
			for (int i = 0; i < numbers.size(); i++) {
				String number = numbers.get(i);
				values.clear();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				// 内容类型
				values.put(Data.MIMETYPE,
						Phone.CONTENT_ITEM_TYPE);
				// 电话号码
				values.put(Phone.NUMBER, number);
				// 电话类型
				values.put(Phone.TYPE, "0");
				// 向联系人电话号码URI添加电话号码
				context.getContentResolver().insert(
						Data.CONTENT_URI, values);
			}
		}
	}

	/**
	 * 是否为空
	 * 
	 * @param cursor
	 * @return boolean
	 */
	public boolean isCursorNull(Cursor cursor) {
		// Moves the cursor to its first row as a side effect and returns true only when there are
		// no rows.
		return !cursor.moveToFirst();
	}

	/**
	 * 联系人号码+类型
	 * 
	 */
	public class PhoneInfo {
		private String number;
		/**
		 * Held as a string; getType parses it with Integer.parseInt, so a non-numeric value throws
		 * NumberFormatException.
		 */
		private String type;

		public String getNumber() {
			return number;
		}

		public String getType() {
			int t = Integer.parseInt(type);
			return switchType(t);
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public void setType(String type) {
			this.type = type;
		}

		public PhoneInfo(String number, String type) {
			this.number = number;
			this.type = type;
		}

		/**
		 * 获取号码类型名称
		 * 
		 * @return String
		 */
		private String switchType(int type) {
			Context context = MyApplication.getAppContext();
			// The label comes from the platform's type label resource, loaded through the
			// application context.
			return context.getString(Phone.getTypeLabelResource(type));
		}
	}

	/**
	 * 联系人实体
	 * 
	 */
	public class ContactInfo {
		/**
		 * Fields start as empty strings or null until the subclass fills them.
		 */
		private String contactId = "";
		private String name = "";
		private Bitmap contactPhoto = null;
		private PhoneInfo numberInfo = null;

		public String getContactId() {
			return contactId;
		}

		public Bitmap getContactPhoto() {
			return contactPhoto;
		}

		public String getName() {
			return name;
		}

		public PhoneInfo getNumberInfo() {
			return numberInfo;
		}

		public void setContactId(String contactId) {
			this.contactId = contactId;
		}

		public void setContactPhoto(Bitmap contactPhoto) {
			this.contactPhoto = contactPhoto;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNumberInfo(PhoneInfo numberInfo) {
			this.numberInfo = numberInfo;
		}
	}

	/**
	 * 查询联系人
	 * 
	 * @param context
	 * @param keyword
	 * @return Cursor
	 */
	public abstract Cursor searchContact(Context context, CharSequence keyword);

	/**
	 * 按中文名查询联系人
	 * 
	 * @param context
	 * @param keyword
	 * @return Cursor
	 */
	public Cursor searchContactByChineseName(Context context, String keyword) {
		// Returns null without permission, so callers must handle a null cursor.
		if (!PermissionUtils.checkPermissionsAndOps(context,
				new String[] { Manifest.permission.READ_CONTACTS },
				new String[] { ApiUtil.getReadContactsAppOp() })) {
			return null;
		} else {
			Uri uri_data = Uri.withAppendedPath(
					ContactsContract.Data.CONTENT_URI, "");
			// The keyword is bound between % signs, making this a substring match; any % or _ in
			// the keyword also act as LIKE wildcards.
			String where = "display_name" + " LIKE ?";
			// 实现搜索
			String[] SEARCH_PROJECTION = new String[] {
					ContactsContract.Data._ID,
					ContactsContract.Data.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DATA1,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.Photo.PHOTO_ID,
					ContactsContract.Data.LOOKUP_KEY, SORT_KEY };
			// A row qualifies if it is a phone row with non-null DATA1, or an Im row with DATA5 =
			// -1 and DATA6 equal to 'sip' or 'csip'.
			String phoneNotNull = "(mimetype=" + "'"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+ "'" + " AND "
					+ ContactsContract.Data.DATA1 + " IS NOT NULL " + ") ";

			String SearcNumberIns = phoneNotNull
					+ " OR (mimetype=" + "'"
					+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
					+ "'" + "  AND "
					+ ContactsContract.CommonDataKinds.Im.DATA5 + "=-1"
					+ " AND " + ContactsContract.CommonDataKinds.Im.DATA6
					+ "=" + "'sip'" + ")";

			SearcNumberIns += " OR (mimetype=" + "'"
					+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
					+ "'" + "  AND "
					+ ContactsContract.CommonDataKinds.Im.DATA5 + "=-1"
					+ " AND " + ContactsContract.CommonDataKinds.Im.DATA6
					+ "=" + "'csip'" + ")";
			// The filter needs a non-null display name, one of the qualifying row kinds, and a
			// name that matches the keyword.
			String sajInstruction = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL  AND "
					+ "(" + SearcNumberIns + ")" + " AND " + " ( " + where
					+ " ) ";
			// 查询
			Cursor cursor = context.getContentResolver().query(
					uri_data, SEARCH_PROJECTION,
					sajInstruction, new String[] { "%" + keyword + "%" }, SORT_ORDER);
			// The caller owns this cursor and must close it.
			return cursor;
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param context
	 * @param number
	 * @param message
	 */
	public void startSmsActivity(Context context, String number,
			String message) {
		try {
			// Spaces and dashes are removed before building the smsto: URI, and the message goes
			// into the sms_body extra.
			number = StringMatcher.removeSpacesAndDashes(number);
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("smsto", number, null));
			intent.putExtra("sms_body", message);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles SENDTO, a toast tells the user instead of the call failing.
			e.printStackTrace();
			WarningDialog.showToastFromApp(context.getString(R.string.dialer_not_support_send_sms));
		}

	}

	/**
	 * 号码是否可用
	 * 
	 * @param source
	 * @return boolean
	 */
	protected boolean usefulAsDigits(CharSequence source) {
		// Returns true only if every char is a digit, space, - ( ) . + # * or an ASCII letter; "+1
		// (555) 010" passes, "5_5" fails, and an empty sequence returns true.
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char c = source.charAt(i);
			if (!((c >= '0' && c <= '9') || c == ' ' || c == '-' || c == '('
					|| c == ')' || c == '.' || c == '+' || c == '#' || c == '*'
					|| (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Protected, so only subclasses and this package can create instances.
	 */
	protected ContactsWrapper() {
	}
}
