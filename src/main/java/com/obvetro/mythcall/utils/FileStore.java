/*
 * Turns server responses saved on disk into app data, and keeps a few local records up to date.
 * writeInterfaceConfig stores a JSON text in the cache "interface" subdirectory and records its
 * write time in AppPreferences. readInterfaceConfig reads that text back, and each load method
 * parses one such config into lists, maps or sparse arrays, returning an empty result until the
 * matching config has been written. Balance and activity records go the other way, as small XML
 * documents in the cache root that are written and read under shared string locks; saveBalanceInfo
 * also compares the old record with the new one to update coin counters and the cached portrait.
 * Two static sparse arrays hold VIP data between calls, and the remaining helpers find, create,
 * copy and delete cache or files paths and read or write serialized objects.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;

import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.FindItem;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.SellPackage;
import com.obvetro.mythcall.ui.FindActivity;
import com.obvetro.mythcall.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Static helpers for the app's on-disk state: interface JSON configs under the cache "interface"
 * directory, the balance and activities XML files, serialized objects, and lookup of cache and
 * files directories that prefer external storage. Stored names are passed through
 * FileNameUtils.toFileName.
 */
public class FileStore {

    /**
     * These names are passed through FileNameUtils.toFileName when stored, so the file on disk is not
     * named literally.
     */
    public static final String sysParamsFileName = "sysParams.xml";
    /**
     * availableActivitiesFileName and balanceFileName are kept directly in the cache root through
     * getCacheFile and findCacheFile. The sysParams, discoveryItems, goods, recommendApps,
     * sellPackages and vipLevels names are configs kept in the interfaceDirName subdirectory.
     */
    public static final String availableActivitiesFileName = "availableActivities.xml";
    public static final String discoveryItemsFileName = "discoveryItems.xml";
    public static final String goodsFileName = "goods.xml";
    public static final String recommendAppsFileName = "recommendApps.xml";
    public static final String sellPackagesFileName = "sellPackages.xml";
    public static final String vipLevelsFileName = "vipLevelsList.xml";
    public static final String balanceFileName = "balance.xml";
    public static final String errorReportZipName = "errorReport.zip";

    /**
     * Subdirectory of the cache directory that holds the JSON configs. writeInterfaceConfig
     * creates it on demand through getCacheFileInDir, and readInterfaceConfig and
     * deleteCachedConfigFiles look inside it.
     */
    public static final String interfaceDirName = "interface";
    /**
     * saveBalanceInfo keeps the downloaded user portrait in this cache subdirectory, named by the
     * image URL passed through FileNameUtils.toFileName, so a changed URL gives a different file
     * name.
     */
    public static final String portraitDirName = "portrait";
    public static final String portraitImageName = "portrait";
    public static final String balanceBgDirName = "balancebg";
    public static final String balanceBgImageName = "balancebg";
    public static final String errorDirName = "error";
    public static final String noteDirName = "note";
    public static final String toutiaoDirName = "toutiao";
    public static final String crashDirName = "crash";
    public static final String logDirName = "log";
    /**
     * writeStringToCache and readCachedString pass the literal "if", the same value as this
     * constant, to getFilesDirFile, so those strings live in the internal files directory and not
     * in a cache directory.
     */
    public static final String ifDirName = "if";
    public static final String toutiaoDefaultImageName = "toutiao_default_image";
    public static final String appsDirName = "apps";
    public static final String contactDirName = "contact";
    public static final String objDirName = "obj";
    public static final String hangupDirName = "hangup";
    public static final String splashDirName = "splash";

    /**
     * Per-VIP-level lists of good names, keyed by vipLevel. loadVipGoodNames replaces this with a
     * fresh array on each call, and nothing else in this class reads it.
     */
    private static SparseArray<List<String>> vipGoodNamesCache = new SparseArray<List<String>>();

    /**
     * Per-VIP-level maps of string attributes, filled by loadVipLevelInfo and handed to callers as
     * this same instance. It is merged into, not cleared, on reload, so its entries last as long
     * as the process.
     */
    private static SparseArray<Map<String,String>> vipLevelInfo = new SparseArray<Map<String,String>>();

    //fixed params

    public static final String FEE_PER_MIN = "FEE_PER_MIN";  //通话费用
    /**
     * Each constant from here down is both the JSON key inside the "sysParams" object and the key
     * of the map built by loadSysParams, so changing a value changes both what is read from the
     * config and what callers must look up.
     */
    public static final String SHARE_GET_MIN = "SHARE_GET_MIN";
    public static final String SHARE_GET_MIN_INTERVAL = "SHARE_GET_MIN_INTERVAL";
    public static final String SIGN_GET_MIN_MAX = "SIGN_GET_MIN_MAX";
    public static final String SIGN_GET_MIN_NORMAL_VIDEO = "SIGN_GET_MIN_NORMAL_VIDEO";
    public static final String SIGN_GET_MIN_NORMAL = "SIGN_GET_MIN_NORMAL";
    public static final String SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS = "SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS";
    public static final String INVITE_REG_GET_MIN = "INVITE_REG_GET_MIN";
    public static final String COMMENT_GET_MIN = "COMMENT_GET_MIN";
    public static final String COMMENT_GET_MIN_INTERVAL = "COMMENT_GET_MIN_INTERVAL";
    public static final String FIRST_RECHARGE_FREE_SCORE = "FIRST_RECHARGE_FREE_SCORE";
    public static final String REGISTER_FREE_MIN = "REGISTER_FREE_MIN";
    public static final String NEW_USER_SIP_IP_ADDR = "NEW_USER_SIP_IP_ADDR";

    public static final String COMMENT_GET_MIN_HIDDEN = "COMMENT_GET_MIN_HIDDEN";
    public static final String USER_ANNOUNCEMENT_TITLE = "USER_ANNOUNCEMENT_TITLE";
    public static final String USER_ANNOUNCEMENT_URL = "USER_ANNOUNCEMENT_URL";
    public static final String USER_ANNOUNCEMENT_IMAGE_URL = "USER_ANNOUNCEMENT_IMAGE_URL";
    public static final String SHARE_DEFAULT_CONTENT = "SHARE_DEFAULT_CONTENT";
    public static final String SHARE_DEFAULT_CONTENT_EN = "SHARE_DEFAULT_CONTENT_EN";
    public static final String SHARE_DEFAULT_URL = "SHARE_DEFAULT_URL";
    public static final String SHARE_DEFAULT_URL_INTERNATIONAL_ADR = "SHARE_DEFAULT_URL_INTERNATIONAL_ADR";
    public static final String SHARE_DEFAULT_IMG = "SHARE_DEFAULT_IMG";
    public static final String SHARE_DEFAULT_TITLE = "SHARE_DEFAULT_TITLE";
    public static final String SHARE_DEFAULT_TITLE_EN = "SHARE_DEFAULT_TITLE_EN";
    public static final String RECOMMEND_DEFAULT_CONTENT = "RECOMMEND_DEFAULT_CONTENT";
    public static final String RECOMMEND_DEFAULT_IMG = "RECOMMEND_DEFAULT_IMG";
    public static final String RECOMMEND_DEFAULT_TITLE = "RECOMMEND_DEFAULT_TITLE";
    public static final String RECOMMEND_DEFAULT_URL = "RECOMMEND_DEFAULT_URL";

    public static final String SHARE_LOTTERY_CONTENT = "SHARE_LOTTERY_CONTENT";

    public static final String SHARE_EXCHANGE_CONTENT = "SHARE_EXCHANGE_CONTENT";

    public static final String SHARE_HUNGUP_CONTENT = "SHARE_HUNGUP_CONTENT";

    public static final String SHARE_VIP_LEVEL_UP_CONTENT = "SHARE_VIP_LEVEL_UP_CONTENT";

    public static final String SHARE_EXCHANGE_PRAISE_MIN = "SHARE_EXCHANGE_PRAISE_MIN";

    public static final String SHARE_HUNGUP_PRAISE_MIN = "SHARE_HUNGUP_PRAISE_MIN";

    public static final String SHARE_VIP_LEVEL_UP_PRAISE_MIN = "SHARE_VIP_LEVEL_UP_PRAISE_MIN";

    public static final String SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE = "SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE";
    public static final String SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN = "SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN";

    public static final String LOTTERY_DAILY_SHARE_EXTRA_COUNT = "LOTTERY_DAILY_SHARE_EXTRA_COUNT";
    public static final String LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT = "LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT";
    public static final String MIN_BUY_LOTTERY_COST = "MIN_BUY_LOTTERY_COST";
    public static final String DIAL_PROMPT_RECHAREG_MIN = "DIAL_PROMPT_RECHAREG_MIN";

    public static final String ENABLE_SHORT_URL = "ENABLE_SHORT_URL";

    public static final String SHARE_LOTTERY_MIN_SCORE = "SHARE_LOTTERY_MIN_SCORE";

    public static final String PROMPT_RECHARGE_ADD_INFO = "PROMPT_RECHARGE_ADD_INFO";

    public static final String SHARE_LOTTERY_URL = "SHARE_LOTTERY_URL";

    public static final String TASK_MIN_DISPLAY_ANDROID = "TASK_MIN_DISPLAY_ANDROID";
    //发现页是否有气泡提醒有新内容
    public static final String DISCOVERY_SHOW_PROMPT = "DISCOVERY_SHOW_PROMPT";

    //允许导出通话记录的VIP等级
    public static final String RECORD_EXPORT_MIN_VIP_LEVEL = "RECORD_EXPORT_MIN_VIP_LEVEL";

    public static final String AD_CHANNEL_PERCENTAGE_ANDROID = "AD_CHANNEL_PERCENTAGE_ANDROID";
    public static final String AD_CHANNEL_PERCENTAGE_ADR_FOREIGN = "AD_CHANNEL_PERCENTAGE_ADR_FOREIGN";
    //转盘抽奖的视频广告 渠道
    public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY";
    public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN";
    public static final String AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN = "AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN";
    public static final String REWARD_AD_GET_MIN_ANDROID = "REWARD_AD_GET_MIN_ANDROID";
    public static final String DISPLAY_EARN_COINS_ADR = "DISPLAY_EARN_COINS_ADR";

    public static final String DISPLAY_POPULAR_NOVELS = "DISPLAY_POPULAR_NOVELS";
    public static final String SHOW_WX_PAY = "SHOW_WX_PAY";

    public static final String PROMPT_RECHARGE_ACTIVITY_INFO = "PROMPT_RECHARGE_ACTIVITY_INFO";

    public static final String USER_ANNOUNCEMENT_TOP_TITLE = "USER_ANNOUNCEMENT_TOP_TITLE";
    public static final String USER_ANNOUNCEMENT_TOP_NAME = "USER_ANNOUNCEMENT_TOP_NAME";
    public static final String USER_ANNOUNCEMENT_TOP_URL = "USER_ANNOUNCEMENT_TOP_URL";

    public static final String USER_ANNOUNCEMENT_TOP_TITLES = "USER_ANNOUNCEMENT_TOP_TITLES";
    public static final String USER_ANNOUNCEMENT_TOP_NAMES = "USER_ANNOUNCEMENT_TOP_NAMES";
    public static final String USER_ANNOUNCEMENT_TOP_URLS = "USER_ANNOUNCEMENT_TOP_URLS";

    public static final String PHONE_TOP_ICON = "PHONE_TOP_ICON";
    public static final String PHONE_TOP_ICON_LINK_URL = "PHONE_TOP_ICON_LINK_URL";
    public static final String PHONE_TOP_ICON_AUTO_RED_POINT = "PHONE_TOP_ICON_AUTO_RED_POINT";

    public static final String VIP_0_CALLER_NUMBER_DISP_TRY_DAY = "VIP_0_CALLER_NUMBER_DISP_TRY_DAY";

    public static final String MYSELF_HEAD_BG_IMAGE_URL = "MYSELF_HEAD_BG_IMAGE_URL";
    public static final String MYSELF_MENU_IMAGE_URL = "MYSELF_MENU_IMAGE_URL";

    public static final String EARN_MIN_EXTRA_TITLE = "EARN_MIN_EXTRA_TITLE";
    public static final String EARN_MIN_SHOW_COMMENT = "EARN_MIN_SHOW_COMMENT";
    //浮层广告

    public static final String AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT = "AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT";
    public static final String AD_CHANNEL_FLOAT_AD_ICON = "AD_CHANNEL_FLOAT_AD_ICON";
    public static final String AD_CHANNEL_FLOAT_AD_LINK_URL = "AD_CHANNEL_FLOAT_AD_LINK_URL";

    public static final String DISCOVERY_MEDIA_LIST = "DISCOVERY_MEDIA_LIST";

    public static final String TOP_DIAL_ANNOUNCEMENT_CN = "TOP_DIAL_ANNOUNCEMENT_CN";

    public static final String LANDLINE_BAN_CHANNELS = "LANDLINE_BAN_CHANNELS";

    public static final String FORCE_SHOW_NUMBER = "FORCE_SHOW_NUMBER";


    //以下是控制开关
    public static final String CONTACT = "CONTACT";
    /**
     * Of the keys below, the ones loadSysParams reads through optString become an empty string
     * when missing, except DISPLAY_IN_TRE_TAB, which becomes "0". The ones guarded by has, such as
     * FIND_BAN_ITEMS and CALLBACK_PHONES, are left out of the map entirely when missing.
     */
    public static final String SHOW_CALLBACK_WHEN_FINISH = "SHOW_CALLBACK_WHEN_FINISH";
    public static final String CALLBACK_LIMIT_DUR = "CALLBACK_LIMIT_DUR";
    public static final String CALL_VIP_USER_API_FIRST = "CALL_VIP_USER_API_FIRST";
    public static final String COMMENT_DISPLAY_RATE = "COMMENT_DISPLAY_RATE";

    public static final String AD_SPLASH_CONFIG = "AD_SPLASH_CONFIG";

    public static final String AD_FULLSCREEN_VID_CONFIG = "AD_FULLSCREEN_VID_CONFIG";

    public static final String LOGIN_SHOW_CHARGE = "LOGIN_SHOW_CHARGE";

    public static final String CHANNEL_ONLY_YOU_ZHI = "CHANNEL_ONLY_YOU_ZHI";
    public static final String CHANNEL_YOUZHI_FREE = "CHANNEL_YOUZHI_FREE";

    public static final String CHANNEL_HIDE_FREE_MIN = "CHANNEL_HIDE_FREE_MIN";

    public static final String CALLBACK_LIMIT_DUR_SPEC = "CALLBACK_LIMIT_DUR_SPEC";

    public static final String CHANNEL_ONLY_YOU_ZHI_VALID_VERSION = "CHANNEL_ONLY_YOU_ZHI_VALID_VERSION";

    public static final String CALLBACK_LIMIT_TIME = "CALLBACK_LIMIT_TIME";

    public static final String AD_CHANNEL_PERCENTAGE_MARKET = "AD_CHANNEL_PERCENTAGE_MARKET";

    public static final String HUAWEI_HIDE_GDT_AD = "HUAWEI_HIDE_GDT_AD";

    public static final String AD_SPLASH_TIME_LAG = "AD_SPLASH_TIME_LAG";

    public static final String CHANNEL_OPEN_FREECALL = "CHANNEL_OPEN_FREECALL";

    public static final String FIND_BAN_ITEMS = "FIND_BAN_ITEMS";

    public static final String DISPLAY_EARN_COINS_BANS = "DISPLAY_EARN_COINS_BANS";

    public static final String FIND_SHOWADD_ITEMS = "FIND_SHOWADD_ITEMS";

    public static final String DISPLAY_IN_TRE_TAB = "DISPLAY_IN_TRE_TAB";

    public static final String DIALER_BANTOUTIAO_CHANNEL = "DIALER_BANTOUTIAO_CHANNEL";

    public static final String AD_REWARD_CHANNEL_BAN = "AD_REWARD_CHANNEL_BAN";

    public static final String CALLBACK_PHONES = "CALLBACK_PHONES";
    public static final String CALLBACK_PHONES_NAME = "CALLBACK_PHONES_NAME";
    public static final String AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO = "AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO";

    public static final String BANNER_AD_EXPLAIN = "BANNER_AD_EXPLAIN";

    public static final String SMS_CHANNELS_ANDROID = "SMS_CHANNELS_ANDROID";

    public static final String SMS_CHANNELS_INTERNATIONAL_ANDROID = "SMS_CHANNELS_INTERNATIONAL_ANDROID";

    public static final String AD_POS_ID = "AD_POS_ID";

    /**
     * 优先外部缓存目录
     * 其次,内部缓存目录
     */
    public static File getCacheFile(Context context, String fileName) {
        // Only picks a location: the returned File may not exist yet. Callers such as
        // saveAvailableActivities and saveBalanceInfo open it for writing, which creates or
        // truncates it.
        File saveFile;

        File cacheDir = context.getExternalCacheDir();


        // External cache is used only when storage reports MEDIA_MOUNTED and getExternalCacheDir
        // returned a directory; otherwise the internal cache is used. The same name can therefore
        // resolve to different places if the storage state changes between a write and a later
        // read.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && (cacheDir != null)) {
            saveFile = new File(cacheDir, FileNameUtils.toFileName(fileName));
        } else {
            saveFile = new File(context.getCacheDir(), FileNameUtils.toFileName(fileName));
        }
        return saveFile;
    }

    /**
     * 加载套餐
     */
    public static List<SellPackage> loadSellPackages(Context context) {

        // Parses the sellPackages config into SellPackage objects and keeps only those allowed for
        // the user's country code. Each object carries the config's write time. A missing or empty
        // config returns an empty list.
        List<SellPackage> sellPackageList = new ArrayList<SellPackage>();
        String responseString = readInterfaceConfig(sellPackagesFileName, context);

        if (TextUtils.isEmpty(responseString))
            return sellPackageList;

        SellPackage sellPackage;
        Good good;
        String localUpdateTime;

        try {
            // The timestamp that writeInterfaceConfig stored for this file; every package in the
            // list gets the same value.
            localUpdateTime = AppPreferences.getInstance().getString("PARAM_SELL_PACKAGE_LOCAL");

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("sellPackages");
            for (int i = 0; i < array.length(); i++) {

                sellPackage = new SellPackage();
                sellPackage.setUpdateTime(localUpdateTime);

                JSONObject sellPackageJson = array.getJSONObject(i);
                // The amounts are read with getInt and stored as decimal strings. A missing field,
                // or a value that cannot be read as an int, raises JSONException and ends the
                // loop.
                sellPackage.setChargeDayAmount(String.valueOf(sellPackageJson.getInt("chargeDayAmount")));
                sellPackage.setChargeMinAmount(String.valueOf(sellPackageJson.getInt("chargeMinAmount")));
                sellPackage.setChargeMonthAmount(String.valueOf(sellPackageJson.getInt("chargeMonthAmount")));
                final String chargeType = sellPackageJson.getString("chargeType");
                sellPackage.setChargeType(chargeType);

                String description = sellPackageJson.getString("description");
                if (!TextUtils.isEmpty(description)) {
                    // Removes every newline, tab, carriage return and space, so "Pay 30\n days"
                    // becomes "Pay30days". An empty or null description skips the replace and is
                    // stored as it is.
                    description = description.replaceAll("[\n\t\r ]", "");
                }

                sellPackage.setDescription(description);
                sellPackage.setPayAmount(String.valueOf(sellPackageJson.getInt("payAmount")));
                // optString makes payAmountUS optional: when it is missing it becomes an empty
                // string, while the other amounts are required.
                sellPackage.setPayAmountUS(sellPackageJson.optString("payAmountUS"));
                sellPackage.setPackageId(String.valueOf(sellPackageJson.getInt("packageId")));

                good = null;
                // isNull is true both for an absent "good" key and for a JSON null, so the package
                // gets a null good in either case. When a good is present, all four of its fields
                // are required.
                if (!sellPackageJson.isNull("good")) {
                    JSONObject goodJson = sellPackageJson.getJSONObject("good");
                    good = new Good();
                    good.setCostScore(goodJson.getInt("costScore"));
                    good.setGoodName(goodJson.getString("goodName"));
                    good.setGoodValue(goodJson.getInt("goodValue"));
                    good.setGoodUnit(goodJson.getString("goodUnit"));
                }
                sellPackage.setGood(good);

                // Country code "86" keeps every charge type unless
                // com.obvetro.mythcall.utils.FeatureFlags.isRestrictedPayment() is true. Every other country code, and
                // the restricted case, keeps only chargeType "1".
                final String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
                if (countryCode.equals("86")) {
                    if (com.obvetro.mythcall.utils.FeatureFlags.isRestrictedPayment()) {
                        if (chargeType.equals("1")) {
                            sellPackageList.add(sellPackage);
                        }
                    } else
                        sellPackageList.add(sellPackage);

                } else if (chargeType.equals("1")) {
                    sellPackageList.add(sellPackage);
                }

                // Sorts by SellPackage's natural ordering after each item. The final list has the
                // same order a single sort after the loop would give.
                Collections.sort(sellPackageList);
            }
        } catch (JSONException e) {
            // Packages added before a parsing error stay in the returned list; the failing package
            // and every later one are dropped.
            e.printStackTrace();
        }

        return sellPackageList;
    }

    /**
     * Builds a map from the sysParams config whose values have mixed types. FEE_PER_MIN is a
     * Float, the counters parsed with Integer.parseInt, getInt or optInt are Integers,
     * COMMENT_GET_MIN_HIDDEN is a Boolean, and the rest are Strings, so callers must cast to the
     * matching type. Every call rereads and reparses the file.
     */
    public static Map<String, Object> loadSysParams(Context context) {

        Map<String, Object> sysParams = new HashMap<String, Object>();

        String responseString = readInterfaceConfig(sysParamsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return sysParams;

        String localUpdateTime = "";

        try {
            // The time stored for this file by writeInterfaceConfig goes into the map under
            // "updateTime".
            localUpdateTime = AppPreferences.getInstance().getString("PARAM_SYS_PARAM_LOCAL");

            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject object = jsonObject.getJSONObject("sysParams");

            sysParams.put("updateTime", localUpdateTime);

            // FEE_PER_MIN and SHARE_GET_MIN fall back to "1" and "-1" when absent, which gives
            // Float 1.0 and Integer -1.
            sysParams.put(FEE_PER_MIN, Float.valueOf(object.has(FEE_PER_MIN) ? object.getString(FEE_PER_MIN) : "1"));
            sysParams.put(SHARE_GET_MIN, Integer.parseInt(object.has(SHARE_GET_MIN) ? object.getString(SHARE_GET_MIN) : "-1"));
            // From here on the keys read with getString or getInt are required, and a missing one
            // throws JSONException. Integer.parseInt throws NumberFormatException for a
            // non-numeric value; the JSONException catch below does not handle that, so it reaches
            // the caller.
            sysParams.put(SHARE_GET_MIN_INTERVAL, Integer.parseInt(object.getString(SHARE_GET_MIN_INTERVAL)));
            sysParams.put(SIGN_GET_MIN_MAX, Integer.parseInt(object.getString(SIGN_GET_MIN_MAX)));
            sysParams.put(SIGN_GET_MIN_NORMAL_VIDEO, Integer.parseInt(object.getString(SIGN_GET_MIN_NORMAL_VIDEO)));
            sysParams.put(SIGN_GET_MIN_NORMAL, Integer.parseInt(object.getString(SIGN_GET_MIN_NORMAL)));
            sysParams.put(SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS, Integer.parseInt(object.getString(SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS)));
            sysParams.put(INVITE_REG_GET_MIN, Integer.parseInt(object.getString(INVITE_REG_GET_MIN)));
            sysParams.put(COMMENT_GET_MIN, Integer.parseInt(object.getString(COMMENT_GET_MIN)));
            sysParams.put(COMMENT_GET_MIN_INTERVAL, Integer.parseInt(object.getString(COMMENT_GET_MIN_INTERVAL)));
            sysParams.put(FIRST_RECHARGE_FREE_SCORE, Integer.parseInt(object.getString(FIRST_RECHARGE_FREE_SCORE)));
            sysParams.put(REGISTER_FREE_MIN, Integer.parseInt(object.getString(REGISTER_FREE_MIN)));
            sysParams.put(NEW_USER_SIP_IP_ADDR, object.getString(NEW_USER_SIP_IP_ADDR));
            sysParams.put(SHARE_DEFAULT_CONTENT, object.getString(SHARE_DEFAULT_CONTENT));
            sysParams.put(SHARE_DEFAULT_CONTENT_EN, object.getString(SHARE_DEFAULT_CONTENT_EN));

            String shareDefaultUrl = object.getString(SHARE_DEFAULT_URL);
            // Each share and recommend URL may contain the placeholder #inviteCode#. With invite
            // code AB12, "s?c=#inviteCode#" becomes "s?c=AB12"; without an invite code the
            // placeholder stays in the URL.
            final String inviteCode = AppPreferences.getInstance().getInviteCode();
            if (!TextUtils.isEmpty(inviteCode))
                shareDefaultUrl = shareDefaultUrl.replace("#inviteCode#", inviteCode);
            sysParams.put(SHARE_DEFAULT_URL, shareDefaultUrl);
            String shareDefaultUrlInternationalAdr = object.getString(SHARE_DEFAULT_URL_INTERNATIONAL_ADR);
            if (!TextUtils.isEmpty(inviteCode))
                shareDefaultUrlInternationalAdr = shareDefaultUrlInternationalAdr.replace("#inviteCode#", inviteCode);
            sysParams.put(SHARE_DEFAULT_URL_INTERNATIONAL_ADR, shareDefaultUrlInternationalAdr);

            sysParams.put(SHARE_DEFAULT_IMG, object.getString(SHARE_DEFAULT_IMG));
            sysParams.put(SHARE_DEFAULT_TITLE, object.getString(SHARE_DEFAULT_TITLE));
            sysParams.put(SHARE_DEFAULT_TITLE_EN, object.getString(SHARE_DEFAULT_TITLE_EN));
            sysParams.put(RECOMMEND_DEFAULT_CONTENT, object.getString(RECOMMEND_DEFAULT_CONTENT));
            sysParams.put(RECOMMEND_DEFAULT_IMG, object.getString(RECOMMEND_DEFAULT_IMG));
            sysParams.put(RECOMMEND_DEFAULT_TITLE, object.getString(RECOMMEND_DEFAULT_TITLE));
            String recommendDefaultUrl = object.getString(RECOMMEND_DEFAULT_URL);
            if (!TextUtils.isEmpty(inviteCode))
                recommendDefaultUrl = recommendDefaultUrl.replace("#inviteCode#", inviteCode);
            sysParams.put(RECOMMEND_DEFAULT_URL, recommendDefaultUrl);
            // Stored as a Boolean: any value other than exactly "0" gives true, so "00" or "false"
            // also yield true.
            sysParams.put(COMMENT_GET_MIN_HIDDEN, !object.getString(COMMENT_GET_MIN_HIDDEN).equals("0"));

            sysParams.put(USER_ANNOUNCEMENT_TITLE, object.getString(USER_ANNOUNCEMENT_TITLE));
            sysParams.put(USER_ANNOUNCEMENT_URL, object.getString(USER_ANNOUNCEMENT_URL));
            sysParams.put(USER_ANNOUNCEMENT_IMAGE_URL, object.getString(USER_ANNOUNCEMENT_IMAGE_URL));

            sysParams.put(SHARE_LOTTERY_CONTENT,object.getString(SHARE_LOTTERY_CONTENT));

            sysParams.put(SHARE_EXCHANGE_CONTENT,object.getString(SHARE_EXCHANGE_CONTENT));

            sysParams.put(SHARE_HUNGUP_CONTENT,object.getString(SHARE_HUNGUP_CONTENT));

            sysParams.put(SHARE_VIP_LEVEL_UP_CONTENT,object.getString(SHARE_VIP_LEVEL_UP_CONTENT));

            sysParams.put(SHARE_EXCHANGE_PRAISE_MIN,object.getString(SHARE_EXCHANGE_PRAISE_MIN));

            sysParams.put(SHARE_HUNGUP_PRAISE_MIN,object.getString(SHARE_HUNGUP_PRAISE_MIN));

            sysParams.put(SHARE_VIP_LEVEL_UP_PRAISE_MIN,object.getString(SHARE_VIP_LEVEL_UP_PRAISE_MIN));


            sysParams.put(SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE,object.getString(SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE));

            sysParams.put(SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN,object.getString(SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN));


            sysParams.put(LOTTERY_DAILY_SHARE_EXTRA_COUNT,object.getString(LOTTERY_DAILY_SHARE_EXTRA_COUNT));
            sysParams.put(LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT,object.getString(LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT));
            sysParams.put(MIN_BUY_LOTTERY_COST,object.getString(MIN_BUY_LOTTERY_COST));
            sysParams.put(DIAL_PROMPT_RECHAREG_MIN,object.getString(DIAL_PROMPT_RECHAREG_MIN));
            sysParams.put(ENABLE_SHORT_URL,object.getString(ENABLE_SHORT_URL));
            sysParams.put(SHARE_LOTTERY_MIN_SCORE, object.getString(SHARE_LOTTERY_MIN_SCORE));
            sysParams.put(TASK_MIN_DISPLAY_ANDROID, object.getString(TASK_MIN_DISPLAY_ANDROID));

            sysParams.put(DISCOVERY_SHOW_PROMPT, object.getString(DISCOVERY_SHOW_PROMPT));

            // getInt stores an Integer here, while the neighbouring keys are kept as strings. A
            // missing key throws, as with the other required keys.
            sysParams.put(RECORD_EXPORT_MIN_VIP_LEVEL, object.getInt(RECORD_EXPORT_MIN_VIP_LEVEL));

            sysParams.put(AD_CHANNEL_PERCENTAGE_ANDROID,object.getString(AD_CHANNEL_PERCENTAGE_ANDROID));
            sysParams.put(AD_CHANNEL_PERCENTAGE_ADR_FOREIGN,object.getString(AD_CHANNEL_PERCENTAGE_ADR_FOREIGN));
            sysParams.put(PROMPT_RECHARGE_ADD_INFO,object.getString(PROMPT_RECHARGE_ADD_INFO));
            sysParams.put(PROMPT_RECHARGE_ACTIVITY_INFO, object.getString(PROMPT_RECHARGE_ACTIVITY_INFO));
            sysParams.put(SHARE_LOTTERY_URL,object.getString(SHARE_LOTTERY_URL));
            sysParams.put(USER_ANNOUNCEMENT_TOP_TITLES,object.getString(USER_ANNOUNCEMENT_TOP_TITLES));
            sysParams.put(USER_ANNOUNCEMENT_TOP_NAMES,object.getString(USER_ANNOUNCEMENT_TOP_NAMES));
            sysParams.put(USER_ANNOUNCEMENT_TOP_URLS,object.getString(USER_ANNOUNCEMENT_TOP_URLS));
            sysParams.put(PHONE_TOP_ICON,object.getString(PHONE_TOP_ICON));
            sysParams.put(PHONE_TOP_ICON_LINK_URL,object.getString(PHONE_TOP_ICON_LINK_URL));
            sysParams.put(PHONE_TOP_ICON_AUTO_RED_POINT,object.getString(PHONE_TOP_ICON_AUTO_RED_POINT));
            sysParams.put(VIP_0_CALLER_NUMBER_DISP_TRY_DAY, object.getString(VIP_0_CALLER_NUMBER_DISP_TRY_DAY));
            sysParams.put(MYSELF_HEAD_BG_IMAGE_URL, object.getString(MYSELF_HEAD_BG_IMAGE_URL));
            sysParams.put(MYSELF_MENU_IMAGE_URL, object.getString(MYSELF_MENU_IMAGE_URL));
            sysParams.put(EARN_MIN_EXTRA_TITLE, object.getString(EARN_MIN_EXTRA_TITLE));
            sysParams.put(EARN_MIN_SHOW_COMMENT, object.getString(EARN_MIN_SHOW_COMMENT));

            sysParams.put(AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT, object.getString(AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT));
            sysParams.put(AD_CHANNEL_FLOAT_AD_ICON,object.getString(AD_CHANNEL_FLOAT_AD_ICON));
            sysParams.put(AD_CHANNEL_FLOAT_AD_LINK_URL,object.getString(AD_CHANNEL_FLOAT_AD_LINK_URL));

            // optInt yields 0 when the key is missing or cannot be read as an int, so these two
            // keys never abort the load.
            sysParams.put(REWARD_AD_GET_MIN_ANDROID, object.optInt(REWARD_AD_GET_MIN_ANDROID));
            sysParams.put(DISPLAY_EARN_COINS_ADR, object.optInt(DISPLAY_EARN_COINS_ADR));


            sysParams.put(CONTACT, object.optString(CONTACT));
            sysParams.put(SHOW_CALLBACK_WHEN_FINISH, object.optString(SHOW_CALLBACK_WHEN_FINISH));
            sysParams.put(CALLBACK_LIMIT_DUR, object.optString(CALLBACK_LIMIT_DUR));
            sysParams.put(CALLBACK_LIMIT_TIME, object.optString(CALLBACK_LIMIT_TIME));
            sysParams.put(CALL_VIP_USER_API_FIRST, object.optString(CALL_VIP_USER_API_FIRST));
            sysParams.put(COMMENT_DISPLAY_RATE, object.optString(COMMENT_DISPLAY_RATE));

            sysParams.put(AD_SPLASH_CONFIG, object.optString(AD_SPLASH_CONFIG,""));
            sysParams.put(AD_FULLSCREEN_VID_CONFIG, object.optString(AD_FULLSCREEN_VID_CONFIG,""));

            sysParams.put(LOGIN_SHOW_CHARGE, object.optString(LOGIN_SHOW_CHARGE,""));

            sysParams.put(CHANNEL_ONLY_YOU_ZHI,object.optString(CHANNEL_ONLY_YOU_ZHI,""));
            sysParams.put(CHANNEL_YOUZHI_FREE,object.optString(CHANNEL_YOUZHI_FREE,""));
            sysParams.put(CHANNEL_HIDE_FREE_MIN, object.optString(CHANNEL_HIDE_FREE_MIN,""));

            sysParams.put(CALLBACK_LIMIT_DUR_SPEC,object.optString(CALLBACK_LIMIT_DUR_SPEC,""));

            sysParams.put(CHANNEL_ONLY_YOU_ZHI_VALID_VERSION,object.optString(CHANNEL_ONLY_YOU_ZHI_VALID_VERSION,""));
            sysParams.put(AD_CHANNEL_PERCENTAGE_MARKET, object.optString(AD_CHANNEL_PERCENTAGE_MARKET,""));

            sysParams.put(HUAWEI_HIDE_GDT_AD,object.optString(HUAWEI_HIDE_GDT_AD,""));
            sysParams.put(AD_SPLASH_TIME_LAG,object.optString(AD_SPLASH_TIME_LAG,""));
            sysParams.put(DISPLAY_IN_TRE_TAB,object.optString(DISPLAY_IN_TRE_TAB,"0"));
            sysParams.put(CHANNEL_OPEN_FREECALL,object.optString(CHANNEL_OPEN_FREECALL,""));

            // Keys from here on are put only when present, so map.get returns null for a missing
            // one.
            if (object.has(FIND_BAN_ITEMS))
                sysParams.put(FIND_BAN_ITEMS, object.getString(FIND_BAN_ITEMS));

            if (object.has(DISPLAY_EARN_COINS_BANS))
                sysParams.put(DISPLAY_EARN_COINS_BANS, object.getString(DISPLAY_EARN_COINS_BANS));

            if (object.has(DISPLAY_POPULAR_NOVELS))
                sysParams.put(DISPLAY_POPULAR_NOVELS, object.getString(DISPLAY_POPULAR_NOVELS));

            if (object.has(SHOW_WX_PAY))
                sysParams.put(SHOW_WX_PAY, object.getString(SHOW_WX_PAY));

            if (object.has(FIND_SHOWADD_ITEMS))
                sysParams.put(FIND_SHOWADD_ITEMS, object.getString(FIND_SHOWADD_ITEMS));

            if (object.has(DIALER_BANTOUTIAO_CHANNEL))
                sysParams.put(DIALER_BANTOUTIAO_CHANNEL, object.getString(DIALER_BANTOUTIAO_CHANNEL));

            if (object.has(AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO))
                sysParams.put(AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO, object.getString(AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO));

            if (object.has(AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN))
                sysParams.put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN,
                        object.getString(AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN));

            if (object.has(AD_REWARD_CHANNEL_BAN))
                sysParams.put(AD_REWARD_CHANNEL_BAN,
                        object.getString(AD_REWARD_CHANNEL_BAN));

            if (object.has(AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY))
                sysParams.put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY,
                        object.getString(AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY));

            if (object.has(AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN))
                sysParams.put(AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN,
                        object.getString(AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN));


            if (object.has(SMS_CHANNELS_ANDROID))
                sysParams.put(SMS_CHANNELS_ANDROID, object.getString(SMS_CHANNELS_ANDROID));

            if (object.has(SMS_CHANNELS_INTERNATIONAL_ANDROID))
                sysParams.put(SMS_CHANNELS_INTERNATIONAL_ANDROID, object.getString(SMS_CHANNELS_INTERNATIONAL_ANDROID));

            if (object.has(AD_POS_ID))
                sysParams.put(AD_POS_ID, object.getString(AD_POS_ID));

            if (object.has(LANDLINE_BAN_CHANNELS))
                sysParams.put(LANDLINE_BAN_CHANNELS, object.getString(LANDLINE_BAN_CHANNELS));

            // FORCE_SHOW_NUMBER is not copied. It becomes "1" only when
            // StringMatcher.containsSegment finds this build's channel in the configured value,
            // and it is absent otherwise.
            if (object.has(FORCE_SHOW_NUMBER)) {
                if (StringMatcher.containsSegment(MyApplication.getInstance().getChannel(),
                        object.getString(FORCE_SHOW_NUMBER))) {
                    sysParams.put(FORCE_SHOW_NUMBER, "1");
                }

            }

            if (object.has(DISCOVERY_MEDIA_LIST))
                sysParams.put(DISCOVERY_MEDIA_LIST, object.getString(DISCOVERY_MEDIA_LIST));

            if (object.has(TOP_DIAL_ANNOUNCEMENT_CN)) {
                sysParams.put(TOP_DIAL_ANNOUNCEMENT_CN, object.getString(TOP_DIAL_ANNOUNCEMENT_CN));
            }

            if (object.has(CALLBACK_PHONES)) {
                sysParams.put(CALLBACK_PHONES, object.getString(CALLBACK_PHONES));
            }

            if (object.has(CALLBACK_PHONES_NAME)) {
                sysParams.put(CALLBACK_PHONES_NAME, object.getString(CALLBACK_PHONES_NAME));
            }

            if (object.has(BANNER_AD_EXPLAIN)) {
                sysParams.put(BANNER_AD_EXPLAIN, object.getString(BANNER_AD_EXPLAIN));
            }

        } catch (JSONException e) {
            // A JSON error is printed and the partly filled map is returned, so a config missing a
            // required key leaves out every key that comes after it.
            e.printStackTrace();
        }

        return sysParams;
    }

    /**
     * Returns the names of goods with useType 1 for the given VIP level. When that level has none,
     * it falls back to the nearest lower level that has some. All levels are reparsed from the
     * vipLevels config on every call.
     */
    public static List<String> loadVipGoodNames(int vipLevel, Context context) {

        List<String> vipGoodNameList = new ArrayList<String>();

        String responseString = readInterfaceConfig(vipLevelsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return vipGoodNameList;

        try {
            // Replaced before parsing, so levels from an earlier config do not survive into this
            // one.
            vipGoodNamesCache = new SparseArray<>();

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("vipLevelsList");

            for (int i = 0; i < array.length(); i++) {

                vipGoodNameList = new ArrayList<String>();

                JSONObject vipLevelJson = array.getJSONObject(i);

                int vipLevelKey = vipLevelJson.getInt("vipLevel");

                JSONArray vipGoodArray = vipLevelJson.getJSONArray("vipGoods");

                for (int j = 0; j < vipGoodArray.length(); j++) {

                    JSONObject vipGoodJson = vipGoodArray.getJSONObject(j);

                    // useType is read as an int and compared as a string. Only goods with useType
                    // 1 and a goodName are collected.
                    String useType = String.valueOf(vipGoodJson.getInt("useType"));
                    JSONObject goodJson = vipGoodJson.getJSONObject("good");
                    if (goodJson != null && goodJson.has("goodName")) {
                        String goodName = goodJson.getString("goodName");
                        if (useType.equals("1"))
                            vipGoodNameList.add(goodName);
                    }
                }
                // Each level gets its own new list; a level repeated in the array replaces the
                // earlier entry.
                vipGoodNamesCache.put(vipLevelKey, vipGoodNameList);

            }
            // When the requested level has no names, the loop walks down one level at a time and
            // stops at the first non-empty list or after level 0. With level 0 holding [A] and
            // levels 1 and 2 empty, a request for 2 checks 2, then 1, then 0, and returns [A]. If
            // every level down to 0 is empty, the empty list for level 0 is returned.
            vipGoodNameList = vipGoodNamesCache.get(vipLevel, new ArrayList<String>());
            if (vipGoodNameList.size() > 0)
                return vipGoodNameList;
            else {
                int key = vipLevel;
                do {
                    vipGoodNameList = vipGoodNamesCache.get(key, new ArrayList<String>());
                    key--;
                } while (key >= 0 && vipGoodNameList.size() == 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vipGoodNameList;
    }

    /**
     * Deserializes the single object stored at filePath with Java serialization. Returns null when
     * the file is missing or unreadable, or when it names a class that cannot be loaded. The
     * caller casts the result.
     */
    public static Object readObjectAtPath(Context context, String filePath) {

        Object obj = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(filePath);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            obj = null;
        } catch (IOException e) {
            e.printStackTrace();
            obj = null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            obj = null;
        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Works like readObjectAtPath but takes a File, and returns null up front for a null, missing
     * or empty file.
     */
    public static Object readObjectFile(File file) {
        if (file == null) {
            return null;
        }

        // Skipping zero-length files avoids ObjectInputStream failing while it reads the stream
        // header.
        if (file.exists() && file.length() > 0) {
            Object obj = null;
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                obj = ois.readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                obj = null;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
                obj = null;
            } catch (IOException e) {
                e.printStackTrace();
                obj = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                obj = null;
            } finally {
                try {
                    if (ois != null)
                        ois.close();
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return obj;
        } else {
            return null;
        }
    }

    /**
     * Writes the bitmap as a PNG at filePath, replacing any existing file. Returns false when the
     * file cannot be opened, for example when its parent directory does not exist.
     */
    public static boolean saveBitmapAsPng(Bitmap bitmap, String filePath) {
        File file = new File(filePath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Writes the string as UTF-8 into the hashed-name file under the internal files "if"
     * directory, replacing earlier content. Returns that File, or null when the write fails.
     * readCachedString reads it back.
     */
    static public File writeStringToCache(String string, String filename) {
        // Locks on the filename String object, so concurrent calls exclude each other only when
        // they pass the same instance, such as a shared constant or an interned literal. Two equal
        // strings built at run time do not share the lock.
        synchronized (filename) {
            FileOutputStream fos = null;

            File file;
            try {
                file = getFilesDirFile("if", filename, "",true);
                fos = new FileOutputStream(file);
                byte[] bytes = string.getBytes("utf-8");
                fos.write(bytes);
                fos.close();
                return file;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Charset name used both for writing and for reading the interface configs. It has the same
     * value as the literal that writeStringToCache uses, so the bytes are decoded the same way
     * they were encoded.
     */
    private static final String utf8Charset = "utf-8";

    /**
     * Saves a server response text as the named config in the cache interface subdirectory,
     * replacing any earlier copy. Returns the File, or null on an I/O error. The load methods read
     * only what this stores, so it must run before they can return data.
     */
    static public File writeInterfaceConfig(String jsonText,
                                            String filename,
                                            Context context) {

        // Records the write time under a per-file AppPreferences key, formatted yyyy-MM-dd HH:mm:ss. The
        // loaders copy that time into each item's updateTime.
        synchronized (filename) {
            FileOutputStream fos = null;

            File file;
            try {

                String updateTime = DateUtil.newChinaDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String key = "";
                if (filename.equals(FileStore.discoveryItemsFileName)) {
                    key = "PARAM_DISCOVERYITEMS_LOCAL";
                } else if (filename.equals(FileStore.goodsFileName)) {
                    key = "PARAM_GOODS_LOCAL";
                } else if (filename.equals(FileStore.recommendAppsFileName)) {
                    key = "PARAM_RECOMMEND_APP_LOCAL";
                } else if (filename.equals(FileStore.sellPackagesFileName)) {
                    key = "PARAM_SELL_PACKAGE_LOCAL";
                } else if (filename.equals(FileStore.sysParamsFileName)) {
                    key = "PARAM_SYS_PARAM_LOCAL";
                } else if (filename.equals(FileStore.vipLevelsFileName)) {
                    key = "PARAM_VIPLEVELS_LOCAL";
                }
                // The timestamp is saved before the file is opened, so it changes even when the
                // write below fails.
                AppPreferences.getInstance().setString(key, updateTime);

                // getCacheFileInDir creates the interface subdirectory when it is missing, and
                // chooses external or internal cache the same way getCacheFile does.
                file = getCacheFileInDir(context,FileStore.interfaceDirName,filename);
                fos = new FileOutputStream(file);
                byte[] bytes = jsonText.toString().getBytes(utf8Charset);
                fos.write(bytes);
                fos.close();
                return file;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return null;
    }

    /**
     * Serializes obj into the app's private files directory under filename, through openFileOutput
     * with MODE_PRIVATE, replacing earlier content. Every failure, including a non-serializable
     * object, is only printed, and the caller gets no result.
     */
    public static void writeObjectToPrivateFile(Context context, Object obj, String filename) {

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (fileOut != null) {
                    fileOut.flush();
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the activity counters and dates as an <availableActivities> XML document, with one
     * child element per field, into the cache file for availableActivitiesFileName. Returns
     * whether the whole document was written. loadAvailableActivities reads the same element
     * names, so an element renamed on one side is silently dropped on the other.
     */
    public static boolean saveAvailableActivities(AvailableActivities availableActivities, Context context) {
        // This method and loadAvailableActivities both lock the literal "availableActivities".
        // Java interns string literals, so they share one monitor, and a load waits while this
        // method writes.
        synchronized ("availableActivities") {
            boolean rtn = false;
            XmlSerializer xmlSerializer = Xml.newSerializer();

            int canSignGetMin = availableActivities.getCanSignGetMin();

            int canShareGetMin = availableActivities.getCanShareGetMin();

            int canCommentGetMin = availableActivities.getCanCommentGetMin();

            int canVIPGetMin = availableActivities.getCanVIPGetMin();

            int canGetBirthdayGift = availableActivities.getCanGetBirthdayGift();

            int alreadySeqSignDaysCount = availableActivities.getAlreadySeqSignDaysCount();

            String lastShareGetMinDate = availableActivities.getLastShareGetMinDate();
            // Null date, code and reason fields are written as empty elements, which
            // loadAvailableActivities reads back as "".
            if (TextUtils.isEmpty(lastShareGetMinDate))
                lastShareGetMinDate = "";

            String lasVIPGetMinDate = availableActivities.getLasVIPGetMinDate();
            if (TextUtils.isEmpty(lasVIPGetMinDate))
                lasVIPGetMinDate = "";

            String canNotGetBirthdayGiftCode = availableActivities.getCanNotGetBirthdayGiftCode();
            if (TextUtils.isEmpty(canNotGetBirthdayGiftCode))
                canNotGetBirthdayGiftCode = "";
            String canNotGetBirthdayGiftReason = availableActivities.getCanNotGetBirthdayGiftReason();
            if (TextUtils.isEmpty(canNotGetBirthdayGiftReason))
                canNotGetBirthdayGiftReason = "";

            int todayLotteryRemainTimes = availableActivities.getTodayLotteryRemainTimes();
            int todayLotteryShareRemainTimes = availableActivities.getTodayLotteryShareRemainTimes();
            int todayLotteryMinBuyRemainTimes = availableActivities.getTodayLotteryMinBuyRemainTimes();

            int todayRewardADRemainTimes = availableActivities.getTodayRewardADRemainTimes();

            try {

                // getCacheFile picks external or internal cache. Opening the stream creates or
                // truncates the file before any XML is written.
                File cacheFileForWrite = getCacheFile(context, availableActivitiesFileName);
                FileOutputStream output = new FileOutputStream(cacheFileForWrite);

                xmlSerializer.setOutput(output, "utf-8");
                xmlSerializer.startDocument("utf-8", true);
                xmlSerializer.startTag("", "availableActivities");

                xmlSerializer.startTag("", "canSignGetMin");
                xmlSerializer.text(String.valueOf(canSignGetMin));
                xmlSerializer.endTag("", "canSignGetMin");

                xmlSerializer.startTag("", "canShareGetMin");
                xmlSerializer.text(String.valueOf(canShareGetMin));
                xmlSerializer.endTag("", "canShareGetMin");

                xmlSerializer.startTag("", "canCommentGetMin");
                xmlSerializer.text(String.valueOf(canCommentGetMin));
                xmlSerializer.endTag("", "canCommentGetMin");

                xmlSerializer.startTag("", "canVIPGetMin");
                xmlSerializer.text(String.valueOf(canVIPGetMin));
                xmlSerializer.endTag("", "canVIPGetMin");

                xmlSerializer.startTag("", "canGetBirthdayGift");
                xmlSerializer.text(String.valueOf(canGetBirthdayGift));
                xmlSerializer.endTag("", "canGetBirthdayGift");

                xmlSerializer.startTag("", "alreadySeqSignDaysCount");
                xmlSerializer.text(String.valueOf(alreadySeqSignDaysCount));
                xmlSerializer.endTag("", "alreadySeqSignDaysCount");

                xmlSerializer.startTag("", "lastShareGetMinDate");
                xmlSerializer.text(lastShareGetMinDate);
                xmlSerializer.endTag("", "lastShareGetMinDate");

                xmlSerializer.startTag("", "lasVIPGetMinDate");
                xmlSerializer.text(lasVIPGetMinDate);
                xmlSerializer.endTag("", "lasVIPGetMinDate");

                xmlSerializer.startTag("", "canNotGetBirthdayGiftReason");
                xmlSerializer.text(canNotGetBirthdayGiftReason);
                xmlSerializer.endTag("", "canNotGetBirthdayGiftReason");

                xmlSerializer.startTag("", "canNotGetBirthdayGiftCode");
                xmlSerializer.text(canNotGetBirthdayGiftCode);
                xmlSerializer.endTag("", "canNotGetBirthdayGiftCode");

                xmlSerializer.startTag("", "todayLotteryRemainTimes");
                xmlSerializer.text(String.valueOf(todayLotteryRemainTimes));
                xmlSerializer.endTag("", "todayLotteryRemainTimes");

                xmlSerializer.startTag("", "todayLotteryShareRemainTimes");
                xmlSerializer.text(String.valueOf(todayLotteryShareRemainTimes));
                xmlSerializer.endTag("", "todayLotteryShareRemainTimes");

                xmlSerializer.startTag("", "todayLotteryMinBuyRemainTimes");
                xmlSerializer.text(String.valueOf(todayLotteryMinBuyRemainTimes));
                xmlSerializer.endTag("", "todayLotteryMinBuyRemainTimes");

                xmlSerializer.startTag("", "todayRewardADRemainTimes");
                xmlSerializer.text(String.valueOf(todayRewardADRemainTimes));
                xmlSerializer.endTag("", "todayRewardADRemainTimes");

                xmlSerializer.endTag("", "availableActivities");
                xmlSerializer.endDocument();

                output.close();
                // rtn becomes true only after endDocument and close succeed; every caught
                // exception leaves it false.
                rtn = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rtn;
        }
    }

    /**
     * Stores the new balance record as a <balance> XML document. Before that, it compares the new
     * record with the stored one to update the coin counters in AppPreferences and to replace,
     * download or remove the cached portrait. Returns whether the XML write succeeded; the
     * preference and portrait steps run before it in either case.
     */
    public static boolean saveBalanceInfo(Context context, ReturnBalanceInfo returnBalanceInfo) {
        // Shares the interned "balance" lock with loadBalanceInfo. The nested loadBalanceInfo call
        // below re-enters the monitor this thread already holds, which Java allows.
        synchronized ("balance") {
            //检查并更新金币与头像
            final ReturnBalanceInfo originInfo = loadBalanceInfo(context);
            // A record whose getStrValue equals that of a new ReturnBalanceInfo counts as empty.
            // This branch runs when both the stored and the new record hold data, and the next
            // branch when only the new record does. When the new record is empty, only the XML
            // write below runs.
            if (!originInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue()) &&
                    !returnBalanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {

                //更新coin
                final int originCoin = Integer.parseInt(originInfo.getScore());
                final int addedCoin = AppPreferences.getInstance().getInt("added_coin", -1);

                final int newCoin = Integer.parseInt(returnBalanceInfo.getScore());
                // Coins are tracked as a baseline plus a gain. With added_coin unset (-1), 100
                // stored coins and 130 new coins give origin_coin 100 and added_coin 30. A later
                // save with 130 stored and 150 new subtracts the earlier 30, so origin_coin stays
                // 100 and added_coin becomes 50. A score that stays the same or drops leaves both
                // values untouched.
                if (newCoin > originCoin) {
                    int temp = originCoin;
                    if (addedCoin > 0) {
                        temp = originCoin - addedCoin;
                    }
                    AppPreferences.getInstance().setInt("origin_coin", temp);
                    AppPreferences.getInstance().setInt("added_coin", newCoin - temp);

                    // Both reminder flags are raised on every coin increase; this method never
                    // clears them.
                    AppPreferences.getInstance().setBooleanObject("remind_to_click_wo", true);
                    AppPreferences.getInstance().setBooleanObject("remind_to_click_coin", true);
                }

                String newImgUrl = returnBalanceInfo.getUserImgUrl();
                String oldImgUrl = originInfo.getUserImgUrl();
                // From here on, null and empty URLs are both treated as having no portrait.
                if (TextUtils.isEmpty(newImgUrl)) newImgUrl = "";
                if (TextUtils.isEmpty(oldImgUrl)) oldImgUrl = "";
                if (!TextUtils.isEmpty(newImgUrl)) {
                    if (!newImgUrl.equals(oldImgUrl)) {
                        //清除旧的头像文件
                        if (!TextUtils.isEmpty(oldImgUrl)) {
                            // The old portrait file is found from the old URL, the same way it was
                            // named when it was downloaded, and deleted before the new one is
                            // fetched.
                            final File oldCacheFile = getCacheFileInDir(context, FileStore.portraitDirName, oldImgUrl);
                            oldCacheFile.delete();
                        }
                        //下载新的头像
                        final File cacheFile = FileStore.getCacheFileInDir(context, FileStore.portraitDirName, newImgUrl);
                        if (cacheFile != null) {
                            // The download targets the portrait directory, keyed by the URL. On
                            // success a broadcast carries the file path under "Extra_Portrait_Position"
                            // so the screen can show the new portrait. Start, failure and progress
                            // are ignored.
                            Downloader.getInstance().downloadIfAbsent(newImgUrl,
                                    cacheFile.getAbsolutePath(), new Downloader.DownloadCallback() {
                                        @Override
                                        public void downloadSuc(String filePath, String url) {
                                            Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT");
                                            intent.putExtra("Extra_Portrait_Position", filePath);
                                            context.sendBroadcast(intent);
                                        }

                                        @Override
                                        public void downloadStart(long total) {

                                        }

                                        @Override
                                        public void downloadFail(String url, String filePath) {

                                        }

                                        @Override
                                        public void downloadProgress(long total, long current) {

                                        }
                                    });
                        }
                    }
                } else {
                    //清除旧的头像文件
                    if (!TextUtils.isEmpty(oldImgUrl)) {
                        // With no new portrait URL, the old file is removed and a broadcast asks
                        // for the default portrait. Nothing is sent when there was no old portrait
                        // either.
                        final File oldCacheFile = getCacheFileInDir(context, FileStore.portraitDirName, oldImgUrl);
                        oldCacheFile.delete();
                        //显示默认头像
                        Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_DEFAULT_PORTRAIT");
                        context.sendBroadcast(intent);
                    }
                }


            } else if (originInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue()) &&
                    !returnBalanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
                //首次获取到balance
                //下载新的头像
                String newImgUrl = returnBalanceInfo.getUserImgUrl();
                if (TextUtils.isEmpty(newImgUrl)) newImgUrl = "";
                if (!TextUtils.isEmpty(newImgUrl)) {
                    //删除其余头像文件
                    FindActivity.deleteCacheFiles(context, FileStore.portraitDirName);
                    final File cacheFile = FileStore.getCacheFileInDir(context, FileStore.portraitDirName, newImgUrl);
                    if (cacheFile != null) {
                        Downloader.getInstance().downloadIfAbsent(newImgUrl,
                                cacheFile.getAbsolutePath(), new Downloader.DownloadCallback() {
                                    @Override
                                    public void downloadSuc(String filePath, String url) {
                                        Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT");
                                        intent.putExtra("Extra_Portrait_Position", filePath);
                                        context.sendBroadcast(intent);
                                    }

                                    @Override
                                    public void downloadStart(long total) {

                                    }

                                    @Override
                                    public void downloadFail(String url, String filePath) {

                                    }

                                    @Override
                                    public void downloadProgress(long total, long current) {

                                    }
                                });
                    }
                }

            }

            // The XML is written whichever branch ran above, including when the new record is the
            // empty default.
            boolean rtn = false;
            XmlSerializer xmlSerializer = Xml.newSerializer();

            String vipLevel = returnBalanceInfo.getVipLevel();
            String totalPayAmount = returnBalanceInfo.getTotalPayAmount();
            String hasSuite = returnBalanceInfo.getHasSuite();
            String expireDate = returnBalanceInfo.getExpireDate();
            if (TextUtils.isEmpty(expireDate))
                expireDate = "";

            String balanceMinutes = returnBalanceInfo.getBalanceMinutes();
            String score = returnBalanceInfo.getScore();
            String birthday = returnBalanceInfo.getBirthday();
            if (TextUtils.isEmpty(birthday))
                birthday = "";
            String userAddr = returnBalanceInfo.getUserAddr();
            if (TextUtils.isEmpty(userAddr))
                userAddr = "";
            String alipayAccount = returnBalanceInfo.getAlipayAccount();
            if (TextUtils.isEmpty(alipayAccount))
                alipayAccount = "";
            String beatPercentage = returnBalanceInfo.getBeatPercentage();
            String userImgUrl = returnBalanceInfo.getUserImgUrl();
            if (TextUtils.isEmpty(userImgUrl))
                userImgUrl = "";
            String nickName = returnBalanceInfo.getNickName();
            if (TextUtils.isEmpty(nickName))
                nickName = "";
            String createTime = returnBalanceInfo.getCreateTime();
            if (TextUtils.isEmpty(createTime))
                createTime = "";

            try {

                // Writes to the location that loadBalanceInfo later finds through findCacheFile,
                // as long as the storage state does not change in between.
                File cacheFileForWrite = getCacheFile(context, balanceFileName);
                FileOutputStream output = new FileOutputStream(cacheFileForWrite);

                xmlSerializer.setOutput(output, "utf-8");
                xmlSerializer.startDocument("utf-8", true);
                xmlSerializer.startTag("", "balance");

                // Element names differ from the field names: vipLevel is stored as currentLevel,
                // balanceMinutes as minutes and score as coins. loadBalanceInfo maps them back.
                xmlSerializer.startTag("", "currentLevel");
                xmlSerializer.text(String.valueOf(vipLevel));
                xmlSerializer.endTag("", "currentLevel");

                xmlSerializer.startTag("", "totalPayAmount");
                xmlSerializer.text(String.valueOf(totalPayAmount));
                xmlSerializer.endTag("", "totalPayAmount");

                xmlSerializer.startTag("", "hasSuite");
                xmlSerializer.text(hasSuite);
                xmlSerializer.endTag("", "hasSuite");

                xmlSerializer.startTag("", "expireDate");
                xmlSerializer.text(expireDate);
                xmlSerializer.endTag("", "expireDate");

                xmlSerializer.startTag("", "minutes");
                xmlSerializer.text(balanceMinutes);
                xmlSerializer.endTag("", "minutes");

                xmlSerializer.startTag("", "coins");
                xmlSerializer.text(score);
                xmlSerializer.endTag("", "coins");

                xmlSerializer.startTag("", "birthday");
                xmlSerializer.text(birthday);
                xmlSerializer.endTag("", "birthday");

                xmlSerializer.startTag("", "userAddr");
                xmlSerializer.text(userAddr);
                xmlSerializer.endTag("", "userAddr");

                xmlSerializer.startTag("", "alipayAccount");
                xmlSerializer.text(alipayAccount);
                xmlSerializer.endTag("", "alipayAccount");

                xmlSerializer.startTag("", "beatPercentage");
                xmlSerializer.text(beatPercentage);
                xmlSerializer.endTag("", "beatPercentage");

                xmlSerializer.startTag("", "userImgUrl");
                xmlSerializer.text(userImgUrl);
                xmlSerializer.endTag("", "userImgUrl");

                xmlSerializer.startTag("", "nickName");
                xmlSerializer.text(nickName);
                xmlSerializer.endTag("", "nickName");

                xmlSerializer.startTag("", "createTime");
                xmlSerializer.text(createTime);
                xmlSerializer.endTag("", "createTime");

                xmlSerializer.endTag("", "balance");
                xmlSerializer.endDocument();

                output.close();

                AppLogger.info("debug", "writeBalanceInfo returnBalanceInfo:" + returnBalanceInfo.getBalanceMinutes());

                rtn = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rtn;
        }
    }

    /**
     * Serializes obj into file, replacing its content. Returns false for a null file, for a file
     * that cannot be opened, or for a write error such as a non-serializable object, because
     * NotSerializableException is an IOException. readObjectFile reads the object back.
     */
    public static boolean writeObjectToFile(Object obj, File file) {
        if (file == null)
            return false;

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (fileOut != null) {
                    fileOut.flush();
                    fileOut.close();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }

        }
        return true;
    }


    /**
     * Decides whether a sysParams switch applies to this install. The result is true when the
     * switch value contains "ALL", the channel or the stored phone number as a segment; for three
     * location keys, the country plus area also counts. CHANNEL_ONLY_YOU_ZHI must also pass a
     * version check, and a missing or empty value gives false.
     */
    public static boolean isChannelAvailable(String key) {

        Context context = MyApplication.getAppContext();

        // Rereads and reparses the sysParams config on every call.
        Map<String, Object> sysParams = loadSysParams(context);
        // The cast needs a String value. Keys that loadSysParams stores as Float, Integer or
        // Boolean, such as FEE_PER_MIN, throw ClassCastException here.
        String value = (String) sysParams.get(key);

        boolean isChannelAvailable = false;

        if (!TextUtils.isEmpty(value)) {
            String channel = MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
            String phoneNum = AppPreferences.getInstance().getPhoneNumber();

            // Segments are matched through StringMatcher.containsSegment. The channel comes from
            // MyApplication.getMetaDataString and the phone number from AppPreferences.
            if (StringMatcher.containsSegment("ALL", value)
                    || StringMatcher.containsSegment(channel, value)
                    || StringMatcher.containsSegment(phoneNum, value)) {
                isChannelAvailable = true;
            } else {

                //新增判断IP地址
                if (key.equals(CHANNEL_ONLY_YOU_ZHI) || key.equals(CHANNEL_YOUZHI_FREE) ||
                        key.equals(CHANNEL_HIDE_FREE_MIN)) {

                    // Country and area are joined with no separator, so country "A" and area "B"
                    // are matched as the single string "AB".
                    final String country = AppPreferences.getInstance().getStringWithDefault("KEY_STR_LOC_COUNTRY");
                    final String area = AppPreferences.getInstance().getStringWithDefault("KEY_STR_LOC_AREA");

                    final String ipInfo = new StringBuilder().append(TextUtils.isEmpty(country) ? "" : country).
                            append(TextUtils.isEmpty(area) ? "" : area).toString();

                    isChannelAvailable = StringMatcher.containsSegment(ipInfo, value);

                    AppLogger.info("debug", "country:" + country + ",area:" + area + ",ipDesc:" + ipInfo);
                }
            }

            AppLogger.info("debug", "channel:" + channel + ",caller:" + phoneNum);
        }


        //增加版本验证
        if (key.equals(CHANNEL_ONLY_YOU_ZHI) && isChannelAvailable) {

            // Applies only after a match. An empty valid-version value rejects the switch.
            // Otherwise the value must contain "ALL", or contain the app's version name as a
            // substring, so "2.1.0,2.2.0" accepts version 2.2.0 and also 2.2.
            String validVersion = (String) sysParams.get(CHANNEL_ONLY_YOU_ZHI_VALID_VERSION);

            final String offerVersion = MyApplication.getInstance().getVersionName();

            if (TextUtils.isEmpty(validVersion)) {
                return false;
            } else if ((TextUtils.isEmpty(offerVersion)
                    || !validVersion.contains(offerVersion)) && !validVersion.contains("ALL")) {
                return false;
            }
        }
        return isChannelAvailable;
    }

    /**
     * Copies oldPath byte for byte to newPath, creating or truncating the target. A missing source
     * returns without touching the target, and I/O errors are printed, not thrown.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            final File file = new File(oldPath);
            if (!file.exists()) {
                return;
            } else {
                inStream = new FileInputStream(oldPath);
                fs = new FileOutputStream(newPath);
                // The buffer size only changes how many reads are made, not which bytes are
                // copied.
                byte[] buffer = new byte[1444];
                int byteread = 0; // 读取的字节数
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null or missing path is ignored and a plain file is deleted. A directory's children are
     * visited with deleteDirectory set to false.
     */
    public static void deleteRecursively(File file, boolean deleteDirectory) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if ((files == null) || (files.length == 0)) {
                if (!deleteDirectory) {
                    file.delete();
                }
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i], false);
                }
            }
        }
    }

    /**
     * Deletes the stored copies of the six interface configs and of rewards.xml. Each name is
     * looked up first in the interface subdirectory and then in the cache root; at most one file
     * per name, the first one found, is removed per call.
     */
    public static void deleteCachedConfigFiles(Context context) {

        String[] fileNames = new String[]{
                discoveryItemsFileName,
                goodsFileName,
                recommendAppsFileName,
                sellPackagesFileName,
                sysParamsFileName,
                vipLevelsFileName,
                "rewards.xml"
        };
        for (String name:fileNames) {
            File file = findCachedFile(context, interfaceDirName, name);
            if (file == null)
                file = findCacheFile(context, name);
            // findCachedFile and findCacheFile already return only non-empty files, so this length
            // test repeats theirs.
            if (file != null && file.length() > 0) {
                file.delete();
            }
        }


    }

    /**
     * Fills a new AvailableActivities from the XML written by saveAvailableActivities, matching
     * elements by name and ignoring unknown ones. With no stored file, or after a caught parse
     * error, the object keeps its defaults plus whatever values were read before that point.
     */
    public static AvailableActivities loadAvailableActivities(Context context) {

        synchronized ("availableActivities") {
            AvailableActivities availableActivities = new AvailableActivities();
            FileInputStream input = null;
            try {

                XmlPullParser parser = Xml.newPullParser();

                File cacheFileForRead = findCacheFile(context, availableActivitiesFileName);
                if (cacheFileForRead != null) {
                    input = new FileInputStream(cacheFileForRead);
                    parser.setInput(input, "utf-8");
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName returns null for text and document events, but tagName is
                        // compared only under START_TAG.
                        String tagName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                if (tagName.equals("canSignGetMin")) {
                                    // nextText reads the element's text and moves to its end tag.
                                    // Integer.parseInt throws NumberFormatException on an empty or
                                    // non-numeric value; none of the catch clauses below handle
                                    // it, so it reaches the caller.
                                    availableActivities.setCanSignGetMin(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("canShareGetMin")) {
                                    availableActivities.setCanShareGetMin(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("canCommentGetMin")) {
                                    availableActivities.setCanCommentGetMin(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("canVIPGetMin")) {
                                    availableActivities.setCanVIPGetMin(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("canGetBirthdayGift")) {
                                    availableActivities.setCanGetBirthdayGift(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("alreadySeqSignDaysCount")) {
                                    availableActivities.setAlreadySeqSignDaysCount(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("lastShareGetMinDate")) {
                                    String lastShareGetMinDate = parser.nextText();
                                    if (TextUtils.isEmpty(lastShareGetMinDate))
                                        lastShareGetMinDate = "";
                                    availableActivities.setLastShareGetMinDate(lastShareGetMinDate);
                                } else if (tagName.equals("lasVIPGetMinDate")) {
                                    String lasVIPGetMinDate = parser.nextText();
                                    if (TextUtils.isEmpty(lasVIPGetMinDate))
                                        lasVIPGetMinDate = "";
                                    availableActivities.setLasVIPGetMinDate(lasVIPGetMinDate);
                                } else if (tagName.equals("canNotGetBirthdayGiftReason")) {
                                    String canNotGetBirthdayGiftReason = parser.nextText();
                                    if (TextUtils.isEmpty(canNotGetBirthdayGiftReason))
                                        canNotGetBirthdayGiftReason = "";
                                    availableActivities.setCanNotGetBirthdayGiftReason(canNotGetBirthdayGiftReason);
                                } else if (tagName.equals("canNotGetBirthdayGiftCode")) {
                                    String canNotGetBirthdayGiftCode = parser.nextText();
                                    if (TextUtils.isEmpty(canNotGetBirthdayGiftCode))
                                        canNotGetBirthdayGiftCode = "";
                                    availableActivities.setCanNotGetBirthdayGiftCode(canNotGetBirthdayGiftCode);
                                } else if (tagName.equals("todayLotteryRemainTimes")) {
                                    availableActivities.setTodayLotteryRemainTimes(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("todayLotteryShareRemainTimes")) {
                                    availableActivities.setTodayLotteryShareRemainTimes(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("todayLotteryMinBuyRemainTimes")) {
                                    availableActivities.setTodayLotteryMinBuyRemainTimes(Integer.parseInt(parser.nextText()));
                                } else if (tagName.equals("todayRewardADRemainTimes")) {
                                    availableActivities.setTodayRewardADRemainTimes(Integer.parseInt(parser.nextText()));
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: {
                                break;
                            }
                        }
                        eventType = parser.next();
                    }

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return availableActivities;
        }
    }

    /**
     * Rebuilds a ReturnBalanceInfo from the XML written by saveBalanceInfo. A missing file returns
     * a default object, which saveBalanceInfo treats as the empty record.
     */
    public static ReturnBalanceInfo loadBalanceInfo(Context context) {
        synchronized ("balance") {
            ReturnBalanceInfo returnBalanceInfo = new ReturnBalanceInfo();
            FileInputStream input = null;
            try {

                XmlPullParser parser = Xml.newPullParser();

                File cacheFileForRead = findCacheFile(context, balanceFileName);

                if (cacheFileForRead != null) {
                    input = new FileInputStream(cacheFileForRead);
                    parser.setInput(input, "utf-8");
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                if (tagName.equals("currentLevel")) {
                                    returnBalanceInfo.setVipLevel(parser.nextText());
                                } else if (tagName.equals("totalPayAmount")) {
                                    returnBalanceInfo.setTotalPayAmount(parser.nextText());
                                } else if (tagName.equals("hasSuite")) {
                                    returnBalanceInfo.setHasSuite(parser.nextText());
                                } else if (tagName.equals("expireDate")) {
                                    String expireDate = parser.nextText();
                                    if (TextUtils.isEmpty(expireDate))
                                        expireDate = "";
                                    returnBalanceInfo.setExpireDate(expireDate);
                                } else if (tagName.equals("minutes")) {
                                    returnBalanceInfo.setBalanceMinutes(parser.nextText());
                                } else if (tagName.equals("coins")) {
                                    returnBalanceInfo.setScore(parser.nextText());
                                } else if (tagName.equals("birthday")) {
                                    String birthday = parser.nextText();
                                    if (TextUtils.isEmpty(birthday))
                                        birthday = "";
                                    returnBalanceInfo.setBirthday(birthday);
                                } else if (tagName.equals("userAddr")) {
                                    String userAddr = parser.nextText();
                                    if (TextUtils.isEmpty(userAddr))
                                        userAddr = "";
                                    returnBalanceInfo.setUserAddr(userAddr);
                                } else if (tagName.equals("alipayAccount")) {
                                    String alipayAccount = parser.nextText();
                                    if (TextUtils.isEmpty(alipayAccount))
                                        alipayAccount = "";
                                    returnBalanceInfo.setAlipayAccount(alipayAccount);
                                } else if (tagName.equals("beatPercentage")) {
                                    returnBalanceInfo.setBeatPercentage(parser.nextText());
                                } else if (tagName.equals("userImgUrl")) {
                                    returnBalanceInfo.setUserImgUrl(parser.nextText());
                                } else if (tagName.equals("nickName")) {
                                    returnBalanceInfo.setNickName(parser.nextText());
                                } else if (tagName.equals("createTime")) {
                                    returnBalanceInfo.setCreateTime(parser.nextText());
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: {
                                break;
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } catch (Exception e) {
                // The catch takes every Exception, including NumberFormatException and other
                // runtime errors, so a damaged file yields a partly filled object instead of an
                // error.
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnBalanceInfo;
        }
    }


    /**
     * Returns an existing subdirectory of the external cache, or failing that of the internal
     * cache, or null when neither exists. Unlike getOrCreateCacheDir, it never creates the
     * directory.
     */
    public static File getExternalCacheSubDir(Context context, String subDir) {
        File saveDir;
        File cacheDir = context.getExternalCacheDir();

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && cacheDir != null) {
            String path = cacheDir.getAbsolutePath() + "/" + subDir;
            File pathFile = new File(path);
            if (pathFile.exists() && pathFile.isDirectory()) {
                saveDir = pathFile;
                return saveDir;
            }
        }
        String path = context.getCacheDir().getAbsolutePath() + "/" + subDir;
        File pathFile = new File(path);
        if (pathFile.exists() && pathFile.isDirectory()) {
            saveDir = pathFile;
            return saveDir;
        }
        return null;
    }


    /**
     * Returns the subdirectory in the external cache when storage is mounted and available,
     * otherwise in the internal cache, and creates it with mkdir when missing. mkdir creates only
     * the last path level, so subDir should name a direct child of the cache directory.
     */
    public static File getOrCreateCacheDir(Context context, String subDir) {
        File saveDir;
        File cacheDir = context.getExternalCacheDir();

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && cacheDir != null) {
            String path = cacheDir.getAbsolutePath() + "/" + subDir;
            File pathFile = new File(path);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }

            saveDir = pathFile;
        } else {
            String path = context.getCacheDir().getAbsolutePath() + "/" + subDir;
            File pathFile = new File(path);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            saveDir = pathFile;
        }
        return saveDir;
    }

    /**
     * 优先外部缓存目录
     * 其次,内部缓存目录
     */
    public static File findCachedFile(Context context, String subDir, String filename) {
        // Checks only that getExternalCacheDir returned a directory, not the mounted state that
        // getCacheFileInDir tests, and then falls back to the internal cache. Returns null unless
        // an existing non-empty file is found.
        File saveFile;

        File cacheDir = context.getExternalCacheDir();

        if (cacheDir != null) {
            String path = cacheDir.getAbsolutePath() + "/" + subDir + "/" + FileNameUtils.toFileName(filename);
            File pathFile = new File(path);
            if (pathFile.exists() && pathFile.length() > 0) {
                saveFile = pathFile;
                return saveFile;
            }
        }
        String path = context.getCacheDir().getAbsolutePath() + "/" + subDir + "/" + FileNameUtils.toFileName(filename);
        File pathFile = new File(path);
        if (pathFile.exists() && pathFile.length() > 0) {
            saveFile = pathFile;
            return saveFile;
        }
        return null;
    }

    /**
     * Returns the file for filename, hashed with FileNameUtils.toFileName, inside subDir. It
     * creates subDir but not the file itself, and is the writing counterpart of findCachedFile.
     */
    public static File getCacheFileInDir(Context context, String subDir, String filename) {
        File saveDir;
        boolean sdcardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File cacheDir = context.getExternalCacheDir();

        if (sdcardExist && cacheDir != null) {
            File pathFile = new File(cacheDir.getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            saveDir = pathFile;
            return new File(saveDir, FileNameUtils.toFileName(filename));
        } else {
            File pathFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            saveDir = pathFile;
            return new File(saveDir, FileNameUtils.toFileName(filename));
        }
    }

    /**
     * Builds the cache path dirName/name, where name is fileName (hashed when hashFileName is
     * true) plus "." and the extension when extension is non-empty. For example, ("splash", "a",
     * "png", false) gives <cache>/splash/a.png. It uses the application context, so callers need
     * none.
     */
    public static File getNamedCacheFile(String dirName, String fileName, String extension, boolean hashFileName) {

        Context context = MyApplication.getAppContext();

        boolean sdcardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        File cacheDir = context.getExternalCacheDir();

        String name = hashFileName ? FileNameUtils.toFileName(fileName) : fileName;
        name += (TextUtils.isEmpty(extension) ? "" : ("." + extension));

        if (sdcardExist && cacheDir != null) {
            File pathFile = new File(cacheDir.getAbsolutePath() + File.separator + dirName);
            // A plain file sitting where the directory should be is deleted first; mkdirs then
            // creates the directory and any missing parents.
            if (!pathFile.isDirectory()) {
                pathFile.delete();
            }
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            return new File(pathFile, name);
        } else {
            File pathFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + dirName);
            if (!pathFile.isDirectory()) {
                pathFile.delete();
            }
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            return new File(pathFile, name);
        }
    }


    /**
     * Sorts the entries by key, ascending, and returns the key of the first entry whose value is
     * at most 80 when the next entry's value is above 80 and that next key is not negative.
     * Returns -1 when no such pair exists or the map has fewer than two entries. For {1:50, 2:70,
     * 3:90}, the pair (1,2) fails and (2,3) matches, giving 2.
     */
    public static int findThresholdKey(Map<Integer, Integer> map, int threshold) {

        //将map.entrySet()转换成list
        List<Map.Entry<Integer, Integer>> list = new ArrayList(map.entrySet());
        //通过比较器来实现排序
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1,
                               Map.Entry<Integer, Integer> o2) {
                return o1.getKey() - o2.getKey();
            }
        });

        int rtn = -1;

        // 每个元素与前一个比较，所以从第二个开始
        for (int i = 1; i < list.size(); i++) {

            Map.Entry<Integer, Integer> pre = list.get(i - 1);
            Map.Entry<Integer, Integer> current = list.get(i);

            if (current.getKey() >= 0
                    && pre.getValue() <= 80
                    && current.getValue() > 80) {
                rtn = pre.getKey();
                break;
            }
        }

        return rtn;
    }

    /**
     * Works like getOrCreateCacheDir but under the app's files directory: the external files
     * directory when mounted and available, otherwise the internal one, creating the subdirectory
     * when it is missing.
     */
    public static File getExternalFilesSubDir(Context context, String subDir) {
        File saveDir;

        boolean sdcardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File filesDir = context.getExternalFilesDir(null);

        if (sdcardExist && filesDir != null) {
            File pathFile = new File(filesDir.getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            saveDir = pathFile;
        } else {
            File pathFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            saveDir = pathFile;
        }
        return saveDir;
    }

    /**
     * Files-directory counterpart of findCachedFile. It looks in external files first when
     * getExternalFilesDir returned a directory, then in internal files, and returns only an
     * existing non-empty file, or null.
     */
    public static File findFilesFile(Context context, String subDir, String filename) {
        File filesDir = context.getExternalFilesDir(null);

        if (filesDir != null) {
            String path = filesDir.getAbsolutePath() + "/" + subDir + "/" + FileNameUtils.toFileName(filename);
            File pathFile = new File(path);
            if (pathFile.exists() && pathFile.length() > 0) {
                return pathFile;
            }
        }
        String path = context.getFilesDir().getAbsolutePath() + "/" + subDir + "/" + FileNameUtils.toFileName(filename);
        File pathFile = new File(path);
        if (pathFile.exists() && pathFile.length() > 0) {
            return pathFile;
        }
        return null;
    }

    /**
     * Files-directory counterpart of getCacheFileInDir that uses the application context: it
     * creates subDir and returns the hashed-name file inside it.
     */
    public static File getFilesFile(String subDir, String filename) {

        Context context = MyApplication.getAppContext();

        boolean sdcardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File filesDir = context.getExternalFilesDir(null);

        if (sdcardExist && filesDir != null) {
            File pathFile = new File(filesDir.getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            return new File(pathFile, FileNameUtils.toFileName(filename));
        } else {
            File pathFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + subDir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            return new File(pathFile, FileNameUtils.toFileName(filename));
        }
    }


    /**
     * Parses the discoveryItems config into a SparseArray keyed by item type: key 6 holds list
     * items and key 5 recommended ones, each in config order. Disabled and banned items are
     * dropped, and showAdd is set from the FIND_SHOWADD_ITEMS preference.
     */
    public static SparseArray<List<FindItem>> loadDiscoveryItems(Context context) {

        // 由sparse array 分别装列表和推荐的结果
        final SparseArray<List<FindItem>> discoveryItems = new SparseArray<>();

        String responseString = readInterfaceConfig(discoveryItemsFileName,context);

        if (TextUtils.isEmpty(responseString))
            return discoveryItems;

        final List<FindItem> listList = new ArrayList<>();

        final List<FindItem> tempList = new ArrayList<>();

        final List<FindItem> recList = new ArrayList<>();

        try {
            // The ban list comes from StringMatcher.getFindBanPlatform. The show-add list is read
            // from the preference with the same name as the sysParams key FIND_SHOWADD_ITEMS.
            String banItems = StringMatcher.getFindBanPlatform();

            String showAddItems = AppPreferences.getInstance().getStringWithDefault("FIND_SHOWADD_ITEMS");

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("discoveryItems");

            for (int i = 0; i < array.length(); i++) {

                FindItem findItem = new FindItem();


                JSONObject item = array.getJSONObject(i);
                // All fields are parsed before the enabled and ban checks, so a disabled or banned
                // item with a missing field still raises JSONException.
                String type = String.valueOf(item.getInt("type"));
                findItem.setType(type);
                findItem.setPriority(String.valueOf(item.getInt("priority")));
                findItem.setLevel(String.valueOf(item.getInt("level")));
                findItem.setItemId(String.valueOf(item.getInt("itemId")));
                String name = item.getString("name");
                findItem.setName(name);
                findItem.setShortDescription(item.getString("shortDescription"));
                findItem.setImgUrl(item.getString("imgUrl"));
                findItem.setLinkUrl(item.getString("linkUrl"));
                findItem.setParentItemId(String.valueOf(item.getInt("parentItemId")));
                findItem.setClientNativeName(item.getString("clientNativeName"));
                findItem.setHideTopAndroid(String.valueOf(item.getInt("hideTopAndroid")));
                findItem.setHideBottomAndroid(String.valueOf(item.getInt("hideBottomAndroid")));

                //进行过滤 去掉ban掉的应用
                if (((String) item.get("enabled")).equals("0")) {
                    // Reached when the "enabled" value is the string "0". item.get is cast to
                    // String, so a numeric enabled value throws ClassCastException instead.
                    continue;
                }

                // The ban and show-add tests use String.contains, so a name matches wherever it
                // appears in the list: "Chat" is banned by "GroupChat,News".
                if (!TextUtils.isEmpty(banItems) && !TextUtils.isEmpty(name) && banItems.contains(name)) {
                    continue;
                }

                if (!TextUtils.isEmpty(showAddItems) && !TextUtils.isEmpty(name) && showAddItems.contains(name)) {
                    findItem.setShowAdd(true);
                } else {
                    findItem.setShowAdd(false);
                }

                // Items of any type other than 6 and 5 are parsed and then discarded.
                if (type.equals(String.valueOf(6))) {
                    listList.add(findItem);
                } else if (type.equals(String.valueOf(5))) {
                    recList.add(findItem);
                }
            }

            // Both lists are put only after the loop completes, so a JSON error on any item
            // returns an empty SparseArray, even if earlier items parsed.
            discoveryItems.put(6, listList);
            discoveryItems.put(5, recList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return discoveryItems;

    }

    /**
     * Parses the goods config into Good objects in config order, each carrying the config's write
     * time. Every field is required, and a JSON error keeps only the goods parsed before it.
     */
    public static List<Good> loadGoods(Context context) {

        List<Good> goodList = new ArrayList<Good>();
        String responseString = readInterfaceConfig(goodsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return goodList;

        String localUpdateTime = AppPreferences.getInstance().getString("PARAM_GOODS_LOCAL");

        try {

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray jsonArray = jsonObject.getJSONArray("goods");

            for (int i = 0; i < jsonArray.length(); i++) {

                Good good = new Good();
                good.setUpdateTime(localUpdateTime);

                JSONObject goodJsonObject = jsonArray.getJSONObject(i);
                good.setGoodValue(goodJsonObject.getInt("goodValue"));
                String goodUnit = goodJsonObject.getString("goodUnit");
                good.setGoodUnit(goodUnit);
                String goodDescription = goodJsonObject.getString("goodDescription");
                good.setGoodDescription(goodDescription);
                good.setCostScore(goodJsonObject.getInt("costScore"));
                String goodImgUrl = goodJsonObject.getString("goodImgUrl");
                good.setGoodImgUrl(goodImgUrl);
                String goodName = goodJsonObject.getString("goodName");
                good.setGoodName(goodName);
                int goodType = goodJsonObject.getInt("goodType");
                good.setGoodType(goodType);
                good.setGoodId(goodJsonObject.getInt("goodId"));

                goodList.add(good);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return goodList;
    }

    /**
     * Reads back what writeStringToCache stored for filename, as a UTF-8 string. Returns "" when
     * the file is missing, empty or unreadable, and the caller gets the same "" in each of these
     * cases.
     */
    static public String readCachedString(String filename) {
        synchronized (filename) {
            FileInputStream fis = null;
            File file;
            try {
                file = getFilesDirFile("if",filename,"",true);
                if (file != null && file.length() > 0) {
                    fis = new FileInputStream(file);
                } else {
                    return "";
                }
                // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character
                // split across two 1024-byte reads still decodes correctly.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                String responseString = new String(outStream.toByteArray(), utf8Charset);
                return responseString;
            } catch (Exception ioex) {
                ioex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the whole config written by writeInterfaceConfig as a UTF-8 string, or "" when it is
     * missing, empty or unreadable; every load method checks for an empty result before parsing.
     * It locks on the filename object as the writer does, so a read and a write that use the same
     * constant wait for each other.
     */
    static public String readInterfaceConfig(String filename, Context context) {
        synchronized (filename) {
            FileInputStream fis = null;
            File file;
            try {
                file = findCachedFile(context,FileStore.interfaceDirName, filename);
                if (file != null && file.length() > 0) {
                    fis = new FileInputStream(file);
                } else {
                    return "";
                }
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                String responseString = new String(outStream.toByteArray(), utf8Charset);
                return responseString;
            } catch (Exception ioex) {
                ioex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return "";
    }

    /**
     * Maps each vipLevel to its monthly free minutes from the vipLevels config. A level repeated
     * in the array keeps its last value, and a JSON error keeps the levels parsed before it.
     */
    public static SparseIntArray loadVipMonthlyFreeMinutes(Context context) {

        SparseIntArray vipMonthlyFreeMinutes = new SparseIntArray();
        String responseString = readInterfaceConfig(FileStore.vipLevelsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return vipMonthlyFreeMinutes;

        try {

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("vipLevelsList");

            for (int i = 0; i < array.length(); i++) {

                JSONObject vipLevelJson = array.getJSONObject(i);

                int vipLevelKey = vipLevelJson.getInt("vipLevel");

                // The JSON key is spelled monthlyGetFreeMinitues and must match the stored config
                // exactly.
                int monthlyGetFreeMinitues = vipLevelJson.getInt("monthlyGetFreeMinitues");

                vipMonthlyFreeMinutes.put(vipLevelKey, monthlyGetFreeMinitues);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vipMonthlyFreeMinutes;
    }

    /**
     * Maps each vipLevel to its totalPayAmount from the same vipLevels config, handling repeated
     * levels and errors the same way as loadVipMonthlyFreeMinutes.
     */
    public static SparseIntArray loadVipTotalPayAmounts(Context context) {

        SparseIntArray vipTotalPayAmounts = new SparseIntArray();
        String responseString = readInterfaceConfig(FileStore.vipLevelsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return vipTotalPayAmounts;

        try {

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("vipLevelsList");

            for (int i = 0; i < array.length(); i++) {

                JSONObject vipLevelJson = array.getJSONObject(i);

                int vipLevelKey = vipLevelJson.getInt("vipLevel");

                int totalPayAmount = vipLevelJson.getInt("totalPayAmount");

                vipTotalPayAmounts.put(vipLevelKey, totalPayAmount);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vipTotalPayAmounts;
    }

    /**
     * Returns per-level attribute maps from the vipLevels config, with every value as a decimal
     * string. With useCache set and a non-empty cache, the file is not read. Otherwise the file is
     * parsed into the static cache, and that cache is the object returned.
     */
    public static SparseArray<Map<String,String>> loadVipLevelInfo(Context context, boolean useCache) {

        // An empty cache is reparsed even when useCache is set, so a missing config is tried again
        // on each call.
        if (vipLevelInfo.size() > 0 && useCache) {
            return vipLevelInfo;
        }

        String responseString = readInterfaceConfig(FileStore.vipLevelsFileName, context);

        // When the config is missing, the existing cache is returned unchanged, possibly with
        // levels from an earlier parse.
        if (TextUtils.isEmpty(responseString))
            return vipLevelInfo;

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray array = jsonObject.getJSONArray("vipLevelsList");

            for (int i = 0; i < array.length(); i++) {

                Map<String,String> tempInfoMap = new HashMap<>();

                JSONObject vipLevelJson = array.getJSONObject(i);

                int vipLevelKey = vipLevelJson.getInt("vipLevel");

                String canGetBirthdayCare = String.valueOf(vipLevelJson.getInt("canGetBirthdayCare"));
                String dailyLotteryTimes = String.valueOf(vipLevelJson.getInt("dailyLotteryTimes"));
                String isFreeCallAtNight = String.valueOf(vipLevelJson.getInt("isFreeCallAtNight"));
                String monthlyGetFreeMinitues = String.valueOf(vipLevelJson.getInt("monthlyGetFreeMinitues"));
                String subChargeShareRate = String.valueOf(vipLevelJson.getInt("subChargeShareRate"));
                String subRevenueShareRate = String.valueOf(vipLevelJson.getInt("subRevenueShareRate"));
                String totalPayAmount = String.valueOf(vipLevelJson.getInt("totalPayAmount"));

                //新增的国际长途字段
                String isAllowInternationalCall = String.valueOf(vipLevelJson.getInt("isAllowInternationalCall"));
                String inviteFriendCoinPraise = String.valueOf(vipLevelJson.getInt("inviteFriendCoinPraise"));
                //是否允许高清音质
                String isAllowHQVoice = String.valueOf(vipLevelJson.getInt("isAllowHQVoice"));

                String disableHungupAD = String.valueOf(vipLevelJson.getInt("disableHungupAD"));

                tempInfoMap.put("canGetBirthdayCare",canGetBirthdayCare);
                tempInfoMap.put("dailyLotteryTimes",dailyLotteryTimes);
                tempInfoMap.put("isFreeCallAtNight",isFreeCallAtNight);
                tempInfoMap.put("monthlyGetFreeMinitues",monthlyGetFreeMinitues);
                tempInfoMap.put("subChargeShareRate",subChargeShareRate);
                tempInfoMap.put("subRevenueShareRate",subRevenueShareRate);
                tempInfoMap.put("totalPayAmount",totalPayAmount);
                tempInfoMap.put("isAllowInternationalCall",isAllowInternationalCall);
                tempInfoMap.put("inviteFriendCoinPraise",inviteFriendCoinPraise);
                tempInfoMap.put("isAllowHQVoice",isAllowHQVoice);

                tempInfoMap.put("disableHungupAD",disableHungupAD);
                // Entries go into the shared cache without clearing it. A level dropped from a
                // newer config therefore stays from the previous parse, and after a JSON error
                // mid-array, earlier levels are updated while later ones keep their older values.
                vipLevelInfo.put(vipLevelKey, tempInfoMap);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vipLevelInfo;
    }

    /**
     * Returns the largest key, because SparseIntArray keeps its keys in ascending order, or 0 for
     * a null or empty array. With levels {0, 1, 3}, it returns 3.
     */
    public static int lastKey(SparseIntArray sparseIntArray) {

        if (sparseIntArray == null || sparseIntArray.size() <= 0)
            return 0;

        return sparseIntArray.keyAt(sparseIntArray.size() - 1);
    }



    /**
     * Returns dirName/name under the internal files directory only, ignoring external storage;
     * name is built the same way as in getNamedCacheFile. The directory is created here, the file
     * is not.
     */
    static public File getFilesDirFile(String dirName, String filename, String extension,
                                               boolean hashFileName) {

        Context context = MyApplication.getAppContext();

        File fireDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + dirName);
        // A plain file occupying the directory path is deleted so that mkdirs can create the
        // directory.
        if (!fireDir.isDirectory()) {
            fireDir.delete();
        }
        if (!fireDir.exists()) {
            fireDir.mkdirs();
        }

        String name = hashFileName ? FileNameUtils.toFileName(filename) : filename;

        name += (TextUtils.isEmpty(extension) ? "" : ("." + extension));

        File file = new File(fireDir, name);

        return file;
    }


    /**
     * Parses the recommendApps config into one map per app, holding the string fields below plus
     * "updateTime" from the config's write time. A JSON error keeps the apps parsed before it.
     */
    public static List<Map<String, Object>> loadRecommendApps(Context context) {

        List<Map<String, Object>> recommendApps = new ArrayList<Map<String, Object>>();

        String responseString = readInterfaceConfig(FileStore.recommendAppsFileName, context);

        if (TextUtils.isEmpty(responseString))
            return recommendApps;

        String localUpdateTime = AppPreferences.getInstance().getString("PARAM_RECOMMEND_APP_LOCAL");

        try {

            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray jsonArray = jsonObject.getJSONArray("recommendApps");

            for (int i = 0; i < jsonArray.length(); i++) {

                Map<String, Object> recommendAppMap = new HashMap<String, Object>();
                recommendAppMap.put("updateTime", localUpdateTime);
                JSONObject appJsonObject = jsonArray.getJSONObject(i);
                recommendAppMap.put("appName", appJsonObject.getString("appName"));
                recommendAppMap.put("appShortDescription", appJsonObject.getString("appShortDescription"));
                recommendAppMap.put("appUrl", appJsonObject.getString("appUrl"));
                recommendAppMap.put("appImgUrl", appJsonObject.getString("appImgUrl"));
                recommendAppMap.put("bundleId", appJsonObject.getString("bundleId"));

                recommendApps.add(recommendAppMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return recommendApps;
    }


    /**
     * 优先外部缓存目录
     * 其次,内部缓存目录
     */
    public static File findCacheFile(Context context, String fileName) {
        // Reading counterpart of getCacheFile. It checks the external cache, when mounted and
        // available, then the internal cache, and returns the first file that exists with content,
        // or null.
        File saveFile;

        File cacheDir = context.getExternalCacheDir();


        // An empty file in the external cache is passed over, and the internal copy is tried
        // instead.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && (cacheDir != null)) {
            saveFile = new File(cacheDir, FileNameUtils.toFileName(fileName));
            if (saveFile.exists() && saveFile.length() > 0)
                return saveFile;
        }
        saveFile = new File(context.getCacheDir(), FileNameUtils.toFileName(fileName));
        if (saveFile.exists() && saveFile.length() > 0)
            return saveFile;
        else
            return null;
    }

    public static Map<String, Object> loadSystemParams(Context context) {
        // Returns the same map as loadSysParams, rebuilt from disk on every call.
        return loadSysParams(context);
    }

    public static ReturnBalanceInfo getBalanceInfo(Context context) {
        // Delegates to loadBalanceInfo and so takes the same "balance" lock.
        return loadBalanceInfo(context);
    }

    /** VIP level to totalPayAmount threshold. */
    public static SparseIntArray loadVipLevels(Context context) {
        // Delegates to loadVipTotalPayAmounts, which rereads the config on every call.
        return loadVipTotalPayAmounts(context);
    }

    public static SparseArray<Map<String, String>> loadVipLevels(Context context, boolean useCache) {
        // Delegates to loadVipLevelInfo, so the returned object is the shared static cache.
        return loadVipLevelInfo(context, useCache);
    }

    public static File getImageFile(Context context, String fileName) {
        // Returns a file in the cache root only when it exists with content; otherwise returns
        // null.
        return findCacheFile(context, fileName);
    }

    /** Download target for a server image: the cache file named fileName. */
    public static File getDownloadDir(Context context, String fileName) {
        // Returns the path without checking for or creating the file.
        return getCacheFile(context, fileName);
    }

    public static File findImageFile(Context context, String subDir, String filename) {
        // Looks in subDir of the external cache and then of the internal cache, and returns null
        // when neither holds a non-empty file.
        return findCachedFile(context, subDir, filename);
    }

    public static File getImageFile(Context context, String subDir, String filename) {
        // Creates subDir when it is missing and returns the target path; the file itself is not
        // created.
        return getCacheFileInDir(context, subDir, filename);
    }

}
