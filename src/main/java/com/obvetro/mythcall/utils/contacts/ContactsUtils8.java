/*
 * Reads contacts from the Android contacts provider for the dialer. It looks up a contact's
 * display name, collects every phone number and SIP address a contact holds, and runs filtered
 * searches that return provider cursors. getContactInfoById, getPhoneNumbers and searchContact
 * first check the read-contacts permission and app op through PermissionUtils. When that check
 * fails they skip the query and return an empty ContactInfo, an empty list or a null cursor. SIP
 * addresses are found two ways: as rows of the dedicated SIP address MIME type, queried only on
 * SDK 9 and up, and as IM rows with a custom protocol named "sip".
 */
package com.obvetro.mythcall.utils.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.PermissionUtils;

import java.util.ArrayList;

public class ContactsUtils8 extends ContactsWrapper {
	/**
	 * Matches rows that have a display name and are a phone row with a number, a SIP address row,
	 * or a custom-protocol IM row whose protocol name is 'sip'. The trailing GROUP BY on the
	 * contact ID returns a contact with several matching rows only once.
	 */
	final String selection =
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL "
			+ " AND ((" + ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL ) "
				+ " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsUtils8.GINGER_SIP_TYPE + "'"
				+ " OR ("
				+ ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' "
				+ " AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + "=" + ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM
				+ " AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + "='sip'))"
			+ ") GROUP BY ( " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + ")";
	
    /**
     * The LOCALIZED collation orders names by the device locale's rules rather than by raw
     * character codes.
     */
    private static final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
    		+ " COLLATE LOCALIZED ASC";

    /**
     * The *_INDEX constants below depend on this column order: _ID is 0, CONTACT_ID 1, TYPE 2,
     * NUMBER 3, LABEL 4, display name 5 and sort key 6. Adding or reordering a column means
     * updating those indices.
     */
    private static final String[] PROJECTION_PHONE = {
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
    };

    // query time indices for the above array
    public static final int CONTACT_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NUMBER_INDEX = 3;
    public static final int LABEL_INDEX = 4;
    public static final int NAME_INDEX = 5;

    // MIME type of SIP address rows in the Data table
    private static final String GINGER_SIP_TYPE = "vnd.android.cursor.item/sip_address";
    
    private final int GET_ALL = 0;
    private final int GET_SEARCH = 1;

    /**
     * The name comes from the first phone row found for the contact ID. If permission is missing
     * or the contact has no phone rows, the returned object gets no name here.
     */
    public ContactInfo getContactInfoById(Context context, String contactId){
    	ContactInfo contact = new ContactInfo();
    	if(!PermissionUtils.checkPermissionsAndOps(context, new String[]{ Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsAppOp()}))
    		return contact;
		// This queries the Phone table, so a contact with no phone number yields no row and
		// therefore no name.
		Cursor ncursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contactId },
				null);  
	    if (ncursor.moveToFirst()) { 
	        contact.setName(ncursor.getString(ncursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))); 
	    }
	    ncursor.close(); 
    	
    	return contact;
    }
    /**
     * 根据联系人ID 获取联系电话
     */
    public ArrayList<PhoneInfo> getPhoneNumbers(Context context, String contactId) {
    	ArrayList<PhoneInfo> phones = new ArrayList<PhoneInfo>();
    	if(!PermissionUtils.checkPermissionsAndOps(context, new String[]{ Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsAppOp()}))
    		return phones;
    	
    	// A null projection returns all columns, and NUMBER and TYPE are then located by column
    	// name.
    	Cursor pCur = context.getContentResolver().query( 
    			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    			null,  
    			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
    			new String[]{contactId}, 
    			null);
    	while (pCur.moveToNext()) { 
		   // TYPE is read as a string, so PhoneInfo receives the text of the numeric type code,
		   // for example "2" for a mobile number.
		   phones.add(new PhoneInfo(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
    	}
		pCur.close();
		
		// The second pass reads the contact's IM rows and keeps only those with PROTOCOL_CUSTOM
		// and a custom protocol equal to "sip", ignoring case. Each kept row adds its DATA1 value
		// with type "sip".
		pCur = context.getContentResolver().query( 
				ContactsContract.Data.CONTENT_URI,
				null,  
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "+ContactsContract.Data.MIMETYPE+" = ?", 
				new String[]{contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, 
				null);
		while (pCur.moveToNext()) { 
			if(pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL)) == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM && "sip".equalsIgnoreCase(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL)))){
				phones.add(new PhoneInfo(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1)), "sip"));
			}
		}
		pCur.close();
		
		// The third pass runs only on SDK 9 and above. The list therefore holds phone numbers
		// first, then IM-based SIP entries, then SIP address rows.
		if (MyApplication.isSdkAtLeast(9)){
			pCur = context.getContentResolver().query( 
					ContactsContract.Data.CONTENT_URI,
					null,  
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "+ContactsContract.Data.MIMETYPE+" = ?", 
					new String[]{contactId, ContactsUtils8.GINGER_SIP_TYPE}, 
					null);
			while (pCur.moveToNext()) { 
				phones.add(new PhoneInfo(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)), "sip"));
			}
			pCur.close();
		}
    
    	return phones;
    }
	
	/**
	 * Queries the phone filter URI built from the typed text, using PROJECTION_PHONE and
	 * SORT_ORDER. Without permission the result is null.
	 */
	public Cursor searchContact(Context context, CharSequence filter){
        String filterStr = null;
        String digitsFilter = "";
        if (null != filter)
        {
            filterStr = filter.toString();
            // digitsFilter becomes non-empty only when usefulAsDigits accepts the text and keypad
            // conversion changes it. For example, "abc" becomes "222", while "123" leaves
            // digitsFilter as "".
            if (usefulAsDigits(filterStr))
            {
                String digits = PhoneNumberUtils.convertKeypadLettersToDigits(filterStr);
                if (!digits.equals(filterStr))
                {
                    digitsFilter = digits.trim();
                }
            }
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(filterStr));
        Cursor cursor = null;
        if(PermissionUtils.checkPermissionsAndOps(context, new String[]{ Manifest.permission.READ_CONTACTS}, new String[]{ApiUtil.getReadContactsAppOp()}))
        	cursor = context.getContentResolver().query(uri, PROJECTION_PHONE, null, null, SORT_ORDER);
		
        // Row for digit dialing; it is not added to the returned cursor.
        if (digitsFilter.length() > 0) {
            MatrixCursor matrixCursor = new MatrixCursor(PROJECTION_PHONE, 1);
            matrixCursor.newRow().add(-1).add(-1L).add(0)
                    .add(filterStr)
                    .add("\u00a0")
                    .add(filterStr);
        }
        
        return cursor;
    }
	
    /**
     * Finds contacts whose display name contains searchKey anywhere, because of the surrounding %
     * wildcards, among the same phone, SIP and IM-sip row kinds, sorted by SORT_ORDER. The array
     * named whereClause is passed as the projection. No permission check is made before this
     * query.
     */
    public Cursor searchContactByChineseName(Activity activity, String searchKey){
		Uri browserUri = ContactsContract.Data.CONTENT_URI;
		Uri uri = Uri.withAppendedPath(browserUri, "");
		String[] whereClause = {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
		};
		String querySql = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
		// The provider wraps the selection in parentheses, which closes the GROUP BY clause.
		String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL "
				+ " AND  (" +querySql+") AND ((" + ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL ) "
				+ (MyApplication.isSdkAtLeast(9) ? " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsUtils8.GINGER_SIP_TYPE + "'" : "")
				+ " OR ("
				+ ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' "
				+ " AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + "=" + ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM
				+ " AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + "='sip'))"
			+ ") GROUP BY ( " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		Cursor c = activity.getContentResolver().query(uri, whereClause, selection, new String[]{"%" + searchKey + "%"}, SORT_ORDER);
		return c;
    }
}
