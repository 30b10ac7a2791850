/*
 * Wraps the app's default SharedPreferences in one lazily created shared instance, with typed
 * getters and setters and the key constants used across the app. A set of per-type default tables
 * feeds the *WithDefault readers. A key listed in its table reads its stored value or the table
 * default. A key not listed reads 0, false or DEFAULT_VALUE without touching storage, while the
 * plain getters read any key with a fixed fallback. Most setters commit at once, and the per-login
 * values build their storage key from the stored phone number, so that number must be stored
 * first; the active network is also read from ConnectivityManager to report connectivity and a
 * coarse type code.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.home.HomeTabType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPreferences {
	/**
	 * Assigned by the first getInstance call and returned unchanged by every later call, so the
	 * prefs and context bound then are used for the rest of the process.
	 */
	protected static AppPreferences INSTANCE = null;

	private Context context = null;
	private SharedPreferences prefs = null;
	/**
	 * Only beginEdit and applyPendingEdits touch this field. Every setter declares its own local
	 * editor of the same name, which hides this field, so setter writes commit by themselves and
	 * never join a pending batch.
	 */
	private SharedPreferences.Editor editor = null;

	private ConnectivityManager connectivityManager = null;

	/**
	 * Protected so callers go through getInstance. MyApplication.getAppContext must already return
	 * a context here, because both the preferences and the connectivity service are taken from it.
	 */
	protected AppPreferences() {
		context = MyApplication.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The first call builds the instance and each later call returns the same object. The null
	 * check and assignment run without a lock.
	 */
	public static AppPreferences getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AppPreferences();
		}
		return INSTANCE;
	}

	/**
	 * Evaluated once during class initialization, so MyApplication.getInstance must be usable the
	 * first time any AppPreferences member is touched. Later changes to the app mode are not
	 * reflected here.
	 */
	public static final boolean IS_APP_MODE_14 = MyApplication.getInstance().getAppMode() == 14;
	// Fallbacks for remind_to_click_wo: the "me" tab reminder is on by default in app mode 14.
	public static final boolean IS_VERSION_14 = IS_APP_MODE_14;
	public static final boolean DEFAULT_REMIND_WO = IS_APP_MODE_14;

	// Network type codes returned by getNetworkType()
	public static final int NETWORK_TYPE_NONE = 0;
	/**
	 * These values equal the literal numbers that getNetworkType writes directly. That method does
	 * not refer to these names, so the numbers here and there must be changed together.
	 */
	public static final int NETWORK_TYPE_2G = 1;
	public static final int NETWORK_TYPE_WIFI = 2;
	public static final int NETWORK_TYPE_3G = 3;
	public static final int NETWORK_TYPE_4G = 4;
	public static final int NETWORK_TYPE_OTHER = 5;

	/**
	 * Only keys listed in DEFAULT_LONGS are read from storage, with that table's default, which is
	 * -1 for all three current entries. Any other key returns 0 even if setLong saved a value
	 * under it.
	 */
	public long getLong(String key) {
		if (DEFAULT_LONGS.containsKey(key)) {
			return prefs.getLong(key, DEFAULT_LONGS.get(key));
		}

		return 0;
	}

	public boolean isNetworkConnected() {
		// getActiveNetworkInfo gives null when there is no default network, and the method then
		// returns false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		boolean isConnected = false;
		if (networkInfo != null) {
			int networkType = networkInfo.getType();

			// The result is fixed here from isConnected alone, and the type branches below leave
			// it as set.
			if (networkInfo.isConnected()) {
				isConnected = true;

				switch (networkType) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_ETHERNET:
					break;
				case ConnectivityManager.TYPE_MOBILE:
					networkInfo.getSubtype();
					break;
					default:
				{
					if (networkInfo.isConnected() &&
							networkType >= ConnectivityManager.TYPE_MOBILE_SUPL &&
							networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {
						networkInfo.getSubtype();
					}
				}
				}
			}
		}

		return isConnected;
	}

	// 0 = not connected, 1 = 2G, 2 = wifi/ethernet, 3 = 3G or newer, 5 = other
	public int getNetworkType() {
		// Stays 0 when there is no active network at all.
		int networkType = 0;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			// Briefly holds the platform's ConnectivityManager type. Every connected branch below
			// replaces it with this class's code, and the disconnected branch sets 0, so a raw
			// platform type is never returned.
			networkType = networkInfo.getType();

			if (networkInfo.isConnected()) {
				switch (networkType) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_ETHERNET:
					networkType = 2;
					break;
				case ConnectivityManager.TYPE_MOBILE:
				{
					int subtype = networkInfo.getSubtype();
					// Compares by TelephonyManager's numeric subtype order. UMTS and any subtype
					// numbered above it, for example LTE or CDMA, give 3, while EDGE, GPRS and
					// UNKNOWN give 1.
					if (subtype >= TelephonyManager.NETWORK_TYPE_UMTS) {
						networkType = 3;
					} else if (subtype == TelephonyManager.NETWORK_TYPE_EDGE ||
							subtype == TelephonyManager.NETWORK_TYPE_GPRS ||
							subtype == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						networkType = 1;
					} else {
						networkType = 5;
					}
				}
				break;
				// Any other connected type, including the auxiliary mobile types, ends as 5.
				default:
				{
					if (networkInfo.isConnected() &&
							networkType >= ConnectivityManager.TYPE_MOBILE_SUPL &&
							networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {
						networkInfo.getSubtype();
					}

					networkType = 5;
				}
				}
			} else {
				// A network that is active but not connected, for example one still connecting,
				// reports 0, the same as having no network.
				networkType = 0;
			}
		}

		return networkType;
	}

	/**
	 * Does not read DEFAULT_BOOLEANS, so an unset key reads false here even where the table says
	 * true. For example, KEY_OPEN_HANG_AD reads false here but true through getBooleanWithDefault.
	 */
	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * Only keys in DEFAULT_FLOATS are looked up, and an unset KEY_FONT_SIZE reads 1.0. Any other
	 * key reads 0.0 whatever is stored, including CALL_VOLUME_KEY, which has its own getter.
	 */
	public float getFloat(String key) {
		if (DEFAULT_FLOATS.containsKey(key)) {
			return prefs.getFloat(key, DEFAULT_FLOATS.get(key));
		}

		return 0.0F;
	}

	public float getCallVolume() {
		// An unset volume reads 2.0, the CALL_VOLUME_NORMAL level. setCallVolume stores any float
		// it is given without checking it against the CALL_VOLUME_* levels.
		return prefs.getFloat(CALL_VOLUME_KEY, 2.0F);
	}

	public void setCallVolume(float value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(CALL_VOLUME_KEY, value);
		// commit writes to disk on the calling thread and returns only when that write finishes.
		// Every other setter here that commits behaves the same way.
		editor.commit();
	}

	/**
	 * Reads storage directly with the caller's default and does not consult DEFAULT_INTEGERS.
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	/** Defaults from DEFAULT_INTEGERS, as getIntWithDefault. */
	public int getInt(String key) {
		return getIntWithDefault(key);
	}

	/**
	 * For example, an unset KEY_REMIND_TO_SET_AREACODE reads 1 and an unset KEY_INT_LASTTAB reads
	 * HomeTabType.DIALER.index. A key missing from DEFAULT_INTEGERS, such as CALL_LIMIT_DURATION,
	 * reads 0 even after setInt stored a value under it.
	 */
	public int getIntWithDefault(String key) {
		if (DEFAULT_INTEGERS.containsKey(key)) {
			return prefs.getInt(key, DEFAULT_INTEGERS.get(key));
		}

		return 0;
	}

	public void setInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * An anonymous HashMap subclass filled by its instance initializer, with serialVersionUID
	 * present because HashMap is Serializable. The keys it names are declared further down, but
	 * they are compile-time String constants, so their values are inlined. A key changed to a
	 * computed value would instead be read before it is set.
	 */
	private static final HashMap<String, Integer> DEFAULT_INTEGERS = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put(KEY_CALL_MASK, 0);
			put(KEY_CUSTOM_SKIN, 0);
			put(DIAL_POPUP_SHOW, 0);
			put(KEY_REMIND_TO_SET_AREACODE, 1);
			// HomeTabType.DIALER.index is read while this map is built, so HomeTabType is loaded
			// as part of AppPreferences' static setup.
			put(KEY_INT_LASTTAB, HomeTabType.DIALER.index);
			put(KEY_INT_HINT_CONTACT_BAK,0);
			put(KEY_INT_REQUEST_SMS, 0);
		}
	};

	/**
	 * Each constant's string literal, not its Java name, is the stored key. Changing a literal
	 * leaves values already saved under the old spelling unreachable.
	 */
	public static final String KEY_STR_COUNTRY_CODE = "KEY_STR_COUNTRY_CODE";

	public static final String KEY_STR_LOC_COUNTRY = "KEY_STR_LOC_COUNTRY";

	public static final String KEY_STR_LOC_AREA = "KEY_STR_LOC_AREA";

	public static final String KEY_CUSTOM_SKIN			= 			 "KEY_CUSTOM_SKIN";
	public static final int CUSTOM_SKIN_DEFAULT = 0;

	public static final String KEY_FONT_SIZE = "KEY_FONT_SIZE";

	public static final String DIAL_POPUP_SHOW = "DIAL_POPUP_SHOW";
	public static final String ENTERED_WELCOME_KEY = "entered_welcome_key";
	public static final String ENTERED_WELCOME_VERSION_KEY = "entered_welcome_version_key";
	public static final String FIRST_LAUNCH_SUCEEDED_ONCE_KEY = "first_launch_suceeded_once_key";
	public static final String UPDATE_INFO = "updateInfo";

	/**
	 * Takes a Boolean object, and unboxing a null value for putBoolean throws NullPointerException
	 * before anything is written.
	 */
	public void setBooleanObject(String key, Boolean value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(key, value);
		editor.commit();
	}
	/**
	 * Only getBooleanWithDefault and getFlag consult this table. Eight entries default to true:
	 * the two stun flags, KEY_OPEN_HANG_AD, KEY_SHOW_OPEN_POPUP_HINT, KEY_BOL_CHECK_AUTOBACKUP,
	 * KEY_BOL_REMIND_CALLBACK, KEY_BOL_SHOW_PRIVACY and KEY_BOL_OPEN_TUISONG. Every other entry
	 * defaults to false.
	 */
	private static final HashMap<String, Boolean> DEFAULT_BOOLEANS = new HashMap<String, Boolean>() {
		private static final long serialVersionUID = 1L;

		{
			put(KEY_BOL_UPDATE_HANDLED, false);
			put(ENTERED_WELCOME_KEY, false);
			put(FIRST_LAUNCH_SUCEEDED_ONCE_KEY, false);
			put(KEY_IS_NEW_USER, false);
			put(DOTASK_CAUTION, false);
			put(FROM_CALLBACK, false);
			put(AppPreferences.PREF_INIT_DATA_COUNTRYCODE_KEY + AppPreferences.DEFAULT_VALUE, false);
			put(AppPreferences.PREF_INIT_DATA_CARRIER_KEY + AppPreferences.DEFAULT_VALUE, false);
			put(AppPreferences.PREF_INIT_DATA_DISTRICTCODE_KEY + AppPreferences.DEFAULT_VALUE, false);
			put(AppPreferences.PREF_INIT_DATA_GUISHUDI_KEY + AppPreferences.DEFAULT_VALUE, false);

			// These two keys are bare literals with no named constant, so a reader must spell them
			// the same way to get the true default.
			put("enable_stun", true);
			put("enable_stun2", true);

			put(KEY_SHOW_SEND_ERROR,false);

			put(FORCE_SHOW_NUMBER,false);

			put(KEY_SIPCALL_AUTORECORD,false);

			put(KEY_OPEN_HANG_AD, true);

			put(KEY_REMIND_TO_CLICK_RECHARGE, false);
			put(KEY_REMIND_TO_CLICK_CALLWALLPAPER, false);
			put(KEY_REMIND_TO_CLICK_WEIXIN, false);
			put(KEY_REMIND_TO_CLICK_NUMPAD, false);
			put(KEY_REMIND_TO_CLICK_SETTINGS, false);
			put(KEY_REMIND_TO_CLICK_SKIN, false);
			put(KEY_REMIND_TO_CLICK_QUICK_DIAL, false);
			put(KEY_REMIND_TO_CLICK_BAKCONTACT, false);
			put(KEY_REMIND_TO_CLICK_TOUXIANG, false);
			put(KEY_REMIND_TO_CLICK_FONTSIZE, false);

			put(KEY_REMIND_TO_CLICK_NOTE, false);
			put(KEY_REMIND_TO_CLICK_CALL_NOTE, false);

			put(KEY_REMIND_TO_CHANGE_BG, false);
			put(KEY_REMIND_TO_SWIPE_ARROW_FREE, false);
			put(KEY_REMIND_TO_SWIPE_ARROW_SIP, false);
			put(KEY_REMIND_TO_SWIPE_ARROW_CALLBACK, false);

			put(KEY_SHOW_FLOATING, false);
            put(AppPreferences.KEY_SHOW_OPEN_POPUP_HINT, true);
			put(KEY_REMIND_TO_CLICK_INVITE, false);

			put(KEY_BOL_CHECK_AUTOBACKUP, true);
			put(KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN,false);
			put(KEY_BOL_NEED_COPY,false);
			put(KEY_BOL_REMIND_CALLBACK, true);

			put(KEY_BOL_WEATHER_DB_INITED,false);
			put(KEY_BOL_NEED_SIP_HINT,false);
			put(KEY_BOL_REMINDED_READ_INSTALLS,false);
			put(KEY_BOL_REMINDED_CHARGE,false);
			put(KEY_BOL_SHOW_PRIVACY, true);
			put(KEY_BOL_OPEN_TUISONG, true);
		}
	};
	public static final String KEY_INT_LASTTAB 		= 			 "KEY_INT_LASTTAB";
	public static final String KEY_CALL_MASK 			= 			 "KEY_CALL_MASK";

	public static final String KEY_REMIND_TO_SET_AREACODE = "KEY_REMIND_TO_SET_AREACODE";
	public static final String KEY_INT_REQUEST_SMS = "KEY_INT_REQUEST_SMS";
	/**
	 * These are the three stored states for KEY_INT_REQUEST_SMS, and an unset key reads state 0
	 * through getIntWithDefault.
	 */
	public static final int REQUEST_SMS_STATE_0 = 0;
	public static final int REQUEST_SMS_STATE_1 = 1;
	public static final int REQUEST_SMS_STATE_2 = 2;

	public static final String KEY_REMIND_TO_CLICK_WEIXIN = "KEY_REMIND_TO_CLICK_WEIXIN";
	public static final String KEY_REMIND_TO_CLICK_TOUXIANG = "KEY_REMIND_TO_CLICK_TOUXIANG";
	public static final String KEY_REMIND_TO_CLICK_INVITE = "KEY_REMIND_TO_CLICK_INVITE";
	public static final String KEY_REMIND_TO_CHANGE_BG = "KEY_REMIND_TO_CHANGE_BG";
	public static final String KEY_REMIND_TO_SWIPE_ARROW_FREE = "KEY_REMIND_TO_SWIPE_ARROW_FREE";
	public static final String KEY_REMIND_TO_SWIPE_ARROW_SIP = "KEY_REMIND_TO_SWIPE_ARROW_SIP";
	public static final String KEY_REMIND_TO_SWIPE_ARROW_CALLBACK = "KEY_REMIND_TO_SWIPE_ARROW_CALLBACK";
	public static final String KEY_REMIND_TO_CLICK_NUMPAD = "KEY_REMIND_TO_CLICK_NUMPAD";
	public static final String KEY_REMIND_TO_CLICK_CALLWALLPAPER = "KEY_REMIND_TO_CLICK_CALLWALLPAPER";
	public static final String KEY_REMIND_TO_CLICK_SKIN = "KEY_REMIND_TO_CLICK_SKIN";
	public static final String KEY_REMIND_TO_CLICK_QUICK_DIAL = "KEY_REMIND_TO_CLICK_QUICK_DIAL";
	public static final String KEY_REMIND_TO_CLICK_BAKCONTACT = "KEY_REMIND_TO_CLICK_BAKCONTACT";
	public static final String KEY_REMIND_TO_CLICK_SETTINGS = "KEY_REMIND_TO_CLICK_SETTINGS";
	public static final String KEY_REMIND_TO_CLICK_RECHARGE = "KEY_REMIND_TO_CLICK_RECHARGE";
	public static final String KEY_REMIND_TO_CLICK_FONTSIZE = "KEY_REMIND_TO_CLICK_FONTSIZE";
	public static final String KEY_REMIND_TO_CLICK_NOTE = "KEY_REMIND_TO_CLICK_NOTE";
	public static final String KEY_REMIND_TO_CLICK_CALL_NOTE = "KEY_REMIND_TO_CLICK_CALL_NOTE";

	public static final String KEY_SHOW_FLOATING = "KEY_SHOW_FLOATING";
	public static final String KEY_SHOW_OPEN_POPUP_HINT = "KEY_SHOW_OPEN_POPUP_HINT";

	public static final String KEY_RET_MESSAGE = "key_ret_messsage";
	public static final String KEY_RET_MESSAGE_HAS_SHOWN = "key_ret_messsage_has_shown";

	/**
	 * Their defaults are separate constants rather than DEFAULT_BOOLEANS entries, so callers must
	 * pass them to getBoolean(key, default) themselves.
	 */
	public static final String SHOULD_RELOAD_BALANCE = "should_reload_balance";
	public static final boolean SHOULD_RELOAD_BALANCE_DEFAULT = false;
	public static final String SHOULD_RELOAD_VIP = "should_reload_vip";
	public static final boolean SHOULD_RELOAD_VIP_DEFAULT = false;
	public static final String SHOULD_RELOAD_SYSTEM = "should_reload_system";
	public static final boolean SHOULD_RELOAD_SYSTEM_DEFAULT = false;
	public static final String SHOULD_RELOAD_AVAILABLEACTIVITIES = "should_reload_availableactivities";
	public static final boolean SHOULD_RELOAD_AVAILABLEACTIVITIES_DEFAULT = false;

	public static final String LAUNCH_DATE = "launch_date";

	/**
	 * The short URL getters and setters below spell the same literals inline instead of using
	 * these constants, so the two spellings must stay identical.
	 */
	public static final String SHORT_SHARE_URL = "short_share_url";
	public static final String SHORT_SHARE_URL_EN = "short_share_url_en";
	public static final String SHORT_LOTTERY_SHARE_URL = "short_lottery_share_url";
	public static final String SHORT_RECOMMEND_URL = "short_recommend_url";

	public static final String KEY_BOL_UPDATE_HANDLED = "KEY_BOL_UPDATE_HANDLED";

	public static final String KEY_BOL_CHECK_AUTOBACKUP = "KEY_BOL_CHECK_AUTOBACKUP";

	public static final String KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN = "KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN";
	//	是否自动备份通讯录
	private static final String KEY_BOL_AUTO_BACKUP_CONTACT = "KEY_BOL_AUTO_BACKUP_CONTACT";

	public static final String KEY_IS_NEW_USER = "KEY_IS_NEW_USER";

	public static final String KEY_BOL_NEED_COPY = "KEY_BOL_NEED_COPY";

	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION";

	public static final String DOTASK_CAUTION="dotask_caution";

	public static final String FROM_CALLBACK = "From_Callback";

	public static final String KEY_BOL_REMIND_CALLBACK = "KEY_BOL_REMIND_CALLBACK";

	public static final String DIALER_BANTOUTIAO_CHANNEL = "DIALER_BANTOUTIAO_CHANNEL";
	public static final String AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO = "AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO";
	public static final String AD_REWARD_CHANNEL_BAN = "AD_REWARD_CHANNEL_BAN";
	public static final String SMS_CHANNELS_ANDROID = "SMS_CHANNELS_ANDROID";
	public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN";
	public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY";

	public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN";
	public static final String SMS_CHANNELS_INTERNATIONAL_ANDROID = "SMS_CHANNELS_INTERNATIONAL_ANDROID";
	public static final String AD_POS_ID = "AD_POS_ID";
	public static final String AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT = "AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT";
	public static final String AD_CHANNEL_FLOAT_AD_ICON = "AD_CHANNEL_FLOAT_AD_ICON";
	public static final String AD_CHANNEL_FLOAT_AD_LINK_URL = "AD_CHANNEL_FLOAT_AD_LINK_URL";
	public static final String PHONE_TOP_ICON = "PHONE_TOP_ICON";
	public static final String PHONE_TOP_ICON_LINK_URL = "PHONE_TOP_ICON_LINK_URL";
	public static final String PHONE_TOP_ICON_AUTO_RED_POINT = "PHONE_TOP_ICON_AUTO_RED_POINT";
	public static final String HAS_LOGINED_BACKGROUND = "has_logined_background";
	public static final String KEY_CLICKED_PHONE_TOP_ICON = "KEY_CLICKED_PHONE_TOP_ICON";

	public static final String KEY_BOL_WEATHER_DB_INITED = "KEY_BOL_WEATHER_DB_INITED";

	public static final String KEY_BOL_NEED_SIP_HINT = "KEY_BOL_NEED_SIP_HINT";

	public static final String KEY_BOL_REMINDED_READ_INSTALLS ="KEY_BOL_REMINDED_READ_INSTALLS";
	public static final String KEY_BOL_REMINDED_CHARGE ="KEY_BOL_REMINDED_CHARGE";

	public static final String KEY_LON_LAST_SPLASH_AD = "KEY_LON_LAST_SPLASH_AD";
	public static final String KEY_OPEN_HANG_AD = "KEY_OPEN_HANG_AD";

	public static final String USER_ANNOUNCEMENT_TITLE = "USER_ANNOUNCEMENT_TITLE";
	public static final String USER_ANNOUNCEMENT_IMAGE_URL = "USER_ANNOUNCEMENT_IMAGE_URL";
	public static final String USER_ANNOUNCEMENT_URL = "USER_ANNOUNCEMENT_URL";
	public static final String USER_ANNOUNCEMENT_HASSHOWN = "USER_ANNOUNCEMENT_HASSHOWN";

	public static final String USER_ANNOUNCEMENT_TOP_TITLE = "USER_ANNOUNCEMENT_TOP_TITLE";
	public static final String USER_ANNOUNCEMENT_TOP_NAME = "USER_ANNOUNCEMENT_TOP_NAME";
	public static final String USER_ANNOUNCEMENT_TOP_URL = "USER_ANNOUNCEMENT_TOP_URL";

	public static final String USER_ANNOUNCEMENT_TOP_TITLES = "USER_ANNOUNCEMENT_TOP_TITLES";
	public static final String USER_ANNOUNCEMENT_TOP_NAMES = "USER_ANNOUNCEMENT_TOP_NAMES";
	public static final String USER_ANNOUNCEMENT_TOP_URLS = "USER_ANNOUNCEMENT_TOP_URLS";

	public static final String SHOW_USER_ANNOUNCEMENT_TOP = "SHOW_USER_ANNOUNCEMENT_TOP";

	public static final String KEY_SHOWN_USER_ANNOUNCEMENT_TOP = "KEY_SHOWN_USER_ANNOUNCEMENT_TOP";

	public static final String KEY_USER_ANNOUNCEMENT_TOP_POS = "KEY_USER_ANNOUNCEMENT_TOP_POS";

	public void setInviteCode(String inviteCode) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(AppPreferences.INVITE_CODE, inviteCode);
		editor.commit();
	}

	/**
	 * An unset code reads as the empty string.
	 */
	public String getInviteCode() {
		return prefs.getString(AppPreferences.INVITE_CODE, "");
	}

	public static final String INVITE_CODE = "inviteCode";

	public static final String IS_HD_VOICE = "is_hd_voice";
	public static final boolean IS_HD_VOICE_DEFAULT = false;
	public static final String VIBRATE_AFTER_ANSWER = "vibrate_after_answer";
	public static final String CALL_LIMIT_DURATION = "CALL_LIMIT_DURATION";
	public static final int CALL_LIMIT_DURATION_DEFAULT = 120;
	public static final String CALL_MAX_COUNT_OF_DURATION = "CALL_MAX_COUNT_OF_DURATION";
	public static final int CALL_MAX_COUNT_DEFAULT = 30;
	public static final String CALL_LIMIT_RELEASE_DURATION = "CALL_LIMIT_RELEASE_DURATION";
	public static final int CALL_LIMIT_RELEASE_DEFAULT = 120;
	public static final String CALL_BANNED = "CALL_BANNED";

	/**
	 * Has the same literal as IS_HD_VOICE, so both names read and write one stored value.
	 */
	public static final String IS_HD_VOICE_PREF = "is_hd_voice";

	/**
	 * Listed in DEFAULT_LONGS, so getLong reads it as -1 while unset.
	 */
	public static final String CACHE_CLEAR = "cache_clear";
	// 客户端登录密码
	public static final String PREF_PASSWD_KEY = "pref_passwd_key";
	// 客户端登录id
	public static final String PREF_PHONE_NUMBER_KEY = "pref_phone_number_key";

	/**
	 * Stored as a string, not an int. DEFAULT_STRINGS makes an unset value read "0", the same
	 * literal as CHOOSE_DIAL_0.
	 */
	public static final String PREF_CHOOSE_DIAL_KEY = "pref_choose_dial_key";
	public static final String CHOOSE_DIAL_0 = "0";
	public static final String CHOOSE_DIAL_1 = "1";
	public static final String CHOOSE_DIAL_3 = "3";

	/**
	 * An unset value reads "6" through DEFAULT_STRINGS, matching CHOOSE_SYSTEM_OR_FREE_6.
	 */
	public static final String PREF_CHOOSE_SYSTEM_OR_FREE = "pref_choose_system_or_free";
	public static final String CHOOSE_SYSTEM_OR_FREE_4 = "4";
	public static final String CHOOSE_SYSTEM_OR_FREE_5 = "5";
	public static final String CHOOSE_SYSTEM_OR_FREE_6 = "6";

	/**
	 * An unset value reads "1", matching CHOOSE_TC_1. Some of the names below share one literal,
	 * so an equals check against CHOOSE_TC_8 or CHOOSE_TC_8_ALT succeeds for the same stored
	 * value.
	 */
	public static final String PREF_CHOOSE_TC_KEY = "pref_choose_tc_key";
	public static final String CHOOSE_TC_1 = "1";
	public static final String CHOOSE_TC_2 = "2";
	public static final String CHOOSE_TC_8 = "8";
	public static final String CHOOSE_TC_9 = "9";
	public static final String CHOOSE_TC_8_ALT = "8";
	public static final String CHOOSE_TC_9_ALT = "9";
	public static final String CHOOSE_TC_7 = "7";
	public static final String CHOOSE_TC_7_ALT = "7";
	public static final String CHOOSE_TC_9_ALT2 = "9";

	/**
	 * getAreaCode and setAreaCode use this as a prefix. The DEFAULT_STRINGS entry covers only the
	 * bare key, not the composed ones.
	 */
	public static final String PREF_AREA_CODE_KEY = "PREF_AREA_CODE_KEY";
	public static final String PREF_CALL_MD5_KEY = "pref_call_md5_key";

//	拉去基础数据
	public static final String PREF_INIT_DATA_COUNTRYCODE_KEY="PREF_INIT_DATA_COUNTRYCODE_KEY";
	public static final String PREF_INIT_DATA_CARRIER_KEY="PREF_INIT_DATA_CARRIER_KEY";
	public static final String PREF_INIT_DATA_DISTRICTCODE_KEY="PREF_INIT_DATA_DISTRICTCODE_KEY";
	public static final String PREF_INIT_DATA_GUISHUDI_KEY="PREF_INIT_DATA_GUISHUDI_KEY";

	public static final String KEY_INT_HINT_CONTACT_BAK 		= 			 "KEY_INT_HINT_CONTACT_BAK";
	public static final String PREF_CRASH_FILE = "PREF_CRASH_FILE";
	/**
	 * Returned by getStringWithDefault for unlisted keys, and used as the default for most
	 * DEFAULT_STRINGS entries.
	 */
	public static final String DEFAULT_VALUE = "";

	public static final String KEY_PROMPT_RECHARGE_ADD_INFO = "KEY_PROMPT_RECHARGE_ADD_INFO";

	public static final String FIND_BAN_ITEMS = "FIND_BAN_ITEMS";
	public static final String FIND_SHOWADD_ITEMS = "FIND_SHOWADD_ITEMS";

	/**
	 * Read only by getStringWithDefault and the methods built on it. The defaults that are not
	 * DEFAULT_VALUE are "0" for PREF_CHOOSE_DIAL_KEY and both FIND_* keys, "6" for
	 * PREF_CHOOSE_SYSTEM_OR_FREE, and "1" for PREF_CHOOSE_TC_KEY and KEY_STR_DISPLAY_IN_TRE_TAB.
	 * LANGUAGE defaults to SYSTEM_LANGUAGE.
	 */
	private static final HashMap<String, String> DEFAULT_STRINGS = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(DEFAULT_VALUE, DEFAULT_VALUE);
			put(PREF_PASSWD_KEY, DEFAULT_VALUE);
			put(PREF_CHOOSE_DIAL_KEY, "0");
			put(PREF_CHOOSE_SYSTEM_OR_FREE, "6");
			put(PREF_PHONE_NUMBER_KEY, DEFAULT_VALUE);
			put(KEY_STR_COUNTRY_CODE, DEFAULT_VALUE);
			put(PREF_CALL_MD5_KEY, DEFAULT_VALUE);
			put(PREF_CHOOSE_TC_KEY, "1");
			put(PREF_AREA_CODE_KEY, DEFAULT_VALUE);
			put(PREF_CRASH_FILE, DEFAULT_VALUE);
			put(KEY_PROMPT_RECHARGE_ADD_INFO, DEFAULT_VALUE);
			put(FIND_BAN_ITEMS, "0");
			put(FIND_SHOWADD_ITEMS,"0");
			put(DIALER_BANTOUTIAO_CHANNEL,DEFAULT_VALUE);
			put(AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO,DEFAULT_VALUE);
			put(AD_REWARD_CHANNEL_BAN,DEFAULT_VALUE);
			put(SMS_CHANNELS_ANDROID, DEFAULT_VALUE);
			put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN,DEFAULT_VALUE);
			put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY,DEFAULT_VALUE);
			put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN,DEFAULT_VALUE);
			put(SMS_CHANNELS_INTERNATIONAL_ANDROID, DEFAULT_VALUE);
			put(AD_POS_ID, DEFAULT_VALUE);
			put(AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT, DEFAULT_VALUE);
			put(AD_CHANNEL_FLOAT_AD_ICON, DEFAULT_VALUE);
			put(AD_CHANNEL_FLOAT_AD_LINK_URL, DEFAULT_VALUE);
			put(LOC_CITY, DEFAULT_VALUE);
			put(LOC_CITYCODE, DEFAULT_VALUE);
			put(KEY_STR_LOC_COUNTRY, DEFAULT_VALUE);
			put(KEY_STR_LOC_AREA, DEFAULT_VALUE);
			put(SEL_CITY, DEFAULT_VALUE);
			put(SEL_CITYCODE, DEFAULT_VALUE);
			// An unset LANGUAGE reads SYSTEM_LANGUAGE, whose literal differs from every language
			// name constant below.
			put(LANGUAGE, SYSTEM_LANGUAGE);
			put(UPDATE_INFO,"");
			put(KEY_STR_PERMISSION_LOC_DATE,DEFAULT_VALUE);
			put(KEY_STR_PERMISSION_SDCARD_DATE,DEFAULT_VALUE);
			put(KEY_STR_PERMISSION_CONTACTS_DATE,DEFAULT_VALUE);
			put(KEY_STR_PERMISSION_DIALER_DATE,DEFAULT_VALUE);
			put(KEY_STR_DISPLAY_IN_TRE_TAB,"1");
		}
	};

	public static final String KEY_DIALER_LAUNCH_TIME = "KEY_DIALER_LAUNCH_TIME";

	/**
	 * These are values for LANGUAGE, and their letter case varies (FRENCH, German), so
	 * case-sensitive equals checks need the exact literal.
	 */
	public static final String SIMPLE_CHINESE="Simple_Chinese";
	public static final String TRADITION_CHINESE="Tradition_Chinese";
	public static final String ENGLISH="English";
	public static final String FRENCH="FRENCH";
	public static final String GERMAN="German";
	public static final String JAPANESE="JAPANESE";
	public static final String KOREAN="KOREAN";
	public static final String ITALIAN="Italian";
	public static final String SPANISH="Spanish";
	public static final String THAI="THAI";
	public static final String VIETNAMESE="Vietnamese";
	public static final String ARABIC="Arabic";
	public static final String DANSK="dansk";
	public static final String FINNISH="Finnish";
	public static final String HINDI="HINDI";
	public static final String URDU="Urdu";

	/**
	 * Neither coin key is in DEFAULT_INTEGERS, so getIntWithDefault would read 0. Callers get -1
	 * only by passing these defaults to getInt(key, default).
	 */
	public static final String ORIGIN_COIN = "origin_coin";
	public static final int ORIGIN_COIN_DEFAULT = -1;
	public static final String ADDED_COIN = "added_coin";
	public static final int ADDED_COIN_DEFAULT = -1;

	/**
	 * This key's default is DEFAULT_REMIND_WO, declared near the top with the app mode flags.
	 */
	public static final String REMIND_TO_CLICK_WO = "remind_to_click_wo";
	public static final String REMIND_TO_CLICK_COIN = "remind_to_click_coin";
	public static final boolean REMIND_TO_CLICK_COIN_DEFAULT = false;
	public static final String REMIND_TO_CLICK_FIND = "remind_to_click_find";
	public static final boolean REMIND_TO_CLICK_FIND_DEFAULT = false;

	public static final String KEY_STR_DISPLAY_IN_TRE_TAB = "KEY_STR_DISPLAY_IN_TRE_TAB";
	public static final String KEY_SHOW_SEND_ERROR = "KEY_SHOW_SEND_ERROR";

	/**
	 * getUserId below returns the phone number string and does not read this key. The long stored
	 * here is read through getLong, and -1 means unset.
	 */
	public static final String BASECOLOR_INDEX = "basecolorIndex";
	public static final String USER_ID = "userId";
	public static final String CALL_VOLUME_KEY = "call_volume";
	public static final float CALL_VOLUME_LOWEST = 0.5F;
	public static final float CALL_VOLUME_LOW = 1.0F;
	public static final float CALL_VOLUME_NORMAL = 2.0F;
	public static final float CALL_VOLUME_HIGH = 4.0F;
	public static final float CALL_VOLUME_HIGHEST = 7.0F;

	public static final String FORCE_SHOW_NUMBER = "FORCE_SHOW_NUMBER";

	/**
	 * In all three entries, -1 marks a value that was never stored. Every other key reads 0
	 * through getLong.
	 */
	private static final HashMap<String, Long> DEFAULT_LONGS = new HashMap<String, Long>() {
		private static final long serialVersionUID = 1L;

		{
			put(USER_ID, -1l);
			put(CACHE_CLEAR, -1l);
			put(KEY_LON_LAST_SPLASH_AD, -1l);
		}
	};

	public static final String LANGUAGE = "Language";

	/**
	 * Each PARAM_X key is paired with a PARAM_X_LOCAL key. clearParams empties the ten PARAM_X
	 * keys and leaves every *_LOCAL key as it was.
	 */
	public static final String PARAM_DISCOVERYITEMS = "PARAM_DISCOVERYITEMS";
	public static final String PARAM_DISCOVERYITEMS_LOCAL = "PARAM_DISCOVERYITEMS_LOCAL";

	public static final String PARAM_CARRIER = "PARAM_CARRIER";
	public static final String PARAM_CARRIER_LOCAL = "PARAM_CARRIER_LOCAL";

	public static final String SYSTEM_LANGUAGE = "System_Language";

	public static final String PARAM_VIPLEVELS = "PARAM_VIPLEVELS";
	public static final String PARAM_VIPLEVELS_LOCAL = "PARAM_VIPLEVELS_LOCAL";

	//系统参数
	public static final String PARAM_SYS_PARAM = "PARAM_SYS_PARAM";
	public static final String PARAM_SYS_PARAM_LOCAL = "PARAM_SYS_PARAM_LOCAL";


	public static final String PARAM_DATAFLOW_PACKAGE = "PARAM_DATAFLOW_PACKAGE";
	public static final String PARAM_DATAFLOW_PACKAGE_LOCAL = "PARAM_DATAFLOW_PACKAGE_LOCAL";

	public static final String PARAM_NUM_CITY = "PARAM_NUM_CITY";
	public static final String PARAM_NUM_CITY_LOCAL = "PARAM_NUM_CITY_LOCAL";

	public static final String PARAM_GOODS = "PARAM_GOODS";
	public static final String PARAM_GOODS_LOCAL = "PARAM_GOODS_LOCAL";

	//	app推荐
	public static final String PARAM_RECOMMEND_APP = "PARAM_RECOMMEND_APP";
	public static final String PARAM_RECOMMEND_APP_LOCAL = "PARAM_RECOMMEND_APP_LOCAL";

	public static final String PARAM_FIX_AREA = "PARAM_FIX_AREA";
	public static final String PARAM_FIX_AREA_LOCAL = "PARAM_FIX_AREA_LOCAL";

	public static final String PARAM_SELL_PACKAGE = "PARAM_SELL_PACKAGE";
	public static final String PARAM_SELL_PACKAGE_LOCAL = "PARAM_SELL_PACKAGE_LOCAL";



	/**
	 * All four city keys default to DEFAULT_VALUE through DEFAULT_STRINGS.
	 */
	public static final String SEL_CITYCODE = "sel_citycode";
	public static final String SEL_CITY = "sel_city";
	public static final String LOC_CITYCODE = "loc_citycode";
	public static final String LOC_CITY = "loc_city";

	public static final String DISCOVERY_SHOW_PROMPT           = "DISCOVERY_SHOW_PROMPT";
	public static final String KEY_BOL_SHOW_PRIVACY            = "KEY_BOL_SHOW_PRIVACY";
	public static final String KEY_BOL_OPEN_TUISONG            = "KEY_BOL_OPEN_TUISONG";
	public static final String STOP_REFRESH_DIAL                = "stop_refresh_dial";
	/**
	 * These permission date keys are strings, each defaulting to DEFAULT_VALUE through
	 * DEFAULT_STRINGS.
	 */
	public static final String KEY_STR_PERMISSION_LOC_DATE      = "KEY_STR_PERMISSION_LOC_DATE";
	public static final String KEY_STR_PERMISSION_SDCARD_DATE   = "KEY_STR_PERMISSION_SDCARD_DATE";
	public static final String KEY_STR_PERMISSION_CONTACTS_DATE = "KEY_STR_PERMISSION_CONTACTS_DATE";
	public static final String KEY_STR_PERMISSION_DIALER_DATE   = "KEY_STR_PERMISSION_DIALER_DATE";
	public static final String KEY_CAN_SHOW_CALLER_NUMBER       = "Key_CanShowCallerNumber";
	public static final String KEY_CAN_SHOW_CALLER_NUMBER_HAS_SHOWN = "Key_CanShowCallerNumber_HasShown";
	public static final String KEY_REMAIN_SHOW_CALLER_NUMBER_DAYS = "Key_RemainShowCallerNumberDays";
	public static final String KEY_SIPCALL_AUTORECORD = "KEY_SIPCALL_AUTORECORD";

	public boolean isStopRefreshDial(){
		return prefs.getBoolean(STOP_REFRESH_DIAL, false);
	}

	/**
	 * Stores the empty string rather than removing each key. Each setString commits on its own, so
	 * this makes ten separate synchronous disk writes instead of one batch.
	 */
	public void clearParams() {
		setString(PARAM_CARRIER, "");
		setString(PARAM_DATAFLOW_PACKAGE, "");
		setString(PARAM_DISCOVERYITEMS, "");
		setString(PARAM_FIX_AREA, "");
		setString(PARAM_GOODS, "");
		setString(PARAM_NUM_CITY, "");
		setString(PARAM_RECOMMEND_APP, "");
		setString(PARAM_SELL_PACKAGE, "");
		setString(PARAM_SYS_PARAM, "");
		setString(PARAM_VIPLEVELS, "");
	}

	/**
	 * The key is the private prefix plus the current phone number, so each number keeps its own
	 * flag. For example, number 12345 stores under KEY_BOL_AUTO_BACKUP_CONTACT12345. With no
	 * stored number the call writes nothing.
	 */
	public void setAutoBackupContact(boolean prompt) {
		String phoneNumber = getPhoneNumber();
		if(!TextUtils.isEmpty(phoneNumber)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_BOL_AUTO_BACKUP_CONTACT + phoneNumber, prompt);
			editor.commit();
		}
	}

	/**
	 * Builds the same key as setAutoBackupContact. It reads false when no number is stored or when
	 * this number never had the flag set, so after the phone number changes, a flag set for the
	 * old number is not seen.
	 */
	public boolean isAutoBackupContact() {
		String phoneNumber = getPhoneNumber();
		if(!TextUtils.isEmpty(phoneNumber)) {
			return prefs.getBoolean(KEY_BOL_AUTO_BACKUP_CONTACT + phoneNumber, false);
		}
		return false;
	}

	public void setPassword(String pwd) {
		setString(PREF_PASSWD_KEY, pwd);
	}
	public String getPassword() {
		// Reads the empty string until setPassword stores a value, through DEFAULT_STRINGS.
		return getStringWithDefault(PREF_PASSWD_KEY);
	}

	public String getPhoneNumber() {
		// Reads the empty string until setPhoneNumber runs. The auto backup and area code methods
		// treat that as having no account and skip their keyed read or write.
		return getStringWithDefault(PREF_PHONE_NUMBER_KEY);
	}

	public void setPhoneNumber(String number) {
		setString(PREF_PHONE_NUMBER_KEY, number);
	}

	/**
	 * The key is PREF_AREA_CODE_KEY, then the country code, then the phone number. For example,
	 * country code 86 and number 12345 read PREF_AREA_CODE_KEY8612345. If either part is empty,
	 * DEFAULT_VALUE is returned without reading storage.
	 */
	public String getAreaCode() {
		String countryCode = getStringWithDefault(KEY_STR_COUNTRY_CODE);
		String clientId = getPhoneNumber();

		return (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(countryCode))?
				prefs.getString(PREF_AREA_CODE_KEY + countryCode + clientId,
						DEFAULT_VALUE):
				DEFAULT_VALUE;
	}

	/**
	 * Drops the value without notice when either part is empty, so calling this before the country
	 * code and phone number are stored loses the area code.
	 */
	public void setAreaCode(String areaCode) {
		String countryCode = getStringWithDefault(KEY_STR_COUNTRY_CODE);
		String clientId = getPhoneNumber();

		if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(countryCode)) {
			setString(PREF_AREA_CODE_KEY + countryCode + clientId, areaCode);
		}
	}

	/**
	 * A key in DEFAULT_STRINGS reads its stored value or the table default. Any other key returns
	 * DEFAULT_VALUE even if setString stored something under it, so any new key read this way must
	 * be added to the table.
	 */
	public String getStringWithDefault(String key) {
		if (DEFAULT_STRINGS.containsKey(key)) {
			String defValue = DEFAULT_STRINGS.get(key);
			return prefs.getString(key, defValue);
		}
		return DEFAULT_VALUE;
	}

	private static final HashMap<String, Float> DEFAULT_FLOATS = new HashMap<String, Float>() {
		private static final long serialVersionUID = 1L;

		{
			// The only entry, so KEY_FONT_SIZE is the only key getFloat reads from storage.
			put(KEY_FONT_SIZE, 1.0F);
		}
	};

	public void setFloat(String key, float value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * getLong reads back a value stored here only when the key is listed in DEFAULT_LONGS.
	 */
	public void setLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * containsKey is checked first and every table value is a non-null literal, so a default is
	 * always there to pass. For example, an unset KEY_BOL_SHOW_PRIVACY reads true here but false
	 * through getBoolean(key).
	 */
	public Boolean getBooleanWithDefault(String key) {
		if (DEFAULT_BOOLEANS.containsKey(key)) {
			return prefs.getBoolean(key, DEFAULT_BOOLEANS.get(key));
		}

		return false;
	}

	/**
	 * After removal each getter falls back to its own default, so a key listed in a default table
	 * reads that table's value again.
	 */
	public void removeKey(String key) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove(key);
		editor.commit();
	}

	public void setString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Reads any key and ignores DEFAULT_STRINGS. For example, an unset PREF_CHOOSE_DIAL_KEY reads
	 * the empty string here but "0" through getStringWithDefault.
	 */
	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key, boolean value) {
		return prefs.getBoolean(key, value);
	}

	/**
	 * Reads false until setCallBanned stores a value.
	 */
	public boolean isCallBanned() {
		return prefs.getBoolean(CALL_BANNED, false);
	}

	/**
	 * Copies the key set and the values into two lists and pairs them by position. This depends on
	 * the map's keySet and values views iterating in the same order, as they do for the JDK's
	 * HashMap, LinkedHashMap and TreeMap. Each pair commits separately, and an empty map writes
	 * nothing.
	 */
	public void setParams(Map<String, String> map) {
		List<String> keys = new ArrayList<String>(map.keySet());
		List<String> values = new ArrayList<String>(map.values());
		String key = "";
		String value = "";
		for (int i = 0; i < keys.size(); ++i) {
			key = keys.get(i);
			value = values.get(i);
			setString(key, value);
		}
	}

	public void setVibrateAfterAnswer(boolean vibrateAfterAnswerHd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VIBRATE_AFTER_ANSWER, vibrateAfterAnswerHd);
		editor.commit();
	}

	public boolean isVibrateAfterAnswer() {
		// An unset value reads true, unlike getBoolean(key), which would read false for the same
		// key.
		return prefs.getBoolean(VIBRATE_AFTER_ANSWER, true);
	}

	/**
	 * Stores the value as given, without a range check.
	 */
	public void setCallLimitDuration(int seconds) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CALL_LIMIT_DURATION, seconds);
		editor.commit();
	}

	public void setCallLimitReleaseDuration(int seconds) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CALL_LIMIT_RELEASE_DURATION, seconds);
		editor.commit();
	}

	public int getCallLimitDuration() {
		// Both limit durations read 120 when unset.
		return prefs.getInt(CALL_LIMIT_DURATION, CALL_LIMIT_DURATION_DEFAULT);
	}

	public int getCallLimitReleaseDuration() {
		return prefs.getInt(CALL_LIMIT_RELEASE_DURATION, CALL_LIMIT_RELEASE_DEFAULT);
	}

	public void setCallBanned(boolean callBanned) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CALL_BANNED, callBanned);
		editor.commit();
	}

	public void setCallMaxCountOfDuration(int callMaxCountOfDuration) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CALL_MAX_COUNT_OF_DURATION, callMaxCountOfDuration);
		editor.commit();
	}

	public int getCallMaxCountOfDuration() {
		// Reads 30 when unset.
		return prefs.getInt(CALL_MAX_COUNT_OF_DURATION, CALL_MAX_COUNT_DEFAULT);
	}

	public String getShortShareUrl() {
		// The literal matches SHORT_SHARE_URL, so values written through either name are shared.
		return prefs.getString("short_share_url", "");
	}

	public void setShortShareUrl(String contactName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("short_share_url", contactName);
		editor.commit();
	}

	public String getShortLotteryShareUrl() {
		return prefs.getString("short_lottery_share_url", "");
	}

	public void setShortLotteryShareUrl(String contactName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("short_lottery_share_url", contactName);
		editor.commit();
	}

	public String getShortRecommendUrl() {
		return prefs.getString("short_recommend_url", "");
	}

	public void setShortRecommendUrl(String contactName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("short_recommend_url", contactName);
		editor.commit();
	}

	public String getStringValue(String key) {
		return prefs.getString(key, "");
	}

	/**
	 * Replaces any pending editor without committing it, and its uncommitted changes are dropped.
	 */
	public void beginEdit() {
		editor = prefs.edit();
	}

	/**
	 * Commits and then clears the pending editor. It does nothing if beginEdit was not called, or
	 * on a second call in a row.
	 */
	public void applyPendingEdits() {
		if(editor != null) {
			editor.commit();
			editor = null;
		}
	}

	public boolean getBooleanOr(String key, boolean defValue) {
		// Same result as getBoolean(key, defValue), with the caller's default and no table lookup.
		return getBoolean(key, defValue);
	}

	/** Flags listed in DEFAULT_BOOLEANS, as getBooleanWithDefault. */
	public boolean getFlag(String key) {
		return getBooleanWithDefault(key);
	}

	/**
	 * Goes through getBoolean(key), so an unset key reads false and DEFAULT_BOOLEANS is not
	 * consulted. getFlag is the reader that uses the table.
	 */
	public boolean readBoolean(String key) {
		return getBoolean(key);
	}

	public String readString(String key) {
		// An unset key reads the empty string, whatever DEFAULT_STRINGS lists for it.
		return getString(key);
	}

	public String getValue(String key) {
		// Uses DEFAULT_STRINGS, so an unlisted key returns DEFAULT_VALUE even when a string is
		// stored under it.
		return getStringWithDefault(key);
	}

	public void put(String key, boolean value) {
		// The primitive is boxed on its way to setBooleanObject, so the value passed there is
		// never null.
		setBooleanObject(key, value);
	}

	public void put(String key, String value) {
		setString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		setBooleanObject(key, value);
	}

	public void putInt(String key, int value) {
		// Commits immediately, like setInt.
		setInt(key, value);
	}

	public void putString(String key, String value) {
		setString(key, value);
	}

	public void putParams(Map<String, String> map) {
		// Same position-based pairing as setParams.
		setParams(map);
	}

	/**
	 * Clears the stored PARAM_* versions, so the next reload fetches the server's versions and
	 * refreshes the cached configs.
	 */
	public void refresh() {
		clearParams();
	}

	public void resetParams() {
		// Has the same effect as refresh, since both only call clearParams.
		clearParams();
	}

	/** The login id (phone number) of the account. */
	public String getAccount() {
		return getPhoneNumber();
	}

	public String getUserId() {
		// Returns the stored phone number string, the same as getAccount. The long under USER_ID
		// is read separately through getLong.
		return getPhoneNumber();
	}

	public String getCountryCode() {
		// Reads the empty string until a country code is stored. getAreaCode and setAreaCode both
		// need it to be non-empty.
		return getStringWithDefault(KEY_STR_COUNTRY_CODE);
	}

	/** The network type code of getNetworkType(); 0 means no connection. */
	public int getAccountType() {
		return getNetworkType();
	}

	public String getShortUrl() {
		// getShortUrl and getShareShortUrl both return the short_share_url value and can be used
		// interchangeably.
		return getShortShareUrl();
	}

	public String getShareShortUrl() {
		return getShortShareUrl();
	}

	public String getRecommendShortUrl() {
		return getShortRecommendUrl();
	}

	/** The recommend link carries the account's invite code; logout clears it with "". */
	public void setAccountInfo(String recommendUrl) {
		// Writes only the short recommend URL and changes no other stored field.
		setShortRecommendUrl(recommendUrl);
	}

	public boolean isAutoBackup() {
		// Per phone number, like isAutoBackupContact, so it reads false while no number is stored.
		return isAutoBackupContact();
	}

	public void setAutoBackup(boolean autoBackup) {
		setAutoBackupContact(autoBackup);
	}

	public boolean shouldVibrate() {
		// Reads true when unset, from isVibrateAfterAnswer's default.
		return isVibrateAfterAnswer();
	}

	/**
	 * Read with its own default of 2 rather than through DEFAULT_INTEGERS, which does not list it,
	 * so getIntWithDefault on this key returns 0.
	 */
	public static final String KEY_INT_READ_INSTALLS_MODE = "KEY_INT_READ_INSTALLS_MODE";

	/**
	 * 2 lets the "me" tab preload the reward video once sign-in or lotteries are open (on the
	 * google channel only after the read-installs consent). Unset reads as 2.
	 */
	public int getReadInstallsMode() {
		return prefs.getInt(KEY_INT_READ_INSTALLS_MODE, 2);
	}
}
