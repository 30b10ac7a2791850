/*
 * Holds the app's static string helpers: phone-number cleanup and formatting, regex checks,
 * date-format factories, and pinyin conversion used to sort contact names and to wrap matched
 * characters of a search in font tags. Ad settings come from AppPreferences as slash-separated
 * "name:value" lists, which findValueByPrefix and selectAdPlatform parse. selectAdPlatform turns
 * the weights into ranges and hands them to pickRandomPlatform. Static fields hold mutable state:
 * the hangup and splash rotation lists, loaded lazily from files and rewritten after each rotated
 * pick, and the cached toutiao position ids with their round-robin index. The pinyin methods all
 * build on toPinyinFirst.
 */
package com.obvetro.mythcall.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;

import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.NewsFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringMatcher {

	public static final String OTHER_TAG = "other";
	public static final String NOTICE_TAG = "notice";
	/**
	 * Anchored at the start: optional scheme, dot-terminated host labels of up to 63 characters, a
	 * 1–6 character top label, an optional port and then a required slash; extractHost appends "?"
	 * so the slash becomes optional.
	 */
	public static final String URL_PREFIX_PATTERN = "^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)";
	public static final String HINT_BACKUP_TAG = "hintbackup";
	public static final String HTTP_SCHEME_PATTERN = "((http://)|(https://))?";
	public static final String HINT_CALLBACK_TAG = "hintCallback";
	public static final String PORT_PATTERN = ":\\d+";
	public static final String DATE_TIME_PATTERN = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}";
	public static final String DOMAIN_PATTERN = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}";
	public static final String MOBILE_PATTERN = "1\\d{10}";
	public static final String DIGIT_PATTERN = "\\d";
	/**
	 * Colon-joined digit runs such as "12:34:56"; a single run "7" also matches.
	 */
	public static final String NUMBER_LIST_PATTERN = "(\\d+:)*\\d+";
	public static final String LETTERS_PATTERN = "^[a-zA-Z]*";
	/**
	 * One or more digits, then any number of dots, then any digits, so "12", "1.5" and "1..5" all
	 * match.
	 */
	public static final String DECIMAL_PATTERN = "\\d+\\.*\\d*";
	/**
	 * Callers append "/" before matching. Since [\s\S] also matches "/", a string passes if it has
	 * a colon with text on both sides somewhere and ends in "/"; not every segment needs a colon.
	 */
	public static final String KEY_VALUE_LIST_PATTERN = "([\\s\\S]+:[\\s\\S]+/)+";
	public static final String PORT_LIST_PATTERN = "([\\s\\S]+:\\d+)/+";
	public static final String PIPE_LIST_PATTERN = "([\\s\\S]*\\|)+";
	public static final String SLASH_LIST_PATTERN = "([\\s\\S]+/)+";
	public static final String NON_DIGIT_PATTERN = "[^0-9]";
	/**
	 * Comma-separated minute stamp fed to encryptTimeToken before encryption.
	 */
	public static final String ENCRYPT_TIME_FORMAT = "yyyy,MM,dd,HH,mm";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_SECONDS_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String CHINESE_DATE_FORMAT = "MM月dd日 HH:mm";
	public static final String SLASH_DATE_FORMAT = "yyyy/MM/dd";
	public static final String MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String YEAR_FORMAT = "yyyy";
	public static final String COMPACT_DATETIME_FORMAT = "yyyyMMddHHmmss";
	public static final String MONTH_DAY_FORMAT = "MM/dd";
	public static final String TIME_HM_FORMAT = "HH:mm";
	public static final String SLASH_DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private static final boolean DEBUG_FLAG = false;

	/**
	 * selectAdPlatform compares its platforms argument to this array by reference, not by
	 * contents, to switch on hangup rotation; the rotation list is also refilled from it.
	 */
	public static final String[] ALL_PLATFORMS = { "gdt" , "news" , "tuia" , "toutiao" , "qubian" , "fumi" };
	public static final String SELF_PLATFORM = "self";
	public static final String GDT_PLATFORM = "gdt";
	public static final String NEWS_PLATFORM = "news";
	public static final String ZHIMENG_PLATFORM = "zhimeng";
	public static final String QUBIAN_PLATFORM = "qubian";
	public static final String FUMI_PLATFORM = "fumi";
	public static final String TUIA_PLATFORM = "tuia";
	public static final String TOUTIAO_PLATFORM = "toutiao";

	public static final String GDT_MEDIA_PLATFORM = "gdtm";
	public static final String TOUTIAO_MEDIA_PLATFORM = "toutiao";

	public static final String TT_MF_POS = "ttmf";
	public static final String TT_CF_POS = "ttcf";

	public static final String[] SELF_TUIA_PLATFORMS = new String[] { SELF_PLATFORM , TUIA_PLATFORM };

	public static final String[] DEFAULT_SELF_TUIA = new String[] { SELF_PLATFORM , TUIA_PLATFORM };

	/**
	 * Its order matters: selectAdPlatform lays out the probability ranges in array order.
	 * isCheckinPlatformEnabled and REWARD_VIDEO_PLATFORMS use it, and because it is a different
	 * array from GDT_TOUTIAO_PLATFORMS it never triggers splash rotation.
	 */
	public static final String[] TOUTIAO_GDT_PLATFORMS = new String[] { TOUTIAO_PLATFORM , GDT_PLATFORM };

	/**
	 * Read by isLotteryPlatformEnabled.
	 */
	public static final String[] HANGUP_DEFAULT_PLATFORMS = new String[] { TOUTIAO_PLATFORM , GDT_PLATFORM };

	public static final String[] SPLASH_DEFAULT_PLATFORMS = new String[] { TOUTIAO_PLATFORM , GDT_PLATFORM };

	/**
	 * The one array whose reference, when passed to selectAdPlatform, turns on splash rotation;
	 * the splash rotation list is refilled from it.
	 */
	public static final String[] GDT_TOUTIAO_PLATFORMS = new String[] { GDT_PLATFORM , TOUTIAO_PLATFORM };

	/**
	 * Same contents as GDT_TOUTIAO_PLATFORMS but a separate array, so passing it to
	 * selectAdPlatform picks without rotation.
	 */
	public static final String[] GDT_TOUTIAO_DEFAULT_PLATFORMS = new String[] { GDT_PLATFORM , TOUTIAO_PLATFORM };

	public static final String[] GDT_TOUTIAO_SPLASH_PLATFORMS = new String[] { GDT_PLATFORM , TOUTIAO_PLATFORM };

	public static final String[] SELF_ONLY_PLATFORMS = new String[] { SELF_PLATFORM };

	// Hangup dialog: the very ALL_PLATFORMS array, so selectAdPlatform rotates the hangup platforms.
	public static final String[] HANGUP_AD_PLATFORMS = ALL_PLATFORMS;
	// Sign-in dialog: the same platforms, without the hangup rotation.
	public static final String[] SIGN_AD_PLATFORMS = { GDT_PLATFORM , NEWS_PLATFORM , TUIA_PLATFORM , TOUTIAO_PLATFORM , QUBIAN_PLATFORM , FUMI_PLATFORM };
	public static final String[] REWARD_VIDEO_PLATFORMS = TOUTIAO_GDT_PLATFORMS;
	/**
	 * Aliases GDT_TOUTIAO_DEFAULT_PLATFORMS, so video picks are not rotated.
	 */
	public static final String[] VIDEO_AD_PLATFORMS = GDT_TOUTIAO_DEFAULT_PLATFORMS;
	public static final String[] FLOAT_AD_PLATFORMS = SELF_TUIA_PLATFORMS;

	public static final String TUIA_ALT_PLATFORM = "tuia";
	public static final String TUIA1_PLATFORM = "tuia1";
	public static final String TUIA2_PLATFORM = "tuia2";

	// 头条广告位轮换状态
	public static int TT_POS_INDEX = 0;
	/**
	 * Maps each cached toutiao position id to the setting key it came from; filled once by
	 * nextTtPosId and, once non-empty, never reloaded in this process.
	 */
	public static HashMap<String , String> TT_POS_TO_PLATFORM = new HashMap<String , String>();
	/**
	 * Same ids in fill order; nextTtPosId picks from this list by TT_POS_INDEX.
	 */
	public static List<String> TT_POS_IDS = new ArrayList<String>();

	public static final String MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String FILE_STAMP_FORMAT = "yyyy-MM-dd-HHmmss";
	public static final String IFLY_PLATFORM = "ifly";

	/**
	 * Platforms not yet chosen in the current hangup round; null until the first rotated
	 * selectAdPlatform call loads it from the "obj/hangup" file or seeds it from ALL_PLATFORMS.
	 */
	private static ArrayList<String> HANGUP_PLATFORMS = null;
	/**
	 * Splash counterpart of HANGUP_PLATFORMS, persisted in "obj/splash" and seeded from
	 * GDT_TOUTIAO_PLATFORMS.
	 */
	private static ArrayList<String> SPLASH_PLATFORMS = null;

	public static final String JSON_CACHE_NAME = JsonUtils.class.getName() + ".json";

	/**
	 * Action and lock names are built from fully qualified class names, which keeps each string
	 * specific to this app.
	 */
	public static final String CONTACTS_ACTION = InitService.class.getName() + ".contacts";
	public static final String AUTO_BACKUP_ACTION = ActivityDialer.class.getName() + ".SYN_AUTO_BACKUP";
	public static final String PKG_MANAGE_ACTION = MyApplication.class.getName() + ".SYN_PKGMNG";

	public static final String PAGE_ACTION = NewsFragment.class.getName() + ".SYN_PAGE";
	public static final String INIT_ACTION = VGUtil.class.getName() + ".SYN_INIT";
	public static final String UPDATE_ACTION = StringMatcher.class.getName() + ".SYN_UPDATE";
	public static final String PERMIT_ACTION = StringMatcher.class.getName() + ".SYN_PERMIT";
	public static final String AVAILABLE_ACTION = StringMatcher.class.getName() + ".SYN_AVAILABLE";
	public static final String VIP_ACTION = StringMatcher.class.getName() + ".SYN_VIP";
	public static final String BALANCE_ACTION = StringMatcher.class.getName() + ".SYN_BALANCE";
	public static final String SYSPARM_ACTION = StringMatcher.class.getName() + ".SYN_SYSPARM";

	/**
	 * Built at run time by concatenation, so this is one String object held by the field; code
	 * that synchronizes on it must use this field rather than an equal literal.
	 */
	public static final Object FOUR_THREAD_LOCK = StringMatcher.class.getName() + ".SYN_FOUR_THREAD";

	public static final String AD_LOCK = StringMatcher.class.getName() + ".SYN_AD";
	public static final String GDT_AD_LOCK = StringMatcher.class.getName() + ".SYN_GDTAD";
	public static final String LOAD_TT_LOCK = StringMatcher.class.getName() + ".SYN_LOADTT";
	public static final String LOAD_GDT_LOCK = StringMatcher.class.getName() + ".SYN_LOADGDT";

	public static final String DOWNLOAD_LOCK = StringMatcher.class.getName() + ".SYN_DOWNLOAD";

	/**
	 * Scans "key:value/key:value" text for the segment whose key equals prefix and returns what
	 * follows the colon. Example: prefix "toutiao" in "gdt:123/toutiao:456" gives "456". The loop
	 * body runs once; its breaks only exit early.
	 */
	public static String findValueByPrefix(String prefix , String argString) {
		String value = "";
		if ( !TextUtils.isEmpty(argString) ) {
			String patternString = KEY_VALUE_LIST_PATTERN;
			while ( true ) {
				if ( matchesRegex(patternString , argString + "/") == true ) {
					String[] arr = argString.split("/");
					for ( int i = 0 ; i < arr.length ; i++ ) {
						if ( arr[ i ] != null && arr[ i ].startsWith(prefix) ) {
							int index = arr[ i ].indexOf(":");
							// Requires the colon right after the prefix, so "toutiaox:1" is not
							// taken as key "toutiao". The search still stops at the first segment
							// starting with prefix, so "toutiaox:1/toutiao:2" yields "". An empty
							// value such as "toutiao:" also yields "".
							if ( index + 1 < arr[ i ].length() && prefix.length() == index ) {
								value = arr[ i ].substring(index + 1);
							}
							break;
						}
					}
				} else {
					break;
				}
				break;
			}
		}
		return value;
	}

	/**
	 * True when segment equals one whole slash-separated entry: "c1" is found in "c1/c2" but not
	 * in "c10/c2". argString must be non-null, because endsWith is called before the emptiness
	 * check.
	 */
	public static boolean containsSegment(String segment , String argString) {
		boolean result = false;
		if ( !argString.endsWith("/") ) {
			argString += "/";
		}
		if ( TextUtils.isEmpty(argString) == false ) {
			String patternString = StringMatcher.SLASH_LIST_PATTERN;
			while ( true ) {
				if ( matchesRegex(patternString , argString) == true ) {
					String[] arr = argString.split("/");
					for ( int i = 0 ; i < arr.length ; i++ ) {
						if ( arr[ i ] != null && arr[ i ].equals(segment) ) {
							return true;
						}
					}
				} else {
					break;
				}
				break;
			}
		}
		return result;
	}

	public static boolean isLandline(String phoneNumber) {
		boolean landline = false;
		// After a +86 or 0086 country prefix, a leading 0 marks an area-code number:
		// "+860101234567" gives true. Without a prefix, one leading 0 counts but "00" does not,
		// since that starts an international number.
		if ( phoneNumber.startsWith("0086") || phoneNumber.startsWith("+86") ) {
			String noPrefix = "";
			if ( phoneNumber.startsWith("0086") ) {
				noPrefix = phoneNumber.substring(4);
			} else if ( phoneNumber.startsWith("+86") ) {
				noPrefix = phoneNumber.substring(3);
			}
			if ( noPrefix.startsWith("0") ) {
				return true;
			}
		} else {
			if ( phoneNumber.startsWith("0") == true && phoneNumber.startsWith("00") == false ) {
				landline = true;
			}
		}
		return landline;
	}

	/**
	 * Accepts 6 to 15 characters, each an ASCII letter or digit: "abc123" passes, "abc 12" and
	 * "abc12" fail.
	 */
	public static boolean isValidPassword(String password) {
		boolean valid = false;
		if ( TextUtils.isEmpty(password) ) {
			return false;
		}
		if ( password.length() > 15 || password.length() < 6 ) {
			return false;
		}
		for ( int i = 0 ; i < password.length() ; ++i ) {
			String split = password.substring(i , i + 1);
			boolean digit = matchesRegex("^[0-9]" , split);
			boolean letter = matchesRegex("^[a-zA-Z]" , split);
			if ( !digit && !letter ) {
				return valid;
			}
		}
		return true;
	}

	/**
	 * Uses Matcher.matches, so the pattern must cover the whole string, not just a prefix; the
	 * pattern is compiled again on every call. A null input gives false.
	 */
	public static boolean matchesRegex(String pattern , String mobile) {
		if ( mobile == null ) {
			return false;
		}
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	public static void logCurrentTime(String log) {
		System.currentTimeMillis();
		newDateFormat( MILLIS_FORMAT);
	}

    /**
     * Keeps digits, plus one '+' only if it comes before any digit: "+86 138-0000" gives
     * "+861380000", while "1+2" gives "12".
     */
    public static String digitsOnlyWithPlus(String num) {
        if (TextUtils.isEmpty(num)) {
            return "";
        }
        String res = "";
        boolean prefixAllowed = false;
        for (int i = 0; i < num.length(); i++) {
            char c = num.charAt(i);
            String s = num.substring(i, i + 1);
            if (c >= '0' && c <= '9') {
                res += c;
                prefixAllowed = true;
            } else if (s.equals("+") && !prefixAllowed) {
                res += c;
                prefixAllowed = true;
            }
        }
        return res;
    }

	/**
	 * 只保留数字，去掉除数字之外的字符
	 *
	 * @param num
	 * @return
	 */
	public static String digitsOnly(String num) {
		// Example: "(010) 1234-5678" gives "01012345678".
		if ( TextUtils.isEmpty(num) ) {
			return "";
		}
		String res = "";
		for ( int i = 0 ; i < num.length() ; i++ ) {
			if ( num.charAt(i) >= '0' && num.charAt(i) <= '9' ) {
				res += num.charAt(i);
			}
		}
		return res;
	}

	public static String removeUrls(String text) {
		String result = text;
		Pattern mPattern = Pattern.compile("" + ".*?(((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*)" + "");
		Matcher mMatcher = mPattern.matcher(result);
		while ( mMatcher.find() ) {
			String str = mMatcher.group();
			int index = str.lastIndexOf(" ");
			if ( index + 1 < str.length() ) {
				for ( int i = index + 1 ; i < str.length() && i >= 0 ; i++ ) {
					String tail = str.substring(i);
					Pattern mPattern2 = Pattern.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*");
					Matcher mMatcher2 = mPattern2.matcher(tail);
					if ( mMatcher2.find() ) {
						String url = mMatcher2.group();
						result = result.replace(url , "");
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Drops a +86 and then a 0086 prefix and keeps only the digits: "+86 138-0013" gives
	 * "1380013".
	 */
	public static String normalizePhone(String phoNo) {
		if ( TextUtils.isEmpty(phoNo) ) {
			return "";
		}
		if ( phoNo.startsWith("+86") ) {
			phoNo = phoNo.substring(3 , phoNo.length());
		}
		if ( phoNo.startsWith("0086") ) {
			phoNo = phoNo.substring(4 , phoNo.length());
		}
		for ( int i = 0 ; i < phoNo.length() ; ++i ) {
			String split = phoNo.substring(i , i + 1);
			if ( !split.matches("^[0-9]*") ) {
				// replace swaps every occurrence of this character, not only the one at i. The
				// length stays the same because one char becomes one space, so the loop's indexes
				// remain valid until the spaces are removed.
				phoNo = phoNo.replace(split , " ");
			}
		}

		phoNo = phoNo.replace(" " , "");

		return phoNo;
	}

	/**
	 * False when the app channel is one of the slash-separated banned channels or CallLogHelper
	 * reports a foreign channel. Otherwise true if the lottery weight setting mentions "toutiao"
	 * or "gdt" anywhere. The test is a plain substring check, so "toutiao:0" or a name like "gdtm"
	 * also counts.
	 */
	public static boolean isLotteryPlatformEnabled() {
		MyApplication app = MyApplication.getInstance();
		String banCha = AppPreferences.getInstance().getStringWithDefault("AD_REWARD_CHANNEL_BAN");
		boolean ban = StringMatcher.containsSegment(app.getChannel() , banCha) || CallLogHelper.isForeignChannel();
		if ( ban ) {
			return false;
		}
		
		String splashPercentage = AppPreferences.getInstance().getStringWithDefault("AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY");
		if ( !TextUtils.isEmpty(splashPercentage) ) {
			for ( int i = 0 ; i < HANGUP_DEFAULT_PLATFORMS.length ; ++i ) {
				if ( splashPercentage.contains( HANGUP_DEFAULT_PLATFORMS[i] ) ) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}

	/**
	 * Same ban check as isLotteryPlatformEnabled, then a substring test of the check-in weight
	 * setting against the same two platform names.
	 */
	public static boolean isCheckinPlatformEnabled() {
		MyApplication app = MyApplication.getInstance();
		String banCha = AppPreferences.getInstance().getStringWithDefault("AD_REWARD_CHANNEL_BAN");
		boolean ban = StringMatcher.containsSegment(app.getChannel() , banCha) || CallLogHelper.isForeignChannel();
		if ( ban ) {
			return false;
		}
		
		String splashPercentage = AppPreferences.getInstance().getStringWithDefault("AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN");
		if ( !TextUtils.isEmpty(splashPercentage) ) {
			for ( int i = 0 ; i < TOUTIAO_GDT_PLATFORMS.length ; ++i ) {
				if ( splashPercentage.contains( TOUTIAO_GDT_PLATFORMS[i] ) ) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}

	public static String removeSpacesAndDashes(String num) {
		if ( TextUtils.isEmpty(num) ) {
			return "";
		}
		// Example: "138 0013-8000" gives "13800138000".
		return num.replace(" " , "").replace("-" , "");
	}

	/**
	 * 以GBK编码对字符串做URL编码，失败时返回原串
	 *
	 * @param msg
	 * @return
	 */
	public static String urlEncodeGbk(String msg) {
		String encode = msg;
		try {
			// URLEncoder uses form encoding, so spaces become "+" and non-ASCII text becomes GBK
			// byte escapes.
			encode = URLEncoder.encode(msg , "gbk");
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return encode;
	}

	/**
	 * 汉字转为“拼音+分隔符+原字”，其余字符原样保留，各部分之间以分隔符连接
	 *
	 * @param chinese 汉字
	 * @param separator 拼音分割符
	 * @return 拼音
	 */
	public static String toPinyinWithSeparator(String chinese , String separator) {
		String pinyinStr = "";
		char[] newChar = chinese.toCharArray(); // 转为单个字符
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for ( int i = 0 ; i < newChar.length ; i++ ) {
			char curChar = newChar[ i ];
			// Any char above 255 is tried as Chinese. One with no pinyin reading leaves arr null
			// and is dropped from the output, not copied.
			if ( curChar > 255 ) {
				// 如果大于255 则说明是汉字走这，否则不是汉字走else
				String[] arr = null;
				try {
					// 获取汉字拼音
					arr = PinyinHelper.toHanyuPinyinStringArray(curChar , defaultFormat);
				} catch ( BadHanyuPinyinOutputFormatCombination e ) {
					// The error is logged and arr stays null, so the character is skipped.
					AppLogger.error("MyStringUtility" , "Chinese2PinyinError");
				} catch ( NullPointerException ne ) {
					arr = null;
				}
				if ( arr != null ) { // 如果是汉字就会转换成拼音
					// Example with separator " ": "张a" gives "zhang 张 a". With an empty separator
					// the parts run together, as "zhang张a". Only the first reading of a polyphonic
					// character is used.
					if ( sb.length() > 0 && !TextUtils.isEmpty(separator) ) {
						sb.append(separator);
					}
					sb.append(arr[ 0 ] + separator + curChar);
				}
			} else {
				// 不是汉字，直接拼接
				if ( sb.length() > 0 && !TextUtils.isEmpty(separator) ) {
					sb.append(separator);
				}
				sb.append((curChar));
			}
		}
		pinyinStr = sb.toString();
		return pinyinStr;
	}

	/**
	 * Strips "+86", then keeps digits and at most one leading '+': "+86 138" gives "138", "+1 555"
	 * gives "+1555".
	 */
	public static String extractPhoneDigits(String num) {
		if ( TextUtils.isEmpty(num) ) {
			return "";
		}
		num = stripCountryCode(num);
		String res = "";
		boolean prefixAllowed = false;
		for ( int i = 0 ; i < num.length() ; i++ ) {
			char c = num.charAt(i);
			String s = num.substring(i, i + 1);
			if ( c >= '0' && c <= '9' ) {
				res += c;
				prefixAllowed = true;
			} else if ( s.equals("+") && prefixAllowed == false ) {
				res += c;
				prefixAllowed = true;
			}
		}
		return res;
	}

	/**
	 * Removes only a leading "+86"; "0086" numbers come back unchanged.
	 */
	public static String stripCountryCode(String num) {
		if ( TextUtils.isEmpty(num) ) {
			return "";
		}
		if ( num.startsWith("+86") ) {
			num = num.substring(3);
		}
		return num;
	}

	/**
	 * Removes one trailing 省, 市, 县 or 区 when at least one character remains: "北京市" gives "北京",
	 * while a lone "市" stays. Null or empty input gives "".
	 */
	public static String stripAdminSuffix(String s) {
		if ( !TextUtils.isEmpty(s) ) {
			if ( s.length() >= 2 && (s.endsWith("省") || s.endsWith("市") || s.endsWith("县") || s.endsWith("区")) ) {
				s = s.substring(0, s.length() - 1);
			}
		}
		if ( TextUtils.isEmpty(s) ) {
			s = "";
		}
		return s;
	}

	/**
	 * Comparator for contact names. Strings equal ignoring case give 0. An empty string sorts
	 * first, and a string that extends the other sorts after it ("abc" after "ab"). Otherwise the
	 * first differing characters are compared by their uppercase pinyin: "李" vs "王" compares "LI"
	 * with "WANG" and gives -1, and "b" vs "李" compares "B" with "LI".
	 */
	public static int comparePinyinOrder(String s1 , String s2) {
		if ( TextUtils.isEmpty(s1) ) {
			s1 = "";
		}
		if ( TextUtils.isEmpty(s2) ) {
			s2 = "";
		}
		if ( s2.equalsIgnoreCase(s1) ) {
			return 0;
		}
		s1 = s1.toLowerCase(Locale.ENGLISH);
		s2 = s2.toLowerCase(Locale.ENGLISH);

		int len1 = s1.length();
		int len2 = s2.length();
		int len = Math.min(len1 , len2);
		if ( len == 0 ) {
			if ( len1 == 0 ) {
				return -1;
			} else {
				return 1;
			}
		}
		if ( s1.startsWith(s2) ) {
			return 1;
		}
		if ( s2.startsWith(s1) ) {
			return -1;
		}
		for ( int i = 0 ; i < len ; i++ ) {
			String ch1 = s1.substring(i, i + 1);
			String ch2 = s2.substring(i, i + 1);
			if ( !ch1.equals(ch2) ) {
				String py1 = toPinyinInitials(ch1);
				String py2 = toPinyinInitials(ch2);
				// Different characters with the same reading, such as two that both give "ZHANG",
				// do not decide the order. If no later character differs, the method returns 0
				// even though the strings differ.
				if ( py1.compareTo(py2) > 0 ) {
					return 1;
				} else if ( py1.compareTo(py2) < 0 ) {
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Drops "+86" and every non-digit, including a '+': "+86 138-0013" gives "1380013", "+1 555"
	 * gives "1555".
	 */
	public static String phoneDigitsNoCountry(String phone) {
		if ( TextUtils.isEmpty(phone) ) {
			return "";
		}
		phone = stripCountryCode(phone);
		String res = "";
		for ( int i = 0 ; i < phone.length() ; i++ ) {
			if ( phone.charAt(i) >= '0' && phone.charAt(i) <= '9' ) {
				res += phone.charAt(i);
			}
		}
		return res;
	}

	/**
	 * For a content uri, reads the "_data" column of the first row; the result is "" when the
	 * query gives no cursor or no rows. Other uris return their path. A null uri takes the else
	 * branch, so callers must pass a non-null uri.
	 */
	public static String getFilePathFromUri(Context context , Uri uri) {
		String mediaPath = "";
		if ( uri != null && "content".equals(uri.getScheme()) ) {
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uri , new String[] { "_data" } , null , null , null);
			if ( cursor != null ) {
				try {
					if ( cursor.moveToFirst() ) {
						mediaPath = cursor.getString(0);
					}
				} finally {
					// Closing in finally releases the cursor even if reading the column throws.
					cursor.close();
				}
			}
		} else {
			// 非content类型的uri直接取路径
			mediaPath = uri.getPath();
		}

		return mediaPath;
	}

	public static String stripNonDigits(String source) {
		String dest = "";
		Pattern pattern = Pattern.compile(StringMatcher.NON_DIGIT_PATTERN);
		Matcher matcher = pattern.matcher(source);
		// Deletes every non-digit, so "a1-2 b3" gives "123".
		dest = matcher.replaceAll("").trim().toString();
		return dest;
	}

	/**
	 * 将电话号码格式化为带“-”的字符串
	 *
	 * @param phone 号码
	 * @param countryCode 国家代码
	 * @return
	 */
	public static String formatPhoneWithDashes(String phone , String countryCode) {
		String newPhone = phone;
		// For "86", digits are grouped 3-4-rest: "13800138000" gives "138-0013-8000". Exactly 7
		// digits gives "123-4567-", 4 to 6 give "123-456", 3 gives "123-", and fewer stay
		// unchanged. countryCode must be non-null.
		if ( countryCode.equals("86") ) {
			if ( phone.length() >= 8 ) {
				newPhone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7);
			} else if ( phone.length() >= 7 ) {
				newPhone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-";
			} else if ( phone.length() >= 4 ) {
				newPhone = phone.substring(0, 3) + "-" + phone.substring(3);
			} else if ( phone.length() >= 3 ) {
				newPhone = phone.substring(0, 3) + "-";
			}
		} else {
			// Other countries get groups of three: "123456" gives "123-456-" and "12345" gives
			// "123-45". Under three digits count is 0 and the substring starts at 0, so "12" stays
			// "12".
			int count = phone.length() / 3;
			String newStr = "";
			for ( int i = 0 ; i < count ; i++ ) {
				newStr += phone.substring(3 * i, 3 * i + 3) + "-";
			}
			if ( phone.length() % 3 != 0 ) {
				newStr += phone.substring(3 * (count - 1) + 3);
			}
			newPhone = newStr;
		}
		return newPhone;
	}

	/**
	 * 根据百分比随机取一个平台
	 *
	 * @param name2range
	 * @return
	 */
	public static String pickRandomPlatform(Map<String , String> name2range) {
		String platform = OTHER_TAG;
		double random = Math.random();
		Iterator<Map.Entry<String , String>> iter = name2range.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry<String , String> entry = iter.next();
			String[] range = entry.getValue().split(",");
			Float start = Float.valueOf(range[ 0 ]);
			Float end = Float.valueOf(range[ 1 ]);
			if ( random >= start && random < end ) {
				platform = entry.getKey();
				break;
			}
		}
		AppLogger.info(OTHER_TAG , "StrTool--generatePlatform--name2range:" + name2range.toString() + ",random:" + random + "," + platform);
		return platform;
	}

	public static String selectAdPlatform(String configStr , String[] platforms) {
		// Rotation is chosen by array reference, not contents: only ALL_PLATFORMS (or its alias)
		// and GDT_TOUTIAO_PLATFORMS turn it on. With rotation, the candidates become the persisted
		// list of platforms not yet picked this round.
		boolean dynamic = false;
		if ( platforms == ALL_PLATFORMS )
			dynamic = true;
		boolean dynamicSplash = false;
		if ( platforms == GDT_TOUTIAO_PLATFORMS )
			dynamicSplash = true;

		if ( dynamic ) {
			String fileName = "hangup";
			// Loaded only once per process; the file holds the serialized ArrayList, and when it
			// is missing the list starts from the passed array.
			if ( HANGUP_PLATFORMS == null ) {
				File file = FileStore.getFilesFile("obj" , fileName);
				Object object = FileStore.readObjectFile(file);
				if ( object != null ) {
					HANGUP_PLATFORMS = (ArrayList<String>) object;
				}
				if ( HANGUP_PLATFORMS == null ) {
					HANGUP_PLATFORMS = new ArrayList<String>(Arrays.asList(platforms));
				}
			}
			platforms = new String[HANGUP_PLATFORMS.size()];
			HANGUP_PLATFORMS.toArray(platforms);
			AppLogger.info(OTHER_TAG , "StrTool--getAdPlatform--platformHangup:" + HANGUP_PLATFORMS.toString());
		}

		if ( dynamicSplash ) {
			String fileName = "splash";
			if ( SPLASH_PLATFORMS == null ) {
				File file = FileStore.getFilesFile("obj" , fileName);
				Object object = FileStore.readObjectFile(file);
				if ( object != null ) {
					SPLASH_PLATFORMS = (ArrayList<String>) object;
				}
				if ( SPLASH_PLATFORMS == null ) {
					SPLASH_PLATFORMS = new ArrayList<String>(Arrays.asList(platforms));
				}
			}
			platforms = new String[SPLASH_PLATFORMS.size()];
			SPLASH_PLATFORMS.toArray(platforms);
			AppLogger.info(OTHER_TAG , "StrTool--getAdPlatform--platformSplash:" + SPLASH_PLATFORMS.toString());
		}

		// configStr looks like "gdt:30/toutiao:70". A segment is used only when its name, the text
		// before the first colon, is in the candidate list. "gdt" also needs GdtAdManager to
		// report a domestic channel.
		String[] arr = configStr.split("/");

		Map<String , Float> name2percent = new HashMap<String , Float>();
		float sumPercent = 0;
		for ( int j = 0 ; j < arr.length ; j++ ) {
			String str = arr[ j ];
			boolean patternAvaiable = matchesRegex("[\\s\\S]+:\\d+" , str);
			if ( patternAvaiable ) {
				String platform = str.substring(0, str.indexOf(":"));
				boolean available = false;
				for ( int i = 0 ; i < platforms.length ; i++ ) {
					if ( platforms[ i ].equals(platform) ) {
						// 广点通只在国内渠道可用
						if ( !platform.equals(StringMatcher.GDT_PLATFORM) || (GdtAdManager.isDomesticChannel == true) ) {
							available = true;
						}
						break;
					}
				}
				if ( available ) {
					String strPercent = str.substring(str.indexOf(":") + 1);
					float percent = Float.valueOf(strPercent);
					// The sum takes every usable weight, including zeros, but only positive
					// weights get a range.
					sumPercent += percent;
					if ( percent > 0 ) {
						name2percent.put(platform, percent);
					}
				}
			}
		}
		AppLogger.info(OTHER_TAG , "StrTool--getAdPlatform--name2percent:" + name2percent.toString());
		float sum = 0;
		// 一个范围
		Map<String , String> name2range = new HashMap<String , String>();
		for ( int i = 0 ; i < platforms.length ; i++ ) {
			String platform = platforms[ i ];
			if ( name2percent.containsKey(platform) == true ) {
				Float start = sum;
				// Weights are scaled by their sum and laid out in candidate order. Example:
				// candidates {gdt, toutiao} and "gdt:30/toutiao:70/self:5" give gdt "0.0,0.3" and
				// toutiao "0.3,1.0"; "self" is skipped because it is not a candidate. With no
				// positive weight the map stays empty, so the division never runs and the result
				// is OTHER_TAG.
				Float end = sum + name2percent.get(platform) / sumPercent;
				String range = Float.toString(start) + "," + Float.toString(end);
				name2range.put(platform, range);
				sum = end;
			}
		}
		AppLogger.info(OTHER_TAG , "StrTool--getAdPlatform--name2range:" + name2range.toString());
		String adPlatform = OTHER_TAG;
		adPlatform = pickRandomPlatform(name2range);

		// 已选中的平台从轮换列表中移除，列表用尽后重置
		if ( dynamic || dynamicSplash ) {
			if ( dynamic ) {
				HANGUP_PLATFORMS.remove(adPlatform);
				// OTHER_TAG means no rotated platform could be chosen, so the round is abandoned
				// and the list refilled below.
				if ( adPlatform.equals(StringMatcher.OTHER_TAG) ) {
					HANGUP_PLATFORMS.clear();
				}
				if ( HANGUP_PLATFORMS.size() <= 0 ) {
					// The refill leaves out the platform just shown, so a finished round does not
					// repeat it at once. The list is written back to its file after every rotated
					// call.
					HANGUP_PLATFORMS = new ArrayList<String>(Arrays.asList(ALL_PLATFORMS));
					HANGUP_PLATFORMS.remove(adPlatform);
				}
				File file = FileStore.getFilesFile("obj" , "hangup");
				FileStore.writeObjectToFile(HANGUP_PLATFORMS, file);
			}
			if ( dynamicSplash ) {
				SPLASH_PLATFORMS.remove(adPlatform);
				if ( adPlatform.equals(StringMatcher.OTHER_TAG) ) {
					SPLASH_PLATFORMS.clear();
				}
				if ( SPLASH_PLATFORMS.size() <= 0 ) {
					// Unlike the hangup list, the splash refill keeps every platform, including
					// the one just picked.
					SPLASH_PLATFORMS = new ArrayList<String>(Arrays.asList(GDT_TOUTIAO_PLATFORMS));
				}
				File file = FileStore.getFilesFile("obj" , "splash");
				FileStore.writeObjectToFile(SPLASH_PLATFORMS, file);
			}
		}
		return adPlatform;

	}

	/**
	 * Takes the first FIND_BAN_ITEMS entry that starts with the channel and returns it from the
	 * colon on: channel "c1" with "c1:gdt" gives ":gdt". A setting of "0" or an empty setting
	 * gives "". The channel is matched up to the colon, so "c1" does not take a "c10" entry.
	 */
	public static String getFindBanPlatform() {
		String channel = MyApplication.getInstance().getChannel();
		String configStr = AppPreferences.getInstance().getStringWithDefault("FIND_BAN_ITEMS");
		if ( TextUtils.isEmpty(configStr) == false && configStr.equals("0") == false ) {
			String patternStr = KEY_VALUE_LIST_PATTERN;
			while ( true ) {
				// Unless the whole setting passes the loose key:value check, no entry is searched
				// and "" is returned.
				if ( matchesRegex(patternStr , configStr + "/") == true ) {
					String[] arr = configStr.split("/");
					for ( int i = 0 ; i < arr.length ; i++ ) {
						if ( arr[ i ] != null && arr[ i ].startsWith(channel + ":") ) {
							int index = arr[ i ].indexOf(":");
							return arr[ i ].substring(index);
						}
					}
				} else {
					break;
				}
				break;
			}
		}
		return "";
	}

	/**
	 * Returns the first toneless reading of a Chinese character, or null when the library gives
	 * none, as for letters, digits and punctuation. Unlike toPinyinWithSeparator, no v-character
	 * style is set here, so the library default applies.
	 */
	public static String toPinyinFirst(char argCh) {
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String[] arr = null;
		try {
			arr = PinyinHelper.toHanyuPinyinStringArray(argCh , defaultFormat);
		} catch ( BadHanyuPinyinOutputFormatCombination e ) {
			e.printStackTrace();
		}
		if ( arr == null ) {
			return null;
		}
		return arr[ 0 ];
	}

	/**
	 * Wraps matched characters of text in font tags coloured with the theme colour; a few
	 * strategies are tried in turn and the first hit returns. A query that is neither all digits
	 * nor all letters and has no Chinese character, such as "a-1" or "a1", is highlighted
	 * literally wherever it occurs. Otherwise the match is tried in turn on cleaned text, on
	 * pinyin initials and on full pinyin. With no hit, text comes back unchanged.
	 */
	public static String highlightMatch(String text , String matchstr , Context context) {
		int colorID = UiStyleUtils.getCurrentBaseColor(context);
		// 匹配串既非纯数字也非纯字母且不含汉字时，直接按原串高亮
		boolean isSymbolMatch = false;
		// String.matches tests the whole string, so "^[0-9]*" means all digits (or empty), not
		// just a leading digit.
		if ( !matchstr.matches("^[0-9]*") && !matchstr.matches("^[a-zA-Z]*") ) {
			isSymbolMatch = true;
		} else {
			isSymbolMatch = false;
		}

		for ( int i = 0 ; i < matchstr.length() ; ++i ) {
			String s2 = toPinyinFirst(matchstr.charAt(i));
			if ( s2 != null ) {
				isSymbolMatch = false;
				break;
			}
		}
		if ( isSymbolMatch && text.contains(matchstr) && TextUtils.isEmpty(matchstr) == false ) {
			text = text.replace(matchstr, "<font color=" + colorID + ">" + matchstr + "</font>");
			return text;
		}

		// The query keeps only digits, letters and characters with a pinyin reading, then is
		// lowercased, so "Li Ming" becomes "liming".
		for ( int i = 0 ; i < matchstr.length() ; ++i ) {
			String split = matchstr.substring(i, i + 1);
			char ch = matchstr.charAt(i);
			if ( !split.matches("^[0-9]*") && !split.matches("^[a-zA-Z]*") && toPinyinFirst(ch) == null ) {
				matchstr = matchstr.replace(split, " ");
			}
		}
		matchstr = matchstr.replace(" ", "");
		matchstr = matchstr.toLowerCase();

		String res = "";
		// index记录清理后每个字符在原文中的位置
		List<Integer> index = new ArrayList<Integer>();
		List<Integer> hightLightIndex = new ArrayList<Integer>();
		String cleanText = text;
		for ( int i = 0 ; i < cleanText.length() ; ++i ) {
			String split = cleanText.substring(i, i + 1);
			char ch = cleanText.charAt(i);
			if ( !split.matches("^[0-9]*") && !split.matches("^[a-zA-Z]*") && toPinyinFirst(ch) == null ) {
				cleanText = cleanText.replace(split, " ");
			} else {
				// index.get(k) is the position in text of the k-th kept character; all three
				// strategies use it to map match positions back to text.
				index.add(i);
			}
		}
		cleanText = cleanText.replace(" ", "");
		cleanText = cleanText.toLowerCase();

		// Direct match: highlighting starts at the original position of the match and walks
		// forward, skipping dropped characters until as many kept characters as the query has are
		// marked. Example: text "Li-Ming", query "im" marks 'i' at 1, skips '-', and marks 'M' at
		// 3.
		if ( cleanText.contains(matchstr) && TextUtils.isEmpty(matchstr) == false ) {
			int start = cleanText.indexOf(matchstr);
			hightLightIndex.add(index.get(start));
			int function = 0;
			int matched = 1;
			while ( matched < matchstr.length() ) {
				int pos = index.get(start) + 1 + function;
				String pp = text.substring(pos, pos + 1);
				char ch = text.charAt(pos);
				++function;
				if ( !pp.matches("^[0-9]*") && !pp.matches("^[a-zA-Z]*") && toPinyinFirst(ch) == null ) {
					continue;
				}
				hightLightIndex.add(pos);
				++matched;
			}
			for ( int i = 0 ; i < text.length() ; ++i ) {
				if ( hightLightIndex.contains(i) ) {
					res += "<font color=" + colorID + ">" + text.substring(i, i + 1) + "</font>";

				} else {
					res += text.substring(i, i + 1);
				}
			}
			text = res;
			return text;
		}

		// One letter per kept character: the first pinyin letter for Chinese, the character itself
		// otherwise. Positions line up with cleanText, so "张三" gives "zs" and the query "zs" marks
		// both characters.
		String firstPinYinStr = "";
		for ( int i = 0 ; i < cleanText.length() ; i++ ) {
			char c = cleanText.charAt(i);
			String pinyinStr = toPinyinFirst(c);
			if ( pinyinStr == null ) {
				firstPinYinStr += cleanText.substring(i, i + 1);
			} else {
				firstPinYinStr += pinyinStr.substring(0, 1);
			}
		}
		if ( firstPinYinStr.contains(matchstr) && TextUtils.isEmpty(matchstr) == false ) {
			int start = firstPinYinStr.indexOf(matchstr);
			hightLightIndex.add(index.get(start));
			int function = 1;
			int matched = 1;
			while ( matched < matchstr.length() ) {
				int pos = index.get(start) + function;
				String pp = text.substring(pos, pos + 1);
				char ch = text.charAt(pos);
				++function;
				if ( !pp.matches("^[0-9]*") && !pp.matches("^[a-zA-Z]*") && toPinyinFirst(ch) == null ) {
					continue;
				}
				hightLightIndex.add(pos);
				++matched;
			}
			for ( int i = 0 ; i < text.length() ; ++i ) {
				if ( hightLightIndex.contains(i) ) {
					res += "<font color=" + colorID + ">" + text.substring(i, i + 1) + "</font>";

				} else {
					res += text.substring(i, i + 1);
				}
			}
			text = res;
			return text;
		}

		// Full-pinyin match: Chinese characters in the query become whole syllables.
		// allPinYinIndex maps every letter of allPinYinStr back to its cleanText position.
		String matchPinYinStr = "";
		for ( int i = 0 ; i < matchstr.length() ; i++ ) {
			char c = matchstr.charAt(i);
			String pinyinStr = toPinyinFirst(c);
			if ( pinyinStr == null ) {
				matchPinYinStr += c;
			} else {
				matchPinYinStr += pinyinStr;
			}
		}
		matchstr = matchPinYinStr;
		List<Integer> allPinYinIndex = new ArrayList<Integer>();
		String allPinYinStr = "";
		for ( int i = 0 ; i < cleanText.length() ; i++ ) {
			char ch = cleanText.charAt(i);
			String pinyinStr = toPinyinFirst(ch);
			if ( pinyinStr == null ) {
				allPinYinStr += cleanText.substring(i, i + 1);
				allPinYinIndex.add(i);
			} else {
				allPinYinStr += pinyinStr;
				for ( int k = 0 ; k < pinyinStr.length() ; k++ ) {
					allPinYinIndex.add(i);
				}
			}
		}

		// The matched letters' first and last positions map through allPinYinIndex and index to
		// text, and every kept character between is marked. Example: text "张三" gives "zhangsan";
		// query "angs" spans letters 2 to 5, which belong to characters 0 and 1, so both are
		// highlighted. A query may therefore begin inside a syllable.
		if ( allPinYinStr.contains(matchstr) && TextUtils.isEmpty(matchstr) == false ) {
			int start = allPinYinStr.indexOf(matchstr);
			int end = allPinYinStr.indexOf(matchstr) + matchstr.length() - 1;

			int startHightLightIndex = index.get(allPinYinIndex.get(start));
			int endHightLightIndex = index.get(allPinYinIndex.get(end));

			hightLightIndex.add(startHightLightIndex);

			for ( int j = 1 ; j < (endHightLightIndex - startHightLightIndex + 1) ; ++j ) {
				String pp = text.substring(startHightLightIndex + j, startHightLightIndex + j + 1);
				char ch = text.charAt(startHightLightIndex + j);
				if ( !pp.matches("^[0-9]*") && !pp.matches("^[a-zA-Z]*") && toPinyinFirst(ch) == null ) {
					continue;
				}
				hightLightIndex.add(startHightLightIndex + j);
			}
			for ( int i = 0 ; i < text.length() ; ++i ) {
				if ( hightLightIndex.contains(i) ) {
					res += "<font color=" + colorID + ">" + text.substring(i, i + 1) + "</font>";

				} else {
					res += text.substring(i, i + 1);
				}
			}
			text = res;
			return text;
		}

		return text;
	}

	/**
	 * Digits-only form of highlightMatch: non-digits are dropped from the query and skipped in
	 * text. Example: text "138-0013-8000" with query "0013" finds "0013" at kept digit 3, which is
	 * text position 4, and marks positions 4 to 7. With no match, the rebuilt string equals text.
	 */
	public static String highlightDigitsMatch(String text , String matchstr , Context context) {
		int colorID = UiStyleUtils.getCurrentBaseColor(context);

		for ( int i = 0 ; i < matchstr.length() ; ++i ) {
			String split = matchstr.substring(i, i + 1);
			if ( !split.matches("^[0-9]*") ) {
				matchstr = matchstr.replace(split, " ");
			}
		}
		matchstr = matchstr.replace(" ", "");

		String res = "";
		List<Integer> index = new ArrayList<Integer>();
		List<Integer> hightLightIndex = new ArrayList<Integer>();
		String cleanText = text;
		for ( int i = 0 ; i < cleanText.length() ; ++i ) {
			String split = cleanText.substring(i, i + 1);
			if ( !split.matches("^[0-9]*") ) {
				cleanText = cleanText.replace(split, " ");
			} else {
				index.add(i);
			}
		}
		cleanText = cleanText.replace(" ", "");

		if ( cleanText.contains(matchstr) && TextUtils.isEmpty(matchstr) == false ) {
			int start = cleanText.indexOf(matchstr);
			hightLightIndex.add(index.get(start));
			int function = 0;
			int matched = 1;
			while ( matched < matchstr.length() ) {
				int pos = index.get(start) + 1 + function;
				++function;
				if ( text.substring(pos, pos + 1).matches("^[0-9]*") ) {
					hightLightIndex.add(pos);
					++matched;
				}
			}
		}
		for ( int i = 0 ; i < text.length() ; ++i ) {
			if ( hightLightIndex.contains(i) ) {
				res += "<font color=" + colorID + ">" + text.substring(i, i + 1) + "</font>";

			} else {
				res += text.substring(i, i + 1);
			}
		}
		text = res;
		return text;
	}

	// 加密当前时间戳，格式：yyyy,MM,dd,HH,mm
	public static String encryptTimeToken(String sk) {
		SimpleDateFormat df = DateUtil.newChinaDateFormat(ENCRYPT_TIME_FORMAT);
		String s = df.format(new Date());
		// The stamp is encrypted with CipherUtil under key sk, and NO_WRAP keeps the Base64 token
		// on one line with no trailing newline.
		String encryptTime = Base64.encodeToString(CipherUtil.encrypt(s.getBytes(), sk), Base64.NO_WRAP);
		return encryptTime;
	}

	public static String extractHost(String url){
		if(url == null){
			return "";
		}
		String result = url;
		try {
			String patternStr =  URL_PREFIX_PATTERN + "?";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(url);
			matcher.find();
			result = matcher.group();
			result = result.replaceAll(HTTP_SCHEME_PATTERN, "");
			result = result.replaceAll(PORT_PATTERN, "");
			result = result.replaceAll("/", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int parseIntOr(String str , int sec) {
		int ret = sec;
		// Only all-digit strings are parsed, so "12a", "-5", "" and null give the default. An
		// all-digit value beyond int range makes parseInt throw NumberFormatException, which is
		// not caught here.
		if ( StringMatcher.matchesRegex(StringMatcher.DIGIT_PATTERN + "+" , str) == true ) {
			ret = Integer.parseInt(str);
		}
		return ret;
	}

	/**
	 * Given the reformatted text oldText and the field still showing its current text, returns
	 * where the cursor should go in oldText. If the digits themselves changed, the cursor goes to
	 * the end. Otherwise the digits before the cursor are counted, and the cursor moves past each
	 * separator in oldText that falls at or before that many digits.
	 */
	public static int adjustCursorForDashes(String oldText , EditText edit) {
		int location = edit.getSelectionStart();
		if ( location < 0 ) {
			location = 0;
		}

		int newLocation = location;
		int newTextLength = oldText.length();

		String preStr = edit.getText().toString();
		// 数字内容变化时光标移到末尾
		if ( !digitsOnly(preStr).equals(digitsOnly(oldText)) ) {
			return newTextLength;
		}

		for ( int i = 0 ; i < location ; ++i ) {
			if ( (preStr.charAt(i) == '-') || (preStr.charAt(i) == ' ') ) {
				--newLocation;
			}
		}

		// location1 is the number of digits before the cursor. Example: field "1380013", cursor 4,
		// new text "138-0013": the dash at index 3 has 3 digits before it, 3 <= 4, so the cursor
		// becomes 5, just after "138-0".
		int location1 = newLocation;

		List<Integer> realLocation = new ArrayList<Integer>();

		for ( int i = 0 ; i < oldText.length() ; ++i ) {
			if ( (oldText.charAt(i) == '-') || (oldText.charAt(i) == ' ') ) {
				// i minus the separators already seen gives how many digits precede this separator
				// in oldText.
				int pos = i - realLocation.size();
				if ( pos <= location1 ) {
					++newLocation;
					realLocation.add(pos);
				} else {
					break;
				}
			}
		}
		location = newLocation;

		if ( location < 0 ) {
			location = 0;
		}

		if ( location <= newTextLength ) {
			return location;
		} else {
			return newTextLength;
		}
	}

	/**
	 * Letters are kept as they are, Chinese characters become their whole first reading, and all
	 * else is copied; the result is uppercased, so "张a1" gives "ZHANGA1". comparePinyinOrder calls
	 * it one character at a time.
	 */
	public static String toPinyinInitials(String chinese) {
		String pinyinStr = "";
		if ( TextUtils.isEmpty(chinese) ) {
			return "";
		}
		for ( int i = 0 ; i < chinese.length() ; ++i ) {
			String s1 = chinese.substring(i, i + 1);

			char ch = chinese.charAt(i);
			if ( matchesRegex(StringMatcher.LETTERS_PATTERN, s1) ) {
				pinyinStr += s1;
			} else {
				String s2 = toPinyinFirst(ch);
				if ( TextUtils.isEmpty(s2) ) {
					pinyinStr += ch;
				} else {
					pinyinStr += s2;
				}
			}
		}
		pinyinStr = pinyinStr.toUpperCase(Locale.ENGLISH);
		return pinyinStr;
	}

	/**
	 * Returns toutiao position ids in round-robin order. The first call with a non-empty result
	 * caches the ids for the keys "toutiao", "ttcf" and "ttmf" from the AD_POS_ID setting.
	 * Example: ids [A, B] with increase true return A, then B, then A. If nothing is configured
	 * the result is "", the increase step throws on modulo by zero, and the catch absorbs it.
	 */
	public static String nextTtPosId(boolean increase) {
		String posTT = "";
		try {
			if ( TT_POS_TO_PLATFORM.size() <= 0 ) {
				String[] ttPlatforms = { TOUTIAO_PLATFORM , StringMatcher.TT_CF_POS , StringMatcher.TT_MF_POS };
				for ( int i = 0 ; i < ttPlatforms.length ; ++i ) {
					String platform = ttPlatforms[ i ];
					String allId = AppPreferences.getInstance().getStringWithDefault("AD_POS_ID");
					String pos = findValueByPrefix(platform, allId);
					if ( TextUtils.isEmpty(pos) == false ) {
						TT_POS_TO_PLATFORM.put(pos, platform);
						TT_POS_IDS.add(pos);
					}
				}
			}
			String current = "";
			if ( TT_POS_TO_PLATFORM.size() > 0 ) {
				current = TT_POS_IDS.get(TT_POS_INDEX % TT_POS_TO_PLATFORM.size());
			}
			AppLogger.info(OTHER_TAG , "indexTT:" + TT_POS_INDEX + ",posId:" + current);
			if ( increase ) {
				TT_POS_INDEX = (++TT_POS_INDEX) % TT_POS_TO_PLATFORM.size();
			}
			posTT = current;

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return posTT;
	}

	public static String getChineseDateWeekLabel() {
		Calendar cld = Calendar.getInstance();
		cld.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		// Calendar numbers Sunday as 1 through Saturday as 7, which the chain maps to the Chinese
		// weekday names.
		String week = String.valueOf(cld.get(Calendar.DAY_OF_WEEK));
		
		if ("1".equals(week)) {
			week = "日";
		} else if ("2".equals(week)) {
			week = "一";
		} else if ("3".equals(week)) {
			week = "二";
		} else if ("4".equals(week)) {
			week = "三";
		} else if ("5".equals(week)) {
			week = "四";
		} else if ("6".equals(week)) {
			week = "五";
		} else if ("7".equals(week)) {
			week = "六";
		}

		SimpleDateFormat sf = new SimpleDateFormat("MM.dd");
		sf.setTimeZone(cld.getTimeZone());
		// The result reads "MM.dd/周<weekday>/<lunar text>". Month, day and weekday use GMT+8,
		// while the lunar part gets a fresh Calendar in the default zone.
		String res = sf.format(cld.getTime()) + "/" + "周" + week + "/" + new LunarCalendar(Calendar.getInstance()).toString();

		return res;
	}

	public static SimpleDateFormat newDateFormat(String format){
		// Locale.ENGLISH keeps digits and month names ASCII whatever the device locale is, and the
		// time zone is the device default.
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format, Locale.ENGLISH);
		simpleFormat.setTimeZone(TimeZone.getDefault());
		return simpleFormat;
	}

	public static SimpleDateFormat newDateFormatInZone(String format , String zone) {
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format , Locale.ENGLISH);
		// Java's TimeZone.getTimeZone falls back to GMT for an unknown zone id.
		simpleFormat.setTimeZone(TimeZone.getTimeZone(zone));
		return simpleFormat;
	}
	
	/**
	 * Section letter for contact lists: uppercase first letter ("bob" gives "B"), first pinyin
	 * letter for Chinese ("张三" gives "Z"), "#" for anything else such as digits or symbols, and ""
	 * for empty input.
	 */
	public static String firstLetterIndex(String name) {
		String firstLetter = "#";

		if ( TextUtils.isEmpty(name) ) {
			return "";
		}

		if ( name.length() > 0 ) {
			String sub = name.substring(0, 1);
			if ( matchesRegex(StringMatcher.LETTERS_PATTERN, sub) ) {
				firstLetter = sub.toUpperCase(Locale.ENGLISH);
			} else {
				String firstPinyin = StringMatcher.toPinyinFirst(name.charAt(0));
				if ( TextUtils.isEmpty(firstPinyin) == false ) {
					firstLetter = firstPinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
				}
			}
		}
		return firstLetter;
	}

	public static boolean isInternationalNumber(String phone) {
        // "00852..." and "+1..." count as international; numbers starting "0086" or "+86" do not.
        // phone must be non-null.
        return (phone.startsWith("00") || phone.startsWith("+")) && !phone.startsWith("0086")
                && !phone.startsWith("+86");
    }
	
	/**
	   * 判断字符串是否为空或者前后都没有空格
	   * @param text 需要判断的字符串
	   * @return 为空或前后无空格时返回true，否则返回false
	   */
	  public static boolean isTrimmedOrEmpty(String text) {
		  return TextUtils.isEmpty(text) || !text.startsWith(" ") && !text.endsWith(" ");
	  }

	public static String getAdPosId(String prefix , String argString) {
		return findValueByPrefix(prefix , argString);
	}

	public static String getJsonValue(String prefix , String argString) {
		return findValueByPrefix(prefix , argString);
	}

	public static boolean matches(String pattern , String str) {
		return matchesRegex(pattern , str);
	}

	/**
	 * Exactly 11 digits starting with 1; spaces, dashes or a country prefix make it fail, so clean
	 * the number first with normalizePhone.
	 */
	public static boolean isMobileNumber(String number) {
		return matchesRegex(MOBILE_PATTERN , number);
	}

	/**
	 * The array reference passes through unchanged, so rotation still applies when ALL_PLATFORMS
	 * or GDT_TOUTIAO_PLATFORMS is given.
	 */
	public static String pickByPercentage(String configStr , String[] platforms) {
		return selectAdPlatform(configStr , platforms);
	}

	public static SimpleDateFormat getDateFormat(String format) {
		return newDateFormat(format);
	}

	public static void log(String log) {
		logCurrentTime(log);
	}

}
