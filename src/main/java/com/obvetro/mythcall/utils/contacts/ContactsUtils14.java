/*
 * Reads contact details from the Android contacts provider: one contact's name, its dialable
 * addresses, or a filtered contact cursor. Every query first checks READ_CONTACTS and gives an
 * empty result or null when it is missing. getPhoneNumbers merges phone rows, custom-protocol IM
 * entries named "sip" and, from Gingerbread on, SIP address rows for one contact id. The two
 * search methods return open cursors that the caller must close.
 */
package com.obvetro.mythcall.utils.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.PermissionUtils;

import java.util.ArrayList;

public class ContactsUtils14 extends ContactsWrapper
{
	/**
	 * Literal value of SipAddress.CONTENT_ITEM_TYPE, the MIME type of the rows read in the
	 * Gingerbread branch of getPhoneNumbers.
	 */
	private static final String GINGER_SIP_TYPE = "vnd.android.cursor.item/sip_address";

	/**
	 * Positions in PROJECTION_PHONE for reading cursors from searchContact; they must stay in step
	 * with that array.
	 */
	public static final int CONTACT_ID_INDEX = 1;
	public static final int TYPE_INDEX = 2;
	public static final int NUMBER_INDEX = 3;
	public static final int LABEL_INDEX = 4;
	public static final int NAME_INDEX = 5;

	private static final String[] PROJECTION_PHONE = { Phone._ID, // 0
			Phone.CONTACT_ID, // 1
			Phone.TYPE, // 2
			Phone.NUMBER, // 3
			Phone.LABEL, // 4
			Phone.DISPLAY_NAME, // 5
			"sort_key", // 6
	};

	/**
	 * LOCALIZED is the collation Android registers in SQLite for locale-aware ordering.
	 */
	private static final String SORT_ORDER = "sort_key COLLATE LOCALIZED ASC";

	@Override
	public ContactInfo getContactInfoById(final Context context, String contactId)
	{
		// The name comes from the first phone row of the contact, so a contact without phone rows,
		// or a missing permission, gives an empty ContactInfo.
		ContactInfo contactInfo = new ContactInfo();
		if (PermissionUtils.checkPermissions(
				context,
				new String[] { Manifest.permission.READ_CONTACTS }, 
				new String[]{ApiUtil.getReadContactsTip()})){
			Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, null,
					"contact_id = ?", new String[] { contactId }, null);

			if (phones != null)
			{
				if (phones.moveToFirst())
				{

					String contactName = phones
							.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));

					contactInfo.setName(contactName);
				}
				phones.close();
			}
		}
		return contactInfo;
	}

	@Override
	public ArrayList<PhoneInfo> getPhoneNumbers(final Context context, String contactId)
	{
		ArrayList<PhoneInfo> phoneInfoList = new ArrayList<PhoneInfo>();
		if(!PermissionUtils.checkPermissions(context, new  String[]{Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsTip()})){
			return phoneInfoList;
		}
		Cursor pCur = context.getContentResolver().query(Phone.CONTENT_URI, null,
				"contact_id = ?", new String[] { contactId }, null);
		if (pCur != null)
		{
			while (pCur.moveToNext())
			{

				int phoneIndex = pCur.getColumnIndex(Phone.NUMBER);

				int typeIndex = pCur.getColumnIndex(Phone.TYPE);
				// The phone type is passed on as the raw TYPE column string.
				PhoneInfo phoneInfo = new PhoneInfo(pCur.getString(phoneIndex),
						pCur.getString(typeIndex));

				phoneInfoList.add(phoneInfo);

			}
			pCur.close();
		}

		// 自定义协议为sip的即时通讯地址
		Cursor imCur = context.getContentResolver().query(Data.CONTENT_URI, null,
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { contactId, CommonDataKinds.Im.CONTENT_ITEM_TYPE }, null);
		if (imCur != null)
		{
			while (imCur.moveToNext())
			{

				// Keeps only IM entries whose protocol is custom and whose custom protocol name is
				// "sip", ignoring case; their address is labelled "sip" like real SIP addresses.
				if (imCur.getInt(imCur.getColumnIndex(CommonDataKinds.Im.PROTOCOL)) == CommonDataKinds.Im.PROTOCOL_CUSTOM && "sip" .equalsIgnoreCase(
						imCur.getString(imCur.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL)))
						)
				{
					int phoneIndex = imCur.getColumnIndex(CommonDataKinds.Im.DATA);
					PhoneInfo phoneInfo = new PhoneInfo(imCur.getString(phoneIndex), "sip");

					phoneInfoList.add(phoneInfo);
				}
			}
			imCur.close();
		}

		if (MyApplication.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD))
		{
			Cursor gingerSipCur = context.getContentResolver().query(Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] { contactId, GINGER_SIP_TYPE }, null);
			if (gingerSipCur != null )
			{
				while (gingerSipCur.moveToNext())
				{
					int phoneIndex = gingerSipCur
							.getColumnIndex(CommonDataKinds.SipAddress.SIP_ADDRESS);
					PhoneInfo phoneInfo = new PhoneInfo(gingerSipCur.getString(phoneIndex), "sip");

					phoneInfoList.add(phoneInfo);
				}
				gingerSipCur.close();
			}
		}
		return phoneInfoList;
	}

	@Override
	public Cursor searchContact(final Context context, final CharSequence filter) {

		String constraint = null;
		if (filter != null) {
			constraint = filter.toString();
		}
		Uri searchUri = null;

		// The provider's phone filter URI matches the encoded text against names and numbers, and
		// the result uses the fixed projection above.
		searchUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(constraint));
		if( PermissionUtils.checkPermissions(context, new  String[]{Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsTip()})){
			return context.getContentResolver().query(searchUri, PROJECTION_PHONE, null, null,SORT_ORDER);
		}
		return null;
	}

	/**
	 *  根据中文名字匹配联系人
	 */
	public Cursor searchContactByChineseName(final Activity context, final String filter) {

		String constraint = null;
		if (filter != null)
		{
			constraint = filter;
		}
		if(!PermissionUtils.checkPermissions(context, new  String[]{Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsTip()})){
			return null;
		}
		Uri baseUri = Uri.withAppendedPath(Data.CONTENT_URI, "");
	    
		String[] projection = new String[]{
				"_id",
				"contact_id",
				"data1",
				"display_name",
				"photo_id",
				"lookup",
				"sort_key",
		};

		// Raw Data columns: data1 is the number or IM address, data5 the IM protocol with -1
		// meaning custom, and data6 the custom protocol name. This mirrors the rules in
		// getPhoneNumbers and also accepts "csip".
		String phoneSipDuplicate = "(mimetype='vnd.android.cursor.item/phone_v2' AND data1 IS NOT NULL ) "
				+ " OR (mimetype='vnd.android.cursor.item/im'  AND data5=-1 AND data6='sip')"
				+ " OR (mimetype='vnd.android.cursor.item/im'  AND data5=-1 AND data6='csip')";
		// The filter may match anywhere in the display name, and the result is sorted like
		// searchContact.
		String data = "display_name IS NOT NULL  AND (" + phoneSipDuplicate + ") AND  ( display_name LIKE ? ) ";
		Cursor cursor = context.getContentResolver().query(baseUri, projection, data, new String[]{"%" + constraint +"%"}, SORT_ORDER);
		return cursor;

	}
}
