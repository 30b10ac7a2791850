/*
 * Builds and stores a single SIP account profile for the csipsimple stack, together with fixed
 * feature switches. saveAccount finds the first account row, loads its profile and compares the
 * stored password, username and server with the new ones. It then updates the STUN preferences,
 * refills the profile through fillProfile, and inserts or updates the row through the content
 * resolver. Finally it broadcasts a SIP restart request when the STUN server or the profile
 * changed. switchSipAccount flips the active column of the first account row, and queryAccountId
 * supplies the row id that saveAccount reads.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.csipsimple.api.SipProfile;
import com.csipsimple.db.DBProvider;
import com.csipsimple.utils.PreferencesProviderWrapper;
import com.obvetro.mythcall.ui.MyApplication;

import java.util.UUID;

public class SipAccountConfig {
	
	private static final boolean sipEnabledFlag = true;
	private static final boolean sipDisabledFlagB = false;
	private static final boolean sipDisabledFlagC = false;
	
	public static final String carrierCodeSzx = "SZX";
	public static final String carrierCodeUnicom = "UNICOM";
	public static final String carrierCodeTelecom = "TELECOM";

	public static final String sipTypeCode = "3";

	public static final String sipDomainName = "talkline";

	public static final String sipUsernamePrefix = "talkline";

	public static final String sipRealm = "talkline.example";
	public static final String sipProxyHost = "talkline.example";

	public static final String defaultTransportCode = "1";


	public static int pendingCount = 0;

	public static boolean isLegacyMode() {
		return false;
	}

	public static String getSipDomain() {
		return sipDomainName;
	}

	public static String getSipRealm() {
		return sipDomainName;
	}

	public static String getSipServer() {
		return sipDomainName;
	}

	public static boolean isVideoEnabled() {
		return false;
	}

	public static boolean isMwiEnabled() {
		return true;
	}

	public static boolean isRfc5626Enabled() {
		return true;
	}

	public static boolean isIpv6Enabled() {
		return false;
	}

	public static boolean isSrtpEnabled() {
		return false;
	}

	/**
	 * A fresh "<urn:uuid:...>" instance id is generated only when RFC 5626 is enabled both
	 * globally and on the profile and no id is set yet. Otherwise an existing id is preserved
	 * across saves.
	 */
	private static void ensureInstanceId(SipProfile account) {
		if (SipAccountConfig.isRfc5626Enabled() && account.use_rfc5626
				&& TextUtils.isEmpty(account.rfc5626_instance_id)) {
			account.rfc5626_instance_id = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
		}
	}

	public static SipProfile fillProfile(SipProfile account, String serverAddr, String phoneNumber, String password) {

		account.display_name = phoneNumber;

		account.transport = 0;

		String scheme = "Digest";
		String realm = "*";
		String data = password;

		account.acc_id = "<sip:" + phoneNumber + "@" + serverAddr + ">";

		account.reg_uri = "sip:" + serverAddr;

		account.use_srtp = -1;
		account.use_zrtp = -1;

		account.realm = realm;
		account.username = phoneNumber;
		account.data = data;
		account.scheme = scheme;
		account.datatype = 0;

		account.publish_enabled = 1;


		account.reg_timeout = 900;
		account.contact_rewrite_method = 2;
		account.allow_contact_rewrite = false;

		account.allow_via_rewrite = false;

		if (!TextUtils.isEmpty(""))
			account.force_contact = "";
		else
			account.force_contact = "";
		
		account.proxies = null;

		if (!TextUtils.isEmpty(""))
			account.vm_nbr = "";
		else
			account.vm_nbr = "";

		account.mwi_enabled = SipAccountConfig.isMwiEnabled();

		account.try_clean_registers = 0;

		account.use_rfc5626 = SipAccountConfig.isRfc5626Enabled();
		// This one specific instance id is cleared so that ensureInstanceId replaces it with a
		// newly generated one; any other stored id is left as it is.
		if ("<urn:uuid:77c79326-a6f8-4d55-834c-ee010ea9e862>".equals(account.rfc5626_instance_id)) {
			account.rfc5626_instance_id = "";
		}
		ensureInstanceId(account);
		// The registration id is reset to empty on every fill, whatever was stored before.
		account.rfc5626_reg_id = "";

		account.vid_in_auto_show = -1;
		account.vid_out_auto_transmit = -1;

		account.rtp_port = -1;
		account.rtp_bound_addr = "";
		account.rtp_public_addr = "";
		account.rtp_enable_qos = -1;
		account.rtp_qos_dscp = -1;

		account.sip_stun_use = -1;
		account.media_stun_use = -1;
		account.ice_cfg_use = 0xFFFFFFFF;
		account.ice_cfg_enable = 0;

		account.turn_cfg_use = -1;
		account.turn_cfg_enable = 0;
		account.turn_cfg_server = "";
		account.turn_cfg_user = "";

		account.turn_cfg_password = "";

		account.ipv6_media_use = 0;

		return account;
	}
	
	/**
	 * Call this with the new credentials; it must run before the stored profile is overwritten
	 * because it compares against the old values.
	 */
	public static void saveAccount(
			Activity activity, 
			String phoneNumber, 
			String password, 
			String sipIPAddr, 
			String currentStun) {
		// The id is -1 when no account row exists; account.id is checked below to choose between
		// insert and update.
		Long accountId = queryAccountId(activity);
		SipProfile account = SipProfile.getProfileFromDbId(MyApplication.getAppContext(), accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
		// True when the stored credentials or server differ from the new ones
		boolean profileChanged = true;
		String originPwd = account.data;
		if (originPwd == null || originPwd.equals(password)) {
			String originUsername = account.username;
			if (originUsername == null || originUsername.equals(phoneNumber)) {
				String originSipIPAddr = account.reg_uri;
				if (originSipIPAddr == null || originSipIPAddr.contains(sipIPAddr)) {
					profileChanged = account.data == null || account.reg_uri == null || account.username == null;
				}
			}
		}
		// A STUN server change always forces a restart; otherwise a restart happens only when the
		// profile changed.
		boolean needRestart = true;
		PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(MyApplication.getAppContext());
		String originStun = preferencesProviderWrapper.getPreferenceStringValue("stun_server");
		if (!originStun.equals(currentStun)) {
			
			AppPreferences.getInstance().setString("stun_server", currentStun);
			// An empty new server disables both STUN flags, and a non-empty server replacing an
			// empty one enables both. Swapping one non-empty server for another leaves the flags
			// untouched.
			if (TextUtils.isEmpty(currentStun)) {
				AppPreferences.getInstance().setBooleanObject("enable_stun", false);
				AppPreferences.getInstance().setBooleanObject("enable_stun2", false);
			} else if (TextUtils.isEmpty(originStun)) {
				AppPreferences.getInstance().setBooleanObject("enable_stun", true);
				AppPreferences.getInstance().setBooleanObject("enable_stun2", true);
			}
		} else {
			needRestart = profileChanged;
		}
		// Detailed logging only for a few specific accounts
		if (!TextUtils.isEmpty(phoneNumber) && 
				(Long.toHexString(Long.valueOf(phoneNumber)).equals("451be8fbf") 
				|| Long.toHexString(Long.valueOf(phoneNumber)).equals("437bfc95c") 
				|| Long.toHexString(Long.valueOf(phoneNumber)).equals("2dfdc1c35"))) {
			 AppLogger.info("slizp", "MyConfig--saveAccount--originSipIPAddr:" + account.reg_uri + ",sipIPAddr:" + sipIPAddr);
			 AppLogger.info("slizp", "MyConfig--saveAccount--originPwd:" + (account.data == null ? "null" : "***")
			 		+ ",pwd:" + (password == null ? "null" : "***"));
			 AppLogger.info("slizp", "MyConfig--saveAccount--originUsername:" + account.username + ",username:" + phoneNumber);
			 AppLogger.info("slizp", "MyConfig--saveAccount--originStun:" + originStun + ",currentStun:" + currentStun 
			 		+ ",needRestart:" + needRestart
			 		+ ",thread:" + Thread.currentThread().getName() + ",pid:" + android.os.Process.myPid());
		}
		
		// Filling happens after the comparison and logging because fillProfile overwrites the
		// fields they read.
		account = fillProfile(account, sipIPAddr, phoneNumber, password);

		Uri uri;
		// A new profile is inserted and takes the id parsed from the returned URI. An existing row
		// is updated in place with active set to false.
		if (account.id == -1) {
			ensureInstanceId(account);
			uri = activity.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			account.id = ContentUris.parseId(uri);
		} else {
			account.active = false;
			uri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id);
			activity.getContentResolver().update(uri, account.getDbContentValues(), null, null);
		}

		if (needRestart) {
			activity.sendBroadcast(new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART"));
		}
	}

	/**
	 * Only the first row returned by the account query is changed; with no rows nothing is
	 * updated, and the cursor is closed in either case.
	 */
	public static void switchSipAccount(Context context, boolean enabled) {
		 ContentValues cv = new ContentValues();
		 cv.put("active", enabled);
		 Cursor c =
		 context.getContentResolver().query(SipProfile.ACCOUNT_URI,
		 new String[] { "id" }, null, null, null);
		 if (enabled) {
		 AppLogger.info("slizp", "\u3010register 1\u3011MyConfig--switchSipAccount--c :" + c);
		 } else {
		 AppLogger.info("slizp", "\u3010unregister 1\u3011MyConfig--switchSipAccount--c :" + c);
		 }
		 
		 if (c != null && c.moveToFirst()) {
		 Long id = c.getLong(c.getColumnIndex("id"));
		 Uri uri = ContentUris.withAppendedId( SipProfile.ACCOUNT_ID_URI_BASE, id);
		 context.getContentResolver().update(uri, cv, null, null);
		 
		 if (enabled) {
		 AppLogger.info("slizp", "\u3010register 5\u3011MyConfig--switchSipAccount--update");
		 } else {
		 AppLogger.info("slizp", "\u3010unregister 5\u3011MyConfig--switchSipAccount--update");
		 }
		 
		 }
		 if (c != null) {
		 c.close();
		 }
	}

	/**
	 * Returns the id of the first account row, or -1 when the query yields no cursor or no rows.
	 * The cursor is always closed before returning.
	 */
	private static Long queryAccountId(Activity activity) {
		Cursor cursor = activity.getContentResolver().query(
				SipProfile.ACCOUNT_URI,
				new String[] { "id" },
				null,
				null,
				null);

		Long accountId = Long.valueOf(-1);
		if (cursor != null && cursor.moveToFirst()) {
			accountId = cursor.getLong(cursor.getColumnIndex("id"));
		}
		if (cursor != null) {
			cursor.close();
		}

		return accountId;
	}

}
