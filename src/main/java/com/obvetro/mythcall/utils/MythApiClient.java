/*
 * Builds and sends the app's requests to its server actions, and formats and locates phone numbers
 * from local databases. Most request methods follow one path. newBaseParams supplies the shared
 * fields, and the method adds telNum and its own fields; telNum usually gets "00" and the stored
 * KEY_STR_COUNTRY_CODE in front unless that code is empty or "86". addTokenParam then adds tk, and
 * the JSON text is GBK URL-encoded, put after a group name such as "account=" and posted to
 * apiBaseUrl plus the action name. Some methods return the raw reply; others pass it through
 * parseResponse, which throws an AppException for any resultCode other than "0". Login,
 * registration and the system-parameter call also write AppPreferences, keeping the invite code
 * and three short share URLs in step with the server's URL templates, while parseHeaders picks
 * formatMobileNumber, locateDomesticNumber or parseKeyValues by the number's prefix.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.db.CityDatabase;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.models.City;
import com.obvetro.mythcall.models.ContactInPhoneBook;
import com.obvetro.mythcall.models.DatBriefWeather;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.models.ReturnLoginInfo;
import com.obvetro.mythcall.ui.EntryActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.RegisterPage;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overridden ApiClient method is defined here by the action string it posts, not by its name,
 * and the public one-line wrappers beside several of them forward under a name that matches that
 * action. Depending on the method, the result is the reply text, null, a localized message, or a
 * thrown AppException, so a caller must check which of these forms its method can return.
 */
public class MythApiClient extends ApiClient
{
	// Every fixed host here follows the setting mythcall.server (see ApiClient.host).
	public static final String serviceBaseUrl = host("http://www.encyclopedia.example:8080") + "/info-service/";
	/**
	 * The query string ends at url_long=, so a long URL is meant to be appended directly after
	 * this constant.
	 */
	public static final String shortUrlApiUrl = host("http://api.weibo.com") + "/2/short_url/shorten.json?source=YOUR_APP_KEY&url_long=";



	/**
	 * Every action call below posts to this base followed by an action name of the form
	 * Group_action.do, for example Account_login.do.
	 */
	public static final String apiBaseUrl = host("http://203.0.113.10") + "/app/api/";
	public static final String imageBaseUrl = host("http://static.example") + "/resource/img/";
	public static final String siteUrl = host("http://www.callapp.example");

	/**
	 * Marks where the invite code goes in the share, lottery and recommend URL templates;
	 * fillShareUrlsIfEmpty and applyShareUrlsFromResponse put the code in its place, and
	 * queryUserInfo turns the code back into it to compare templates.
	 */
	public static final String inviteCodePlaceholder = "#inviteCode#";
	public static final String goodNamePlaceholder = "#goodName#";


	/**
	 * Each page exists in a Chinese and an English form; the Zh or En suffix tells which set of
	 * pages a caller picks from.
	 */
	public static final String helpUrlZh = host("https://www.callapp.example") + "/app/app_help_zh.html";
	public static final String helpUrlZhNew = host("https://www.callapp.example") + "/app/app_help_zh_new.html";
	public static final String privacyUrlZh = host("https://www.callapp.example") + "/app/app_privacy_zh.html";
	public static final String eulaUrlZh = host("https://www.callapp.example") + "/app/app_EULA_zh.html";

	public static final String helpUrlEn = host("https://www.callapp.example") + "/app/app_help.html";
	public static final String privacyUrlEn = host("https://www.callapp.example") + "/app/app_privacy.html";
	public static final String eulaUrlEn = host("https://www.callapp.example") + "/app/app_EULA.html";

	/**
	 * Keys of the maps returned by parseKeyValues: the country name and the time-zone text, both
	 * empty strings when no calling code is found.
	 */
	public static final String countryKey="country";
	public static final String timezoneKey="timezone";
	//本地 local
	public static final String localKey="local";
	//格式化后的电话 formattedNumber
	public static final String formattedNumberKey="formattedNumber";

	//登录或注册成功后--保存短网址
	private void fillShareUrlsIfEmpty(Activity activity, String inviteCode)
	{
		// Runs after a successful login or registration with the invite code just returned. For
		// each of the share, lottery-share and recommend URLs it builds a value only when the
		// stored short URL is empty and the cached system parameters hold the matching template,
		// so an existing short URL is never replaced here; queryUserInfo is what clears them when
		// a template changes. Example: a template ending in code=#inviteCode# with invite code
		// AB12 becomes code=AB12 before decryptText is applied and the result stored.
		AppPreferences aPref = AppPreferences.getInstance();
		Map<String, Object> sysParams = FileStore.loadSysParams(activity);
		String shareUrl = aPref.getShortShareUrl();
		String shareLotteryUrl = aPref.getShortLotteryShareUrl();
		String recommendUrl = aPref.getShortRecommendUrl();
		if (TextUtils.isEmpty(shareUrl) && sysParams.containsKey("SHARE_DEFAULT_URL")) {
			String u = (String) sysParams.get("SHARE_DEFAULT_URL");
			u = u.replace(MythApiClient.inviteCodePlaceholder, inviteCode);
			shareUrl = decryptText(u);
			AppPreferences.getInstance().setShortShareUrl(shareUrl);
		}
		if (TextUtils.isEmpty(shareLotteryUrl) && sysParams.containsKey("SHARE_LOTTERY_URL")) {
			String u = (String) sysParams.get("SHARE_LOTTERY_URL");
			u = u.replace(MythApiClient.inviteCodePlaceholder, inviteCode);
			shareLotteryUrl = decryptText(u);
			AppPreferences.getInstance().setShortLotteryShareUrl(shareLotteryUrl);
		}
		if (TextUtils.isEmpty(recommendUrl) && sysParams.containsKey("RECOMMEND_DEFAULT_URL")) {
			String u = (String) sysParams.get("RECOMMEND_DEFAULT_URL");
			u = u.replace(MythApiClient.inviteCodePlaceholder, inviteCode);
			recommendUrl = decryptText(u);
			AppPreferences.getInstance().setShortRecommendUrl(recommendUrl);
		}

	}

	/**
	 * Fills empty short URLs from the templates in a System_getSystemParams.do reply. It reads all
	 * three templates with getString before changing anything, so if any of SHARE_DEFAULT_URL,
	 * RECOMMEND_DEFAULT_URL or SHARE_LOTTERY_URL is missing, the JSONException ends the method and
	 * none is stored. Nothing happens for a null reply, a resultCode other than "0", or an empty
	 * stored invite code.
	 */
	private void applyShareUrlsFromResponse(String result)
	{
		if (result != null) {
			try {
				JSONObject resObj = new JSONObject(result);
				String resultCode = resObj.getString("resultCode");
				if (resultCode.equals("0")) {
					JSONObject sysParams = resObj.getJSONObject("sysParams");
					String defaultShareURL = sysParams.getString("SHARE_DEFAULT_URL");
					String recommendURL = sysParams.getString("RECOMMEND_DEFAULT_URL");
					String shareLotteryURL = sysParams.getString("SHARE_LOTTERY_URL");
					String inviteCode = AppPreferences.getInstance().getInviteCode();
					String shortShareUrl = AppPreferences.getInstance().getShortShareUrl();
					String shortRecommendUrl = AppPreferences.getInstance().getShortRecommendUrl();
					String shortLotteryUrl = AppPreferences.getInstance().getShortLotteryShareUrl();
					// Without an invite code there is nothing to put in place of the placeholder,
					// so the templates stay unused until a login stores one.
					if (!TextUtils.isEmpty(inviteCode))
					{
						if (TextUtils.isEmpty(shortShareUrl))
						{
							defaultShareURL = defaultShareURL.replace(inviteCodePlaceholder, inviteCode);
							shortShareUrl = decryptText(defaultShareURL);
							AppPreferences.getInstance().setShortShareUrl(shortShareUrl);
						}
						if (TextUtils.isEmpty(shortRecommendUrl))
						{
							recommendURL = recommendURL.replace(inviteCodePlaceholder, inviteCode);
							shortRecommendUrl = decryptText(recommendURL);
							AppPreferences.getInstance().setShortRecommendUrl(shortRecommendUrl);
						}
						if (TextUtils.isEmpty(shortLotteryUrl))
						{
							shareLotteryURL = shareLotteryURL.replace(inviteCodePlaceholder, inviteCode);
							shortLotteryUrl = decryptText(shareLotteryURL);
							AppPreferences.getInstance().setShortLotteryShareUrl(shortLotteryUrl);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gate for methods that need a successful reply: returns the parsed object only when
	 * resultCode is "0" and otherwise throws an AppException whose message is meant for display.
	 * An empty reply gives "empty callback", a reply without resultCode gives "no result code",
	 * and text that is not JSON gives describeError's form of the JSONException, such as
	 * JSONException(...).
	 */
	private JSONObject parseResponse(String result) throws AppException
	{
		try {
			if (TextUtils.isEmpty(result)) {
				throw new AppException("empty callback");
			}
			// Trimming first lets replies with leading or trailing whitespace or newlines still
			// parse.
			result = result.trim();
			JSONObject retObj = new JSONObject(result);
			String resultCode = retObj.optString("resultCode");
			if (TextUtils.isEmpty(resultCode)) {
				throw new AppException("no result code");
			}
			if (resultCode.equals("0")) {
				return retObj;
			}
			String reason = retObj.optString("reason");
			// Code 30043 swaps the server's reason for the app's own localized daily-reward text;
			// every other failure code shows the server's reason, which optString turns into an
			// empty string when it is absent.
			if (resultCode.equals("30043")) {
				reason = MyApplication.getAppContext().getString(R.string.if_daily_reward_used_up);
			}
			throw new AppException(reason);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Creates the fields each action request starts with; callers add telNum and their own fields
	 * on top and may remove or override these, as getCityCode does with lastDeviceType. The token
	 * comes from StringMatcher.encryptTimeToken applied to ObvetroNative.blur1(). Each call builds
	 * a new object, so requests never share fields with one another.
	 */
	private JSONObject newBaseParams() throws JSONException
	{
		JSONObject jsonParam = new JSONObject();

		String token = StringMatcher.encryptTimeToken(ObvetroNative.blur1());
		jsonParam.put("token", token);
		// lastDeviceType is the constant 1 here; language is sent only when UiStyleUtils reports
		// an app locale.
		jsonParam.put("lastDeviceType", 1);

		String channel = MyApplication.getInstance().getChannel();
		jsonParam.put("lastLoginSubChannel", channel);
		Locale appLocale = UiStyleUtils.getAppLocale();
		if (appLocale != null) {
			String language = UiStyleUtils.localeToString(appLocale);
			jsonParam.put("language", language);
		}
		TimeZone tz = TimeZone.getDefault();
		// timeZone is the current UTC offset in hours, with one decimal only when it is not whole.
		// For +05:30 the offset is 19,800,000 ms: 19800000 / 3600000 = 5.5, times 10 gives 55,
		// rounded 55, divided by 10 gives 5.5, while integer division gives 5, so "5.5" is sent.
		// For +08:00 both give 8, and "8" is sent rather than "8.0". The offset is taken at the
		// current instant, so daylight saving time is included.
		float offsetInHours = Math.round((tz.getOffset(System.currentTimeMillis()) / (3600f * 1000)) * 10) / 10f;
		int offsetRounded = tz.getOffset(System.currentTimeMillis()) / (3600 * 1000);
		String finalOffset = offsetInHours == offsetRounded ? String.valueOf(offsetRounded) : String.valueOf(offsetInHours);
		jsonParam.put("timeZone", finalOffset);

		return jsonParam;
	}

	/**
	 * Formats a mobile number and names its carrier and region from CallDatabase and CityDatabase.
	 * The country code is cut by prefix shape: a number starting "00" loses four characters and
	 * one starting "+" loses three, which fits "0086" and "+86". The map starts with localKey set
	 * to the localized name of China and formattedNumberKey set to the number without spaces and
	 * dashes. Example: "+86 138 1234 5678" becomes "+8613812345678" with code "+86" and rest
	 * "13812345678", formatted "+86 138-1234-5678", local the province-city of "1381234" plus the
	 * carrier.
	 */
	private Map<String, String> formatMobileNumber(String fullNomber) //格式化手机号码
	{
		String fullNormalized = StringMatcher.removeSpacesAndDashes(fullNomber);
		String countryCode = "";
		String telnumWithoutCC = "";
		if (fullNormalized.startsWith("00")) {
			telnumWithoutCC = fullNormalized.substring(4);
			countryCode = fullNormalized.substring(0, 4);
		} else if (fullNormalized.startsWith("+")) {
			telnumWithoutCC = fullNormalized.substring(3);
			countryCode = fullNormalized.substring(0, 3);
		} else {
			telnumWithoutCC = fullNormalized;
		}
		String provinceCity = "";
		Map<String, String> res = new HashMap<String, String>();
		res.put(localKey, context.getString(R.string.china)); //默认--中国
		res.put(formattedNumberKey, fullNormalized); //格式化后的号码--默认fullNormalized
		final CallDatabase callDB = new CallDatabase(context);
		final CityDatabase cityDB = new CityDatabase(context);
		// Fewer than three digits cannot be grouped or looked up, so the method returns before the
		// database is opened, only joining the country code on with a space.
		if (telnumWithoutCC.length() < 3) //长度<3时格式化后的号码==国家号码+实际号码
		{
			if (!TextUtils.isEmpty(countryCode)) {
				res.put(formattedNumberKey, countryCode + " " + telnumWithoutCC);
			}
			return res;
		}
		callDB.open();
		String carrier = "";
		// Carrier lookup tries the first four digits and falls back to the first three, so a
		// four-digit entry in CallDatabase wins over a three-digit one; an empty result leaves
		// carrier as an empty string, which the later string joins rely on.
		if (telnumWithoutCC.length() >= 4) {
			carrier = telnumWithoutCC.substring(0, 4);
			carrier = callDB.getCarrier(carrier);
			if (TextUtils.isEmpty(carrier)) {
				carrier = "";
			}
		}
		if (TextUtils.isEmpty(carrier)) {
			String p3 = telnumWithoutCC.substring(0, 3);
			String c2 = callDB.getCarrier(p3);
			if (!TextUtils.isEmpty(c2)) {
				carrier = c2;
			}
		}
		// CallDatabase is closed as soon as the carrier is known; the later region lookup uses
		// CityDatabase only.
		callDB.close();
		// Three to six digits: the first three are split off with a dash, so "13812" becomes
		// "138-12", and the location is China plus carrier, as there are too few digits for a
		// region lookup.
		if (telnumWithoutCC.length() >= 3 && telnumWithoutCC.length() < 7) {
			String formatted = telnumWithoutCC.substring(0, 3) + "-" + telnumWithoutCC.substring(3);
			if (!TextUtils.isEmpty(countryCode)) {
				formatted = countryCode + " " + formatted;
			}
			res.put(localKey, context.getString(R.string.china) + carrier); //中国+运营商
			res.put(formattedNumberKey, formatted);
		} else if (telnumWithoutCC.length() >= 7) {
			String formatted = "";
			if (telnumWithoutCC.length() == 7) {
				formatted = telnumWithoutCC.substring(0, 3) + "-" + telnumWithoutCC.substring(3, 7) + "-";
			} else {
				formatted = telnumWithoutCC.substring(0, 3) + "-" + telnumWithoutCC.substring(3, 7) + "-"
						+ telnumWithoutCC.substring(7);
			}
			if (!TextUtils.isEmpty(countryCode)) {
				formatted = countryCode + " " + formatted;
			}
			res.put(formattedNumberKey, formatted);
			provinceCity = cityDB.getProvinceCity(telnumWithoutCC.substring(0, 7)); //获取所属地
			if (TextUtils.isEmpty(provinceCity)) {
				provinceCity = "";
			}
			if (!TextUtils.isEmpty(carrier)) {
				if (!TextUtils.isEmpty(provinceCity)) {
					res.put(localKey, provinceCity + carrier); //地区+运营商
				} else {
					res.put(localKey, context.getString(R.string.china) + carrier); //中国+运营商
				}
			}
		}
		return res;
	}

	/**
	 * Returns the cached last fix of the best enabled provider as a map with latitude and
	 * longitude keys, or null when there is no fix or any exception occurs, such as a
	 * SecurityException without location permission. It never asks for a new fix, so the position
	 * may be old; callers add coordinates to a request only when the map is not null.
	 */
	private HashMap<String, Double> getLastKnownLocation()
	{
		{
			HashMap<String, Double> location = null;
			try {
				LocationManager locationManager = (LocationManager) MyApplication.getInstance()
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
				// getBestProvider with true considers enabled providers only; when none fits the
				// criteria it returns null and GPS is tried anyway, whose last fix may be null as
				// well.
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider == null) {
					provider = LocationManager.GPS_PROVIDER;
				}
				Location location2 = locationManager.getLastKnownLocation(provider);
				if (location2 != null) {
					double latitude = location2.getLatitude(); // 纬度
					double longitude = location2.getLongitude(); // 经度
					location = new HashMap<String, Double>();
					location.put("latitude", latitude);
					location.put("longitude", longitude);
					return location;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return location;
		}
	}

	//加入 tk：用 ObvetroNative.blur2 作密钥，加密"时间+telNum"后 Base64 编码
	private void addTokenParam(JSONObject jsonParam, String method)
	{
		try {
			// Computes tk from the telNum already in the object, so each caller puts telNum first;
			// where no telNum is set, as in getDeviceToken, buildMessage, getToken and the weather
			// calls, optString yields "" and tk covers the time alone. The plain text is the
			// China-format time with pattern yyyy,MM,dd,HH,mm,ss followed by telNum; it is
			// encrypted with the key from ObvetroNative.blur2() and Base64 encoded with NO_WRAP,
			// so no line breaks enter the JSON string.
			String key = ObvetroNative.blur2();
			DateFormat chinaFormat = DateUtil.newChinaDateFormat("yyyy,MM,dd,HH,mm,ss");
			String runParam = jsonParam.optString("telNum");
			runParam = chinaFormat.format(new Date()) + runParam;
			jsonParam.put("tk",
					Base64.encodeToString(CipherUtil.encrypt(runParam.getBytes(), key), Base64.NO_WRAP));
		} catch (Exception e1) {
			// A failure is written to the crash log and swallowed, so the request is still sent,
			// without tk.
			e1.printStackTrace();
			CrashHandler.getInstance();
			String crashReport = CrashHandler.buildCrashReport(MyApplication.getAppContext(), e1);
			CrashHandler.saveCrashLog(crashReport, MyApplication.getAppContext());
		}

	}

	/**
	 * Posts System_getRecommendPraiseShowList.do for the stored phone number and returns the raw
	 * reply, or null when building the JSON fails. The stored number gets "00" and
	 * KEY_STR_COUNTRY_CODE in front unless the code is empty or "86": code "44" and "7700900123"
	 * give "00447700900123", while code "86" leaves the number as it is. The same rule recurs in
	 * most methods below.
	 */
	@Override
	public String getSessionId()
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "System_getRecommendPraiseShowList.do");
			// The JSON text is URL-encoded as GBK and sent as the single form field system; if GBK
			// were unsupported, the unencoded text would be sent instead.
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "system=" + jsonString;
			String cURL = apiBaseUrl + "System_getRecommendPraiseShowList.do";
			return httpPost(cURL, paramString);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks Account_getMyIp.do for the location of the device's address and stores it. The city is
	 * matched by name in WeatherDatabase, and loc_city and loc_citycode are written only when a
	 * city is found, so an unknown name keeps the previous city; country and area are overwritten
	 * whenever the reply is accepted, with empty strings when absent. Any failure, including a
	 * non-"0" resultCode from parseResponse, is only printed.
	 */
	public void updateLocationInfo()
	{
		String result;
		try {
			result = httpGet(apiBaseUrl + "Account_getMyIp.do", "gbk", -1);
			JSONObject retObj = parseResponse(result);
			String city = retObj.optString("city");
			String country = retObj.optString("country");
			String area = retObj.optString("area");
			WeatherDatabase wDB = new WeatherDatabase(MyApplication.getAppContext());
			City cityObj = wDB.findCityByName(city);
			if (cityObj != null) {
				AppPreferences.getInstance().setString("loc_city", cityObj.getCityName());
				AppPreferences.getInstance().setString("loc_citycode", cityObj.getCityId());
			}
			AppPreferences.getInstance().setString("KEY_STR_LOC_COUNTRY", country);
			AppPreferences.getInstance().setString("KEY_STR_LOC_AREA", area);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Account_getMyIp.do; the callers' names for updateLocationInfo
	public void requestLocation()
	{
		updateLocationInfo();
	}

	public void locateCity()
	{
		// Same request and stored preferences as updateLocationInfo; nothing is returned, so
		// callers read loc_city, loc_citycode, KEY_STR_LOC_COUNTRY and KEY_STR_LOC_AREA
		// afterwards.
		updateLocationInfo();
	}

	public void refreshLocation()
	{
		updateLocationInfo();
	}

	//终端请求服务器获取套餐消息
	@Override
	public String encryptText(String data)
	{
		// Its request is System_getSellPackages.do: data with the country prefix becomes telNum,
		// and the raw reply is returned, or null when the JSON cannot be built.
		try {
			JSONObject jsonParam = newBaseParams();
			String password = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				password = "00" + countryCode + password;
			}
			jsonParam.put("telNum", password);
			addTokenParam(jsonParam, "System_getSellPackages.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "system=" + jsonString;
			String curl = apiBaseUrl + "System_getSellPackages.do";
			return httpPost(curl, paramString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Posts System_getSystemParams.do with telNum and clientVersion in the form
	 * model_release_versionName, then keeps the stored short URLs consistent with the returned
	 * templates before returning the raw reply. Any exception, including a reply that is null or
	 * not JSON, makes it return null. getSystemParams is the same call under the action's name.
	 */
	@Override
	public String queryUserInfo(String data)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String username = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			addTokenParam(jsonParam, "System_getSystemParams.do");
			String encodedString = jsonParam.toString();
			try {
				encodedString = URLEncoder.encode(encodedString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String jsonString = "system=" + encodedString;
			String result = httpPost(apiBaseUrl + "System_getSystemParams.do", jsonString); //获取系统参数
			JSONObject resObj = new JSONObject(result);
			String resultCode = resObj.getString("resultCode");
			if (resultCode.equals("0")) //等于 0
			{
				JSONObject sysParams = resObj.getJSONObject("sysParams");
				// The cached copy from FileStore has the current invite code turned back into the
				// placeholder so it compares with the server's copy like for like; if the two
				// differ, or the server's is empty, or the key is missing from the reply, the
				// short URL is cleared. Example: cached ...?c=AB12 with invite code AB12 becomes
				// ...?c=#inviteCode#, and if the server sends that same text the short URL is
				// kept.
				if (sysParams.has("RECOMMEND_DEFAULT_URL")) {
					String oldRecommendURL = (String) FileStore.loadSysParams(context).get(
							"RECOMMEND_DEFAULT_URL");
					String inviteCode = AppPreferences.getInstance().getInviteCode();
					if (oldRecommendURL == null) {
						oldRecommendURL = "";
					}
					if (!TextUtils.isEmpty(inviteCode)) {
						oldRecommendURL = oldRecommendURL.replace(inviteCode,
								MythApiClient.inviteCodePlaceholder);
					}
					String newRecommendURL = sysParams.getString("RECOMMEND_DEFAULT_URL");
					if (newRecommendURL == null) {
						newRecommendURL = "";
					}
					if (TextUtils.isEmpty(newRecommendURL) || !oldRecommendURL.equals(newRecommendURL)) {
						// 如果不一样或者新的是空的，就清掉原来得短网址，让它下次自己生成
						AppPreferences.getInstance().setShortRecommendUrl("");
					}
				} else {
					AppPreferences.getInstance().setShortRecommendUrl("");
				}
				// The same rule follows for the share template and then the lottery template; the
				// three checks are independent, so a changed template clears only its own short
				// URL.
				if (sysParams.has("SHARE_DEFAULT_URL")) {
					String oldRecommendURL = (String) FileStore.loadSysParams(context).get(
							"SHARE_DEFAULT_URL");
					String inviteCode = AppPreferences.getInstance().getInviteCode();
					if (oldRecommendURL == null) {
						oldRecommendURL = "";
					}
					if (!TextUtils.isEmpty(inviteCode)) {
						oldRecommendURL = oldRecommendURL.replace(inviteCode,
								MythApiClient.inviteCodePlaceholder);
					}
					String newRecommendURL = sysParams.getString("SHARE_DEFAULT_URL");
					if (newRecommendURL == null) {
						newRecommendURL = "";
					}
					if (TextUtils.isEmpty(newRecommendURL) || !oldRecommendURL.equals(newRecommendURL)) {
						// 如果不一样或者新的是空的，就清掉原来得短网址，让它下次自己生成
						AppPreferences.getInstance().setShortShareUrl("");
					}
				} else {
					AppPreferences.getInstance().setShortShareUrl("");
				}
				if (sysParams.has("SHARE_LOTTERY_URL")) {
					String oldRecommendURL = (String) FileStore.loadSysParams(context).get(
							"SHARE_LOTTERY_URL");
					String inviteCode = AppPreferences.getInstance().getInviteCode();
					if (oldRecommendURL == null) {
						oldRecommendURL = "";
					}
					if (!TextUtils.isEmpty(inviteCode)) {
						oldRecommendURL = oldRecommendURL.replace(inviteCode,
								MythApiClient.inviteCodePlaceholder);
					}
					String newRecommendURL = sysParams.getString("SHARE_LOTTERY_URL");
					if (newRecommendURL == null) {
						newRecommendURL = "";
					}
					if (TextUtils.isEmpty(newRecommendURL) || !oldRecommendURL.equals(newRecommendURL)) {
						// 如果不一样或者新的是空的，就清掉原来得短网址，让它下次自己生成
						AppPreferences.getInstance().setShortLotteryShareUrl("");
					}
				} else {
					AppPreferences.getInstance().setShortLotteryShareUrl("");
				}

			}
			// Runs after the clearing above, so any short URL just cleared is rebuilt at once from
			// the new template when an invite code is stored.
			applyShareUrlsFromResponse(result);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	// System_getSystemParams.do
	public String getSystemParams(String phone)
	{
		return queryUserInfo(phone);
	}

	/**
	 * Posts System_getVIPLevels.do for data with the country prefix and returns the raw reply, or
	 * null if the JSON cannot be built; getVipLevels is the same call.
	 */
	@Override
	public String queryCallRecord(String data)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String username = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			addTokenParam(jsonParam, "System_getVIPLevels.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "system=" + jsonString;
			return httpPost(apiBaseUrl + "System_getVIPLevels.do", jsonString); //获取VIPlevel
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// System_getVIPLevels.do
	public String getVipLevels(String phone)
	{
		return queryCallRecord(phone);
	}

	/**
	 * Asks Account_getVerifyCodeViaSMS.do to send a verification code. data is sent as telNum
	 * exactly as given with no country prefix, so any country code must already be in it.
	 * lastDeviceId is the device identifier followed by the value named androidId, each replaced
	 * by "" when missing, so "" and "a1b2" give "a1b2". Returns the raw reply, or null on a JSON
	 * error.
	 */
	@Override
	public String queryContacts(String data)
	{
		String phoneNumber;
		try {
			JSONObject jsonParam = newBaseParams();
			phoneNumber = data;
			jsonParam.put("telNum", phoneNumber);
			String androidId = MyApplication.getInstance().getDeviceId(MyApplication.getAppContext(), true);
			if (TextUtils.isEmpty(androidId)) {
				androidId = "";
			}
			String deviceId = DeviceIdUtil.getDeviceIdentifier();
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = "";
			}
			String lastDeviceId = deviceId + androidId;
			jsonParam.put("lastDeviceId", lastDeviceId);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			addTokenParam(jsonParam, "Account_getVerifyCodeViaSMS.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_getVerifyCodeViaSMS.do", jsonString); //获取短信验证码
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Activity_getWinLotteryGood.do and logs the raw reply before returning it. An empty
	 * data returns the localized param_null text instead of JSON, so a caller that parses the
	 * result must expect a non-JSON string; a JSON error returns null.
	 */
	@Override
	public String queryBalance(String data)
	{
		try {
			if (TextUtils.isEmpty(data)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String username = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			addTokenParam(jsonParam, "Activity_getWinLotteryGood.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			jsonString = "activity=" + jsonString;
			String result = httpPost(apiBaseUrl + "Activity_getWinLotteryGood.do", jsonString);
			AppLogger.info("debug", "result:" + result);
			return result; //抽奖
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Performs an Account_login.do login for userId with the password digested by
	 * FileNameUtils.digest. On success it saves the SIP account and refreshes related preferences;
	 * on failure it throws an AppException worded with login_fail. Both arguments are required.
	 * The body carries device identifiers, optional coordinates, clientVersion and IDFA, which is
	 * the device identifier when present and otherwise the value named androidId.
	 * loginInBackground sends the same body.
	 */
	@Override
	public void startPayment(Activity activity, String userId, String password)
			throws AppException {
		String phoneNumber;
		String md5Pwd;
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			throw new AppException(activity.getString(R.string.login_param_null));
		}
		try {
			phoneNumber = userId;
			md5Pwd = password;
			String androidId = MyApplication.getInstance().getDeviceId(activity, true);
			if (TextUtils.isEmpty(androidId)) {
				androidId = "";
			}
			String idfa = DeviceIdUtil.getDeviceIdentifier();
			if (TextUtils.isEmpty(idfa)) {
				idfa = "";
			}
			md5Pwd = FileNameUtils.digest(md5Pwd);
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("password", md5Pwd);
			// getDeviceId with false gives remoteMac, and with true the androidId part of
			// lastDeviceId; both come from MyApplication.
			String remoteMac = MyApplication.getInstance().getDeviceId(activity, false);
			jsonParam.put("remoteMac", remoteMac);
			// Puts language again from the same source newBaseParams used, so the value does not
			// change.
			Locale appLocale = UiStyleUtils.getAppLocale();
			if (appLocale != null) {
				String language = UiStyleUtils.localeToString(appLocale);
				jsonParam.put("language", language);
			}
			HashMap<String, Double> location = getLastKnownLocation();

			if (location != null) {
				double latitude = location.get("latitude");
				double longitude = location.get("longitude");
				jsonParam.put("latitude", latitude);
				jsonParam.put("longitude", longitude);
			}
			jsonParam.put("lastDeviceId", idfa + androidId);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			jsonParam.put("IDFA", !TextUtils.isEmpty(idfa) ? idfa : androidId);
			addTokenParam(jsonParam, "Account_login.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String parameterString = "account=" + jsonString;

			String returnString = httpPost(apiBaseUrl + "Account_login.do", parameterString);
			// An empty reply is reported as a connection error before parsing, so
			// parseSipLoginInfo only ever sees text.
			if (TextUtils.isEmpty(returnString)) {
				throw new AppException(activity.getString(R.string.login_http_get_error));
			}
			returnString = returnString.trim();

			ReturnLoginInfo loginInfo = parseSipLoginInfo(returnString, phoneNumber);
			String resultCode = loginInfo.getResultCode();
			// Success needs resultCode exactly "0"; the SIP password, server address and STUN
			// server from parseSipLoginInfo are stored through SipAccountConfig before any
			// preference is touched.
			if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
				SipAccountConfig.saveAccount(activity, phoneNumber, loginInfo.getSipPassword(),
						loginInfo.getSipIPAddr(), loginInfo.getStunServer());
				// A server message or caller-number setting that differs from the stored one is
				// saved with its has-shown flag reset to false, so the UI shows each new value
				// once; an empty or unchanged value leaves both untouched. The remaining-days
				// value has no flag and is simply updated.
				String retMessage = loginInfo.getRetMessage();
				String oldPrefString = AppPreferences.getInstance().getStringValue("key_ret_messsage");
				if (!TextUtils.isEmpty(retMessage) && !oldPrefString.equals(retMessage)) {
					AppPreferences.getInstance().setString("key_ret_messsage", retMessage);
					AppPreferences.getInstance().setBooleanObject("key_ret_messsage_has_shown", false);
				}
				String canShowCallerNumber = loginInfo.getCanShowCallerNumber();
				String remainShowCallerNumberDays = loginInfo.getRemainShowCallerNumberDays();
				String oldCanShowCallerNumber = AppPreferences.getInstance().getStringValue(
						"Key_CanShowCallerNumber");
				String oldRemainShowCallerNumberDays = AppPreferences.getInstance().getStringValue(
						"Key_RemainShowCallerNumberDays");
				if (!TextUtils.isEmpty(canShowCallerNumber)
						&& !oldCanShowCallerNumber.equals(canShowCallerNumber)) {
					AppPreferences.getInstance().setString("Key_CanShowCallerNumber", canShowCallerNumber);
					AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
				}
				if (!TextUtils.isEmpty(remainShowCallerNumberDays)
						&& !oldRemainShowCallerNumberDays.equals(remainShowCallerNumberDays)) {
					AppPreferences.getInstance().setString("Key_RemainShowCallerNumberDays",
							remainShowCallerNumberDays);
				}
				// The invite code is stored before fillShareUrlsIfEmpty runs, since it and later
				// applyShareUrlsFromResponse build share links from it; has_logined_background
				// records whether this login succeeded.
				String ic = loginInfo.getInviteCode();
				AppPreferences.getInstance().setInviteCode(ic);
				fillShareUrlsIfEmpty(activity, ic);
				AppPreferences.getInstance().setBooleanObject("has_logined_background", true);
			} else {
				AppPreferences.getInstance().setBooleanObject("has_logined_background", false);
				String statusStr = loginInfo.getReason();
				throw new AppException(activity.getString(R.string.login_fail, statusStr));
			}
		} catch (Exception e) {
			// Every failure, including the AppExceptions thrown above, is written to the crash
			// log; AppExceptions pass through with their message, and anything else is wrapped in
			// login_fail with the exception's message.
			e.printStackTrace();
			String report = CrashHandler.buildCrashReport(context, e);
			CrashHandler.saveCrashLog(report, context);
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(activity.getString(R.string.login_fail, e.getMessage()));
		}

	}

	/**
	 * Posts Activity_minBuy.do with mobile (country prefix applied) as telNum and actionCode as
	 * activityType; returns the raw reply, or null on a JSON error.
	 */
	@Override
	public String buildSign(String mobile, String actionCode)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String username = mobile;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			jsonParam.put("activityType", actionCode);
			addTokenParam(jsonParam, "Activity_minBuy.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_minBuy.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Account_paypalResultNotify.do. The arguments map differently from their names: content
	 * is telNum (no country prefix), signal is sellPackageId and phone is paypalId. If any is
	 * empty, the localized param_null text is returned in place of a reply.
	 */
	@Override
	public String buildUrlWithParams(String content, String phone, String signal)
	{
		try {
			if (TextUtils.isEmpty(content) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(signal)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String username = content;
			jsonParam.put("telNum", username);
			jsonParam.put("sellPackageId", signal);
			jsonParam.put("paypalId", phone);
			addTokenParam(jsonParam, "Account_paypalResultNotify.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_paypalResultNotify.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Activity_queryActivities.do with foreignId as hisId and actionCode as activityType; an
	 * empty mobile returns param_null text, and a JSON error returns null.
	 */
	@Override
	public String fetchPage(String mobile, int foreignId, int actionCode)
	{
		try {
			if (TextUtils.isEmpty(mobile)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String username = mobile;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			jsonParam.put("hisId", foreignId);
			jsonParam.put("activityType", actionCode);
			addTokenParam(jsonParam, "Activity_queryActivities.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_queryActivities.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Posts Account_queryUserContactsBackupBriefInfo.do for the stored, country-prefixed phone
	 * number and returns the raw reply, or null on a JSON error; it needs no argument because the
	 * number comes from AppPreferences.
	 */
	@Override
	public String getTimestamp()
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			String cURL = apiBaseUrl + "Account_queryUserContactsBackupBriefInfo.do";
			addTokenParam(jsonParam, "Account_queryUserContactsBackupBriefInfo.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "account=" + jsonString;
			return httpPost(cURL, paramString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Client_queryClientUpdate.do with a body built by hand instead of newBaseParams: the
	 * same kind of time token goes under wewise, with clientMobileOS and packageName as
	 * clientVersionCode, and there is no telNum or tk. The form field is clientupdate.
	 * requestUpdateInfo passes the app's version code here as text.
	 */
	@Deprecated
	@Override
	public String getMd5(String packageName)
	{
		String curl = apiBaseUrl + "Client_queryClientUpdate.do";
		try {
			JSONObject jsonParam = new JSONObject();
			String token = StringMatcher.encryptTimeToken(ObvetroNative.blur1());
			jsonParam.put("wewise", token);
			jsonParam.put("clientMobileOS", "android_beigua");
			jsonParam.put("clientVersionCode", packageName);
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String requestString = "clientupdate=" + jsonString;
			return httpPost(curl, requestString); //升级
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Client_queryClientUpdate.do for UpdateService: the reply carries clientUrl, clientVersionCode,
	// notes, clientCoerce and remind at the top level
	public String requestUpdateInfo()
	{
		return getMd5(String.valueOf(MyApplication.getInstance().getVersionCode()));
	}

	/**
	 * Fetches one page of backed-up contacts with Account_queryUserContactsInfo.do for the stored
	 * phone number; page is sent as given, while formatCode clamps negative pages.
	 */
	@Override
	public String queryUserContacts(int page)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("page", page);
			addTokenParam(jsonParam, "Account_queryUserContactsInfo.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_queryUserContactsInfo.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Posts Activity_queryScoreEvents.do: data is the phone number, id goes out as hisId,
	 * actionCode as eventType and tag as inOrOut. An empty data returns param_null text.
	 */
	@Override
	public String buildQuery(String data, int id, int actionCode, int tag)
	{
		try {
			if (TextUtils.isEmpty(data)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("hisId", id);
			jsonParam.put("eventType", actionCode);
			jsonParam.put("inOrOut", tag);
			addTokenParam(jsonParam, "Activity_queryScoreEvents.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "activity=" + jsonString;
			String cURL = apiBaseUrl + "Activity_queryScoreEvents.do";
			return httpPost(cURL, paramString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	//获取微信或支付宝的支付数据和订单号
	@Override
	public String[] parseParts(String mobile, String channel, String userId) throws AppException
	{
		// Requests payment data for an order from Account_payRequireSelf.do and returns two
		// strings: the payload for the chosen channel and the order number. mobile is sent without
		// a country prefix, and userId becomes sellPackageId. Only the channels "alipay" and "wx"
		// select a field; any other channel, or an empty payload, ends in AppException "no data".
		// Every failure, an encoding error included, leaves as an AppException whose message comes
		// from describeError, so AppException messages pass through unchanged.
		try {

			if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(userId)
					|| TextUtils.isEmpty(channel)) {
				throw new AppException(context.getString(R.string.param_null));
			}
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", mobile);
			jsonParam.put("sellPackageId", userId);
			jsonParam.put("channel", channel);
			addTokenParam(jsonParam, "Account_payRequireSelf.do");
			String jsonString = jsonParam.toString();
			// GBK encoding has no try of its own here, so an encoding failure aborts the request
			// through the outer catch.
			jsonString = URLEncoder.encode(jsonString, "gbk");
			String paramString = "account=" + jsonString;
			String cURL = apiBaseUrl + "Account_payRequireSelf.do";
			String result = httpPost(cURL, paramString);
			JSONObject resObj = parseResponse(result);
			String aliPay = "";
			String orderNo = resObj.optString("orderNo");
			if (channel.equals("alipay")) {
				aliPay = resObj.optString("alipay");
			} else if (channel.equals("wx")) {
				aliPay = resObj.optString("wx");
			}
			if (TextUtils.isEmpty(aliPay)) {
				throw new AppException("no data");
			}
			// orderNo may be an empty string when the reply lacks it; only the payload is checked.
			return new String[]{aliPay, orderNo};
		} catch (Exception e) {
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Posts Account_queryExtUserDLCallBack.do with Build.SERIAL as idfa and no telNum, so tk is
	 * built from the time alone; returns the raw reply, or null on a JSON error.
	 */
	@Override
	public String getDeviceToken()
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String androidId = Build.SERIAL;
			jsonParam.put("idfa", androidId);
			addTokenParam(jsonParam, "Account_queryExtUserDLCallBack.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_queryExtUserDLCallBack.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Registers userId through Account_createAccount.do and, on success, stores the account
	 * exactly as a login does, plus two reminder flags. Only userId is checked for emptiness; the
	 * password is digested before sending. The body adds regSubChannel from
	 * MyApplication.getChannel and has no location or IDFA.
	 */
	@Override
	public void startRecharge(Activity activity, String userId, String password)
			throws AppException
	{
		String phoneNumber;
		String md5Pwd;
		if (TextUtils.isEmpty(userId)) {
			throw new AppException(activity.getString(R.string.register_param_null));
		}
		try {
			String channel = MyApplication.getInstance().getChannel();
			phoneNumber = userId;
			String androidId = MyApplication.getInstance().getDeviceId(activity, true);
			if (TextUtils.isEmpty(androidId)) {
				androidId = "";
			}
			String idfa = DeviceIdUtil.getDeviceIdentifier();
			if (TextUtils.isEmpty(idfa)) {
				idfa = "";
			}
			md5Pwd = password;
			md5Pwd = FileNameUtils.digest(md5Pwd);
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", phoneNumber);
			Locale appLocale = UiStyleUtils.getAppLocale();
			if (appLocale != null) {
				String language = UiStyleUtils.localeToString(appLocale);
				jsonParam.put("language", language);
			}
			jsonParam.put("password", md5Pwd);
			jsonParam.put("lastDeviceId", idfa + androidId);
			String remoteMac = MyApplication.getInstance().getDeviceId(activity, false);
			jsonParam.put("remoteMac", remoteMac);
			jsonParam.put("regSubChannel", channel);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			addTokenParam(jsonParam, "Account_createAccount.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String parameterString = "account=" + jsonString;
			String returnString = httpPost(apiBaseUrl + "Account_createAccount.do", parameterString);
			if (TextUtils.isEmpty(returnString)) {
				throw new AppException(activity.getString(R.string.register_http_get_error));
			}
			returnString = returnString.trim();

			ReturnLoginInfo loginInfo = parseSipLoginInfo(returnString, phoneNumber);
			String resultCode = loginInfo.getResultCode();
			if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {

				SipAccountConfig.saveAccount(activity, phoneNumber, loginInfo.getSipPassword(),
						loginInfo.getSipIPAddr(), loginInfo.getStunServer());
				String retMessage = loginInfo.getRetMessage();
				String oldPrefString = AppPreferences.getInstance().getStringValue("key_ret_messsage"); //返回的消息
				if (!TextUtils.isEmpty(retMessage) && !oldPrefString.equals(retMessage)) {
					AppPreferences.getInstance().setString("key_ret_messsage", retMessage);
					AppPreferences.getInstance().setBooleanObject("key_ret_messsage_has_shown", false);
				}
				String canShowCallerNumber = loginInfo.getCanShowCallerNumber();
				String remainShowCallerNumberDays = loginInfo.getRemainShowCallerNumberDays();
				String oldCanShowCallerNumber = AppPreferences.getInstance().getStringValue(
						"Key_CanShowCallerNumber");
				String oldRemainShowCallerNumberDays = AppPreferences.getInstance().getStringValue(
						"Key_RemainShowCallerNumberDays");
				if (!TextUtils.isEmpty(canShowCallerNumber)
						&& !oldCanShowCallerNumber.equals(canShowCallerNumber)) {
					AppPreferences.getInstance().setString("Key_CanShowCallerNumber", canShowCallerNumber);
					AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
				}
				if (!TextUtils.isEmpty(remainShowCallerNumberDays)
						&& !oldRemainShowCallerNumberDays.equals(remainShowCallerNumberDays)) {
					AppPreferences.getInstance().setString("Key_RemainShowCallerNumberDays",
							remainShowCallerNumberDays);
				}
				String ic = loginInfo.getInviteCode();
				AppPreferences.getInstance().setInviteCode(ic);
				fillShareUrlsIfEmpty(activity, ic);
				AppPreferences.getInstance().setBooleanObject("has_logined_background", true);
				// remind_to_click_wo and remind_to_click_coin are set to true in this method only,
				// after a new account is created, not after a login.
				AppPreferences.getInstance().setBooleanObject("remind_to_click_wo", true);
				AppPreferences.getInstance().setBooleanObject("remind_to_click_coin", true);
			} else {
				AppPreferences.getInstance().setBooleanObject("has_logined_background", false);
				String statusStr = loginInfo.getReason();
				// Result code 10002 replaces the server's reason with the app's localized
				// time-error text; other codes show the server's reason inside register_fail.
				if (!TextUtils.isEmpty(resultCode) && resultCode.equals("10002")) {
					statusStr = activity.getString(R.string.if_10002_timeerror);
				}
				throw new AppException(activity.getString(R.string.register_fail, statusStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
			String report = CrashHandler.buildCrashReport(context, e);
			CrashHandler.saveCrashLog(report, context);
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(activity.getString(R.string.register_fail, e.getMessage()));
		}

	}

	/**
	 * Claims the reward of Activity_rewardAdGetMin.do and returns the minutes granted, or 0 if the
	 * successful reply has no minutes field. A non-"0" resultCode or an empty reply is thrown as
	 * parseResponse's AppException, and a JSON error becomes an AppException from describeError.
	 */
	@Override
	public int getCodeStatus(String phone) throws AppException
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_rewardAdGetMin.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "activity=" + jsonString;
			String cURL = apiBaseUrl + "Activity_rewardAdGetMin.do";
			String respString = httpPost(cURL, paramString);
			try {
				JSONObject resObj = parseResponse(respString);
				int nums = resObj.optInt("minutes");
				return nums;
			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Reports an order as failed through Account_setOrderStatusFailed.do with orderNo and text as
	 * failedReason; the reply is ignored and build errors are only printed, so callers learn
	 * nothing about the outcome.
	 */
	@Override
	public void saveCredential(String orderNo, String text)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("orderNo", orderNo);
			jsonParam.put("failedReason", text);
			String username = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				username = "00" + countryCode + username;
			}
			jsonParam.put("telNum", username);
			addTokenParam(jsonParam, "Account_setOrderStatusFailed.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			httpPost(apiBaseUrl + "Account_setOrderStatusFailed.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests a call-back call from Phone_callBack.do and returns a localized result text:
	 * call_success, call_fail with the server reason, or a parameter or connection error text.
	 * Before sending, it gives the callee a route prefix, and for country code 86 it first syncs
	 * the server's call-back numbers into one phone-book contact.
	 */
	@Override
	public String joinStrings(String caller, String callee)
	{
		String phoneReal = "";
		// The callee is reduced by StringMatcher.phoneDigitsNoCountry; an empty caller or an empty
		// result stops here with call_param_null.
		phoneReal = StringMatcher.phoneDigitsNoCountry(callee);
		if (TextUtils.isEmpty(caller) || TextUtils.isEmpty(phoneReal)) {
			return context.getString(R.string.call_param_null);
		}

		String selfCountry = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		String selfPhos = caller;
		if (!TextUtils.isEmpty(selfCountry) && !selfCountry.equals("86")) {
			selfPhos = "00" + selfCountry + selfPhos;
		}
		// The previous call key is kept in pref_call_md5_key. The new key digests caller, callee
		// and the current time in milliseconds, so it equals the stored key only for the same pair
		// in the same millisecond, and then the call is refused with a fixed message; otherwise
		// the new key replaces the stored one.
		String md5 = AppPreferences.getInstance().getStringWithDefault("pref_call_md5_key");
		String callKey = selfPhos + phoneReal;
		callKey = callKey + System.currentTimeMillis();
		callKey = FileNameUtils.digest(callKey);
		if (callKey.equals(md5)) {
			return context.getString(R.string.call_fail, "该号码被过于频繁呼叫");
		}
		AppPreferences.getInstance().setString("pref_call_md5_key", callKey);
		if (selfCountry.equals("86")) {
			// With country code 86 the callee gets a route prefix. The condition below reads (no
			// "00" and no "+") or "0086" or "+86": numbers dialled inside China take "8" or "9",
			// and all other international numbers take "7".
			String chosenCallType = AppPreferences.getInstance().getStringWithDefault("pref_choose_tc_key");
			// 不以00或+开头的号码加前缀"8"或"9"，其余加前缀"7"
			if (!phoneReal.startsWith("00") && !phoneReal.startsWith("+")
					|| phoneReal.startsWith("0086") || phoneReal.startsWith("+86")) {
				// "8" is chosen when the stored call type is "1", when FORCE_SHOW_NUMBER is set,
				// or when the CHANNEL_ONLY_YOU_ZHI channel is available, which forces type "1";
				// otherwise "9". A number already starting with the chosen digit is left as it is.
				// Example: "13812345678" with type "2" and no force becomes "913812345678".
				boolean no0 = AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER");
				if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")) {
					chosenCallType = "1";
				}
				if (chosenCallType.equals("1") || no0) {
					if (!TextUtils.isEmpty("8") && !phoneReal.startsWith("8")) {
						phoneReal = "8" + phoneReal;
					}
				} else {
					if (!TextUtils.isEmpty("9") && !phoneReal.startsWith("9")) {
						phoneReal = "9" + phoneReal;
					}
				}
			} else {
				// International numbers outside China get "7" unconditionally, with no check for
				// an existing leading 7.
				phoneReal = "7" + phoneReal;
			}
			//把回拨号码同步到通讯录的系统联系人
			try {
				// Syncs the call-back numbers. CALLBACK_PHONES is split on "/" and each part
				// normalized by StringMatcher.normalizePhone, with empty parts dropped, so "A/B"
				// gives entries for A and B. CALLBACK_PHONES_NAME names the contact that should
				// hold exactly these numbers. Any error here is printed and ignored, so the call
				// request still goes out.
				Map<String, Object> sysParams = FileStore.loadSysParams(context);
				if (sysParams != null) {
					String sysFrom = (String) sysParams.get("CALLBACK_PHONES_NAME");
					String sysPhoneString = (String) sysParams.get("CALLBACK_PHONES");
					String[] sysPhones = null;
					sysPhones = sysPhoneString.split("/");
					List<String> sysPhoneList = new ArrayList<String>();
					List<String> pendingPhoneList = new ArrayList<String>();
					for (int i = 0; i < sysPhones.length; i++) {
						String one_number = sysPhones[i];
						one_number = StringMatcher.normalizePhone(one_number);
						if (!TextUtils.isEmpty(one_number)) {
							sysPhoneList.add(one_number);
							pendingPhoneList.add(one_number);
						}
					}
					if (!TextUtils.isEmpty(sysFrom)) {
						String contactId = "";
						Cursor cursor = ContactsWrapper.getInstance().searchContactByChineseName(context, sysFrom);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									new ContactInPhoneBook();
									// Columns 0, 1 and 3 of the search cursor are read as data row
									// id, contact id and name, which depends on the projection
									// ContactsWrapper uses. For each row with that exact name, a
									// listed number is struck from pendingPhoneList, and an
									// unlisted one is deleted by its data row id. Afterwards, a
									// missing contact is created with the whole list and an
									// existing one gets only the numbers still pending, so
									// repeated calls add no duplicates.
									String dataId = cursor.getString(0);
									String id = cursor.getString(1);
									String name = cursor.getString(3);
									String number = StringMatcher.normalizePhone(
											cursor.getString(cursor.getColumnIndex("data1")));
									if (name.equals(sysFrom)) {
										if (sysPhoneList.contains(number)) {
											pendingPhoneList.remove(number); //已存在的号码不必再添加
										} else {
											context.getContentResolver().delete(
													ContactsContract.Data.CONTENT_URI, "_id =?",
													new String[]{dataId});
										}
										contactId = id;
									}

								} while (cursor.moveToNext());

							}
							cursor.close();
						}
						if (TextUtils.isEmpty(contactId)) {
							ContactsWrapper.getInstance().insert("", "", sysFrom, sysPhoneList);
						} else if (pendingPhoneList.size() > 0) {
							ContactsWrapper.getInstance().addTo(contactId, pendingPhoneList); //添加
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Outside China the same domestic-or-Chinese test applies, but such numbers always get
			// "9" and others "7", with no call-type choice and no contact sync.
			if (!phoneReal.startsWith("00") && !phoneReal.startsWith("+")
					|| phoneReal.startsWith("0086") || phoneReal.startsWith("+86")) {
				phoneReal = "9" + phoneReal;
			} else {
				phoneReal = "7" + phoneReal;
			}
		}
		JSONObject bodyObj = null;
		String result = "";
		try {
			// The body adds the optional coordinates and two counts from
			// CallDatabase.countRecentCallsByFreeType, both with first argument 1440: free type 0
			// is sent as sip and free type 1 as back.
			HashMap<String, Double> location = getLastKnownLocation();
			CallDatabase aChatDatabase = new CallDatabase(MyApplication.getInstance());
			int sipCall = aChatDatabase.countRecentCallsByFreeType(1440, 0);
			int backCall = aChatDatabase.countRecentCallsByFreeType(1440, 1);
			bodyObj = newBaseParams();

			if (location != null) {
				double latitude = location.get("latitude");
				double longitude = location.get("longitude");
				bodyObj.put("latitude", latitude);
				bodyObj.put("longitude", longitude);
			}

			bodyObj.put("callee", phoneReal);
			bodyObj.put("caller", selfPhos);
			bodyObj.put("sip", sipCall);
			bodyObj.put("back", backCall);
			addTokenParam(bodyObj, "Phone_callBack.do");
			result = bodyObj.toString();
		} catch (JSONException e1) {
			// If the JSON cannot be built, the body is empty and "phone=" is still posted, so the
			// server's reply decides the returned text.
			e1.printStackTrace();
			result = "";
		}
		try {
			result = URLEncoder.encode(result, "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String bodyString = "phone=" + result;
		String cURL = apiBaseUrl + "Phone_callBack.do";
		String ret = httpPost(cURL, bodyString);
		if (TextUtils.isEmpty(ret)) {
			return context.getString(R.string.call_http_get_error);
		}
		ret = ret.trim();
		bodyString = ret;
		// parseLoginResult is used for its resultCode and reason only; success requires exactly
		// "0".
		ReturnLoginInfo loginInfo = parseLoginResult(bodyString);
		String resultCode = loginInfo.getResultCode();
		if (resultCode != null && resultCode.equals("0")) {
			return context.getString(R.string.call_success);
		}
		return context.getString(R.string.call_fail, loginInfo.getReason());
	}

	/**
	 * Saves extra profile fields through Activity_setUserAddonInfo.do. The parameter names do not
	 * match the fields: code is sent as userAddr, birthday as birthday, event as nickName, source
	 * as personalSign and registerPhone as alipayAccount. Empty ones are left out of the body
	 * entirely. An empty phone returns param_null text.
	 */
	@Override
	public String buildRegisterRequest(String phone, String code, String birthday, String event, String source, String registerPhone)
	{
		try {

			if (TextUtils.isEmpty(phone)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			if (!TextUtils.isEmpty(code)) {
				jsonParam.put("userAddr", code);
			}
			if (!TextUtils.isEmpty(birthday)) {
				jsonParam.put("birthday", birthday);
			}
			if (!TextUtils.isEmpty(event)) {
				jsonParam.put("nickName", event);
			}
			if (!TextUtils.isEmpty(source)) {
				jsonParam.put("personalSign", source);
			}
			if (!TextUtils.isEmpty(registerPhone)) {
				jsonParam.put("alipayAccount", registerPhone);
			}
			addTokenParam(jsonParam, "Activity_setUserAddonInfo.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_setUserAddonInfo.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Activity_setUserAddonInfo.do (address, birthday, nick name, personal sign, Alipay account)
	public String updateUserInfo(String phone, String userAddr, String birthday, String nickName, String personalSign, String alipayAccount)
	{
		return buildRegisterRequest(phone, userAddr, birthday, nickName, personalSign, alipayAccount);
	}

	/**
	 * Posts System_checkShouldReloadSystemData.do with goodName used as the phone number (country
	 * prefix applied) and returns the raw reply; getConfig is the same call.
	 */
	@Override
	public String encodeBase64(String goodName)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = goodName;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "System_checkShouldReloadSystemData.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "system=" + jsonString;
			String cURL = apiBaseUrl + "System_checkShouldReloadSystemData.do";
			return httpPost(cURL, paramString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// System_checkShouldReloadSystemData.do (updateDateList, read by parseConfig)
	public String getConfig(String phone)
	{
		return encodeBase64(phone);
	}

	/**
	 * Posts Activity_shareGetMin.do for phone and returns the raw reply; an empty phone gives
	 * param_null text and a JSON error gives null. shareGetMinutes and decodeBase64 both forward
	 * here.
	 */
	@Override
	public String getShareMinutes(String phone)
	{
		try {
			if (TextUtils.isEmpty(phone)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_shareGetMin.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_shareGetMin.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Activity_shareGetMin.do
	public String shareGetMinutes(String phone)
	{
		return getShareMinutes(phone);
	}

	@Override
	public String decodeBase64(String phone)
	{
		// Same request as getShareMinutes; nothing is decoded.
		return getShareMinutes(phone);
	}

	@Override
	public String decryptText(String seed)
	{
		return "";
	}

	/**
	 * Asks Account_checkUpdate.do whether a newer build exists, sending versionName and
	 * versionCode, and returns the update object as JSON text. "No update" is signalled by an
	 * exception: when update is missing or lacks clientUrl or clientVersionCode, the AppException
	 * carries current_version_latest with the version name. Every failure ends as an AppException
	 * whose message describeError keeps.
	 */
	@Override
	public String getToken() throws AppException
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String packageName = MyApplication.getInstance().getVersionName();
			jsonParam.put("versionName", packageName);
			jsonParam.put("versionCode", MyApplication.getInstance().getVersionCode());
			addTokenParam(jsonParam, "Account_checkUpdate.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			String cURL = apiBaseUrl + "Account_checkUpdate.do";
			String result = httpPost(cURL, jsonString);
			try {
				JSONObject resObj = parseResponse(result); //获取升级的
				JSONObject jsonUpdate = resObj.optJSONObject("update");
				if (jsonUpdate == null || !jsonUpdate.has("clientUrl")
						|| !jsonUpdate.has("clientVersionCode")) {
					throw new AppException(context.getString(R.string.current_version_latest, packageName));
				}
				return jsonUpdate.toString();
			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Posts Activity_shareGetPraise.do: username is sent as activityType and phone, with the
	 * country prefix, as telNum.
	 */
	@Override
	public String encodeUtf(String phone, String username)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("activityType", username);
			addTokenParam(jsonParam, "Activity_shareGetPraise.do");
			String paramString = jsonParam.toString();
			try {
				paramString = URLEncoder.encode(paramString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			paramString = "activity=" + paramString;
			String cURL = apiBaseUrl + "Activity_shareGetPraise.do";
			return httpPost(cURL, paramString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks Account_checkUserNotExist.do about phone, sent without a country prefix, and maps the
	 * result code: "0" returns 1 and "-10004" returns 0. "10002" throws the localized time-error
	 * text, any other code throws check_exist_fail with the server reason, and a missing code
	 * throws network_error. An empty phone or empty reply also throws, so 0 and 1 are the only
	 * return values.
	 */
	@Override
	public int checkResult(String phone) throws AppException
	{
		try {
			if (TextUtils.isEmpty(phone)) {
				throw new AppException(context.getString(R.string.param_null));
			}

			JSONObject jsonParam = newBaseParams();
			String telNum = phone;
			jsonParam.put("telNum", telNum);
			String androidId = MyApplication.getInstance().getDeviceId(MyApplication.getAppContext(), true);
			if (TextUtils.isEmpty(androidId)) {
				androidId = "";
			}
			String deviceId = DeviceIdUtil.getDeviceIdentifier();
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = "";
			}
			String lastDeviceId = deviceId + androidId;
			jsonParam.put("lastDeviceId", lastDeviceId);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			addTokenParam(jsonParam, "Account_checkUserNotExist.do");
			String encodedString = jsonParam.toString();
			try {
				encodedString = URLEncoder.encode(encodedString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String jsonString = "account=" + encodedString;
			String curl = apiBaseUrl + "Account_checkUserNotExist.do";
			String result = httpPost(curl, jsonString);
			if (TextUtils.isEmpty(result)) {
				throw new AppException(context.getString(R.string.check_http_get_error));
			}
			result = result.trim();
			ReturnLoginInfo loginInfo = parseLoginResult(result);
			String resultCode = loginInfo.getResultCode();
			String statusStr = context.getString(R.string.check_exist_fail, loginInfo.getReason());
			if (!TextUtils.isEmpty(resultCode)) {
				if (resultCode.equals("0")) {
					return 1;
				} else if (resultCode.equals("-10004")) {
					return 0;
				} else if (resultCode.equals("10002")) {
					statusStr = context.getString(R.string.check_exist_fail,
							context.getString(R.string.if_10002_timeerror));
				}
			} else {
				throw new AppException(context.getString(R.string.network_error));
			}
			throw new AppException(statusStr);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(context.getString(R.string.check_exist_fail, e.getMessage()));
		}
	}

	/**
	 * Posts Activity_signGetMin.do with age as signType; name is the phone number. An empty name
	 * returns param_null text.
	 */
	@Override
	public String formatNumber(String name, int age)
	{
		try {
			if (TextUtils.isEmpty(name)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = name;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("signType", age);
			addTokenParam(jsonParam, "Activity_signGetMin.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_signGetMin.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Activity_signGetMin.do; signType 1 plain, 2 after a video
	public String signIn(String phone, int signType)
	{
		return formatNumber(phone, signType);
	}

	/**
	 * Posts Activity_commentGetMin.do with code as the phone number; an empty code returns
	 * param_null text, and a JSON error returns null.
	 */
	@Override
	public String encodeUrl(String code)
	{
		try {
			if (TextUtils.isEmpty(code)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = code;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_commentGetMin.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_commentGetMin.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Activity_commentGetMin.do
	public String commentGetMinutes(String phone)
	{
		return encodeUrl(phone);
	}

	/**
	 * Posts Account_deleteHeadImage.do with name as the phone number; there is no empty check, so
	 * an empty name goes out as "" or, with country code 44, as "0044".
	 */
	@Override
	public String decodeUrl(String name)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = name;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Account_deleteHeadImage.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_deleteHeadImage.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Account_deleteHeadImage.do
	public String deletePortrait(String phone)
	{
		return decodeUrl(phone);
	}

	/**
	 * Posts Account_transferAccount.do: mobile goes as oldTelNum without a prefix, message
	 * digested as oldPassword, and subject as newTelNum with the country prefix applied. With no
	 * telNum field, tk is built from the time alone.
	 */
	@Override
	public String buildMessage(String mobile, String message, String subject)
	{
		try {
			String cloudUserPassword = message;
			cloudUserPassword = FileNameUtils.digest(cloudUserPassword);
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("oldTelNum", mobile);
			jsonParam.put("oldPassword", cloudUserPassword);
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				subject = "00" + countryCode + subject;
			}
			jsonParam.put("newTelNum", subject);
			addTokenParam(jsonParam, "Account_transferAccount.do");
			String encodedString = jsonParam.toString();
			try {
				encodedString = URLEncoder.encode(encodedString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String requestString = "account=" + encodedString;
			String cURL = apiBaseUrl + "Account_transferAccount.do";
			return httpPost(cURL, requestString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Account_transferAccount.do: moves the balance of oldTelNum (checked with its password) to newTelNum
	public String moveAccount(String oldTelNum, String oldPassword, String newTelNum)
	{
		return buildMessage(oldTelNum, oldPassword, newTelNum);
	}

	/**
	 * Uploads contact changes for the stored phone number through
	 * Account_updateUserContactsInfo.do. contactsInfo holds "ad" for added and "rm" for removed
	 * contacts, each an array of toJSONObject results with nulls skipped; j keeps the array dense,
	 * so [A, null, B] becomes ad [A, B] at indexes 0 and 1. When both lists are null or empty, no
	 * contactsInfo is sent; a list whose entries are all null still sends an empty array.
	 */
	@Override
	public String mergeContacts(ArrayList<IFSinContact> addedList,
								ArrayList<IFSinContact> removedList)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			JSONObject jsonContactsInfo = new JSONObject();
			if ((addedList != null) && (addedList.size() > 0)) {
				JSONArray array = new JSONArray();
				int j = 0;
				for (int i = 0; i < addedList.size(); i++) {
					IFSinContact addedContact = addedList.get(i);
					JSONObject obj = addedContact.toJSONObject();
					if (obj == null) {
						continue;
					}
					array.put(j, obj);
					j++;
				}
				jsonContactsInfo.put("ad", array);
			}
			if ((removedList != null) && (removedList.size() > 0)) {
				JSONArray array2 = new JSONArray();
				int j = 0;
				for (int i = 0; i < removedList.size(); i++) {
					IFSinContact removedContact = removedList.get(i);
					JSONObject obj = removedContact.toJSONObject();
					if (obj == null) {
						continue;
					}
					array2.put(j, obj);
					j++;
				}
				jsonContactsInfo.put("rm", array2);
			}
			if (((addedList != null) && (addedList.size() > 0))
					|| ((removedList != null) && (removedList.size() > 0))) {
				jsonParam.put("contactsInfo", jsonContactsInfo);
			}
			String curlString = apiBaseUrl + "Account_updateUserContactsInfo.do";
			addTokenParam(jsonParam, "Account_updateUserContactsInfo.do");
			String encodedString = jsonParam.toString();
			try {
				encodedString = URLEncoder.encode(encodedString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String requestString = "account=" + encodedString;
			return httpPost(curlString, requestString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Redeems an exchange code through Account_exchangeCodeExchange.do: eventCode is sent as
	 * telNum without a country prefix and money as exchangeCode.
	 */
	@Override
	public String signRequest(String eventCode, String money)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", eventCode);
			jsonParam.put("exchangeCode", money);
			addTokenParam(jsonParam, "Account_exchangeCodeExchange.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_exchangeCodeExchange.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Reports device identifiers and optional coordinates for the stored phone number, sent
	 * without a country prefix, to Account_updateInfo.do. The reply is checked only through
	 * parseResponse; any failure is written to the crash log and thrown, with exceptions other
	 * than AppException wrapped in login_fail.
	 */
	@Override
	public void openSettings(Activity activity) throws AppException
	{

		try {
			String androidId = MyApplication.getInstance().getDeviceId(activity, true);
			androidId = TextUtils.isEmpty(androidId) ? "" : androidId;
			String idfa = DeviceIdUtil.getDeviceIdentifier();
			idfa = TextUtils.isEmpty(idfa) ? "" : idfa;
			JSONObject jsonParam = newBaseParams();
			String username = AppPreferences.getInstance().getPhoneNumber();
			jsonParam.put("telNum", username);
			String remoteMac = MyApplication.getInstance().getDeviceId(activity, false);
			jsonParam.put("remoteMac", remoteMac);
			jsonParam.put("lastDeviceId", idfa + androidId);
			HashMap<String, Double> location = getLastKnownLocation();
			if (location != null) {
				double latitude = location.get("latitude");
				double longitude = location.get("longitude");
				jsonParam.put("latitude", latitude);
				jsonParam.put("longitude", longitude);
			}
			addTokenParam(jsonParam, "Account_updateInfo.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			String returnString = httpPost(apiBaseUrl + "Account_updateInfo.do", jsonString);
			parseResponse(returnString);

		} catch (Exception e) {
			e.printStackTrace();
			String report = CrashHandler.buildCrashReport(context, e);
			CrashHandler.saveCrashLog(report, context);
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(activity.getString(R.string.login_fail, e.getMessage()));
		}

	}

	/**
	 * Exchanges a good through Activity_exchangeGood.do: title is goodId and content is userMemo.
	 * data and title are required and content is not; with org.json, a null content removes
	 * userMemo from the body rather than sending null.
	 */
	@Override
	public String buildHeader(String data, String title, String content) {
		try {
			if (TextUtils.isEmpty(data) || TextUtils.isEmpty(title)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber); //电话号
			jsonParam.put("goodId", title);
			jsonParam.put("userMemo", content);
			addTokenParam(jsonParam, "Activity_exchangeGood.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_exchangeGood.do", jsonString);  //兑换
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Account_uploadHeadImage.do: value is sent as headImage and sign_key as imageType, both
	 * inside the GBK-encoded form body; name with the country prefix is telNum.
	 */
	@Override
	public String buildSignature(String name, String value, String sign_key)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = name;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("headImage", value); //头像的保存值
			jsonParam.put("imageType", sign_key);
			addTokenParam(jsonParam, "Account_uploadHeadImage.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_uploadHeadImage.do", jsonString);  //保存图片
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Account_uploadHeadImage.do; the reply's objUrl is the stored picture
	public String uploadPortrait(String phone, String headImage, String imageType)
	{
		return buildSignature(phone, headImage, imageType);
	}

	/**
	 * Sets a new password for mobile through Account_modifyPassword.do: code is digested and sent
	 * as newPassword, and mobile goes out without a prefix, through the local named countryCode.
	 * An empty mobile, an empty reply or a result code other than "0" throws, the last with
	 * change_pwd_fail and the server's reason.
	 */
	@Override
	public void saveLocal(String mobile, String code) throws AppException //修改密码
	{
		String userMobile;
		String cloudUserPassword;
		String countryCode;

		if (TextUtils.isEmpty(mobile)) {
			throw new AppException(context.getString(R.string.change_pwd_param_null));
		}
		userMobile = mobile;
		cloudUserPassword = code;
		cloudUserPassword = FileNameUtils.digest(cloudUserPassword);
		try {
			JSONObject jsonParam = newBaseParams();
			countryCode = userMobile;
			jsonParam.put("telNum", countryCode);
			jsonParam.put("newPassword", cloudUserPassword);
			addTokenParam(jsonParam, "Account_modifyPassword.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			String curl = apiBaseUrl + "Account_modifyPassword.do";
			String returnString = httpPost(curl, jsonString); //重置密码
			if (TextUtils.isEmpty(returnString)) {
				throw new AppException(context.getString(R.string.reset_http_get_error));
			}
			returnString = returnString.trim();
			ReturnLoginInfo loginInfo = parseLoginResult(returnString);
			String resultCode = loginInfo.getResultCode();
			if (!resultCode.equals("0")) {
				String statusStr = loginInfo.getReason();
				throw new AppException(context.getString(R.string.change_pwd_fail, statusStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(context.getString(R.string.change_pwd_fail, e.getMessage()));
		}
	}

	/**
	 * Checks an SMS code through Account_verifySMSCode.do, with phone as telNum without a prefix
	 * and name as verifyCode; returns the raw reply, or null on a JSON error.
	 */
	@Override
	public String loadLocal(String phone, String name)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("verifyCode", name);
			addTokenParam(jsonParam, "Account_verifySMSCode.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String parameterString = "account=" + jsonString;
			String curl = apiBaseUrl + "Account_verifySMSCode.do";
			return httpPost(curl, parameterString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts Activity_getANews.do for phone with the country prefix and returns the raw reply;
	 * getNewsAd and fetchHangupAd both call it.
	 */
	@Override
	public String cleanPhoneNumber(String phone)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_getANews.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			String cURL = apiBaseUrl + "Activity_getANews.do";
			return httpPost(cURL, jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Activity_getANews.do: the house ad ("ads") of the dialogs and the old recharge screen
	public String getNewsAd(String phone)
	{
		return cleanPhoneNumber(phone);
	}

	// The country code is applied by cleanPhoneNumber from the stored KEY_STR_COUNTRY_CODE.
	public String fetchHangupAd(String countryCode)
	{
		return cleanPhoneNumber(AppPreferences.getInstance().getPhoneNumber());
	}

	/**
	 * Posts Activity_videoBuyLottery.do with code as activityType. Nothing is returned, so success
	 * is the absence of an exception; a non-"0" result or an empty reply is thrown by
	 * parseResponse.
	 */
	@Override
	public void writeFile(String data, String code) throws AppException
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = data;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("activityType", code);
			addTokenParam(jsonParam, "Activity_videoBuyLottery.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String sipParamString = "activity=" + jsonString;
			String curl = apiBaseUrl + "Activity_videoBuyLottery.do";
			String returnString = httpPost(curl, sipParamString);
			try {
				parseResponse(returnString);

			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Posts Activity_getAvailableActivity.do for phone with the country prefix; an empty phone
	 * returns param_null text, and a JSON error returns null.
	 */
	@Override
	public String normalizeNumber(String phone)
	{
		try {
			if (TextUtils.isEmpty(phone)) {
				return context.getString(R.string.param_null);
			}
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			String phoneNumber = phone;
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_getAvailableActivity.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_getAvailableActivity.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Activity_getAvailableActivity.do
	public String getAvailableActivities(String phone)
	{
		return normalizeNumber(phone);
	}

	/**
	 * Posts Account_queryAccount.do for value with the country prefix. An empty value returns null
	 * rather than param_null text, the same null a JSON error gives.
	 */
	@Override
	public String hashText(String value)
	{
		try {
			if (TextUtils.isEmpty(value)) {
				return null;
			}
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			String phoneNumber = value;
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Account_queryAccount.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "account=" + jsonString;
			return httpPost(apiBaseUrl + "Account_queryAccount.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Account_queryAccount.do (balance, read by parseBalanceInfo)
	public String getBalance(String phone)
	{
		return hashText(phone);
	}

	/**
	 * Posts Activity_getBirthdayGift.do with name as the phone number; an empty name returns
	 * param_null text.
	 */
	@Override
	public String unzipText(String name)
	{
		try {
			if (TextUtils.isEmpty(name)) {
				return context.getString(R.string.param_null);
			}
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = name;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "Activity_getBirthdayGift.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_getBirthdayGift.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Activity_getBirthdayGift.do
	public String getBirthdayGift(String phone)
	{
		return unzipText(phone);
	}

	/**
	 * Posts System_getDiscoveryItemsList.do; this request uses deviceType 1 in place of the base
	 * lastDeviceType, which is removed before tk is added.
	 */
	@Override
	public String getCityCode(String phone)
	{
		try {
			String phoneNumber = "";
			JSONObject jsonParam = newBaseParams();
			phoneNumber = phone;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("deviceType", 1);
			jsonParam.remove("lastDeviceType");
			addTokenParam(jsonParam, "System_getDiscoveryItemsList.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String paramString = "system=" + jsonString;
			String cURL = apiBaseUrl + "System_getDiscoveryItemsList.do";
			return httpPost(cURL, paramString);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Posts System_getEarnMinExtraList.do for the stored phone number, with the same swap of
	 * lastDeviceType for deviceType 1 as getCityCode, and returns the raw reply or null.
	 */
	@Override
	public String getLocale()
	{
		try {
			String phoneNumber = "";
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("deviceType", 1);
			phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.remove("lastDeviceType");
			addTokenParam(jsonParam, "System_getEarnMinExtraList.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "system=" + jsonString;
			String result = httpPost(apiBaseUrl + "System_getEarnMinExtraList.do", jsonString);

			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds the area of a Chinese fixed-line number from CallDatabase district prefixes and
	 * formats it with a dash after the area code. The country code is cut as in
	 * formatMobileNumber, then a leading 0 is held in cc1 and dropped for the lookup; three-digit
	 * codes are tried before two-digit ones. Example: "010-12345678" becomes "1012345678"; if
	 * "101" has no district and "10" does, formatted is "010-12345678" and local is that district.
	 * With no match, local stays China.
	 */
	public Map<String, String> locateDomesticNumber(String fullNumber)//查询国内固话的区号所属地
	{
		String phoneNumber = fullNumber;
		phoneNumber = StringMatcher.removeSpacesAndDashes(phoneNumber);

		String countryCode = "";
		String telnumWithoutCC = "";
		if (phoneNumber.startsWith("00"))//这里检查前缀
		{
			telnumWithoutCC = phoneNumber.substring(4);
			countryCode = phoneNumber.substring(0, 4);
		} else if (phoneNumber.startsWith("+")) {
			telnumWithoutCC = phoneNumber.substring(3);
			countryCode = phoneNumber.substring(0, 3);
		} else {
			telnumWithoutCC = phoneNumber;
		}

		String phoneFurtherTrim = telnumWithoutCC;

		String cc1 = "";
		if (telnumWithoutCC.startsWith("0")) {
			phoneFurtherTrim = telnumWithoutCC.substring(1);
			cc1 = "0";
		}

		Map<String, String> res = new HashMap<String, String>();
		res.put(localKey, context.getString(R.string.china));
		res.put(formattedNumberKey,phoneNumber);

		// Fewer than two digits after the 0 cannot hold an area code, so the method returns before
		// opening the database.
		if (phoneFurtherTrim.length() < 2) {
			if (!TextUtils.isEmpty(countryCode)) {
				res.put(formattedNumberKey,countryCode + " " + cc1 + phoneFurtherTrim);
			}
			return res;
		}
		CallDatabase aChatDatabase = new CallDatabase(context);
		aChatDatabase.open();

		String areaName;
		String formatted;

		// Each exit below closes CallDatabase before returning, the no-match paths at the end
		// included.
		if (phoneFurtherTrim.length() >= 3) { //先按三位区号查
			areaName = aChatDatabase.getDistrictName(phoneFurtherTrim.substring(0, 3));
			if (!TextUtils.isEmpty(areaName)) {
				aChatDatabase.close();
				if (phoneFurtherTrim.length() == 3) {
					formatted = cc1 + phoneFurtherTrim;
				} else {
					formatted = cc1 + phoneFurtherTrim.substring(0, 3) + "-" + phoneFurtherTrim.substring(3);
				}
				if (!TextUtils.isEmpty(countryCode)) {
					formatted=countryCode + " " + formatted;
				}
				res.put(localKey, areaName);
				res.put(formattedNumberKey, formatted);
				return res;
			}
		}
		areaName = aChatDatabase.getDistrictName(phoneFurtherTrim.substring(0, 2)); //再按两位区号查
		if (!TextUtils.isEmpty(areaName)) {
			aChatDatabase.close();
			if (phoneFurtherTrim.length() == 2) {
				formatted = cc1 + phoneFurtherTrim;
			} else {
				formatted = cc1 + phoneFurtherTrim.substring(0, 2) + "-" + phoneFurtherTrim.substring(2);
			}
			if (!TextUtils.isEmpty(countryCode)) {
				formatted = countryCode + " " + formatted;
			}
			res.put(localKey, areaName);
			res.put(formattedNumberKey, formatted);
			return res;
		}

		if (!TextUtils.isEmpty(countryCode)) {
			formatted = countryCode + " " + cc1 + phoneFurtherTrim;
			res.put(formattedNumberKey,formatted);
			aChatDatabase.close();
			return res;
		} else {
			aChatDatabase.close();
			return res;
		}
	}

	//按国际区号查国家和时区
	@Override
	public Map<String, String> parseKeyValues(String mobile)
	{
		// Finds the country and time zone of an international number from its calling code,
		// longest prefix first: four digits, then three, two and one, each through
		// CallDatabase.getCountryInfo. Only numbers starting "00" or "+" are examined; other
		// input, or a bare prefix, returns the map with empty country and time zone and the
		// cleaned number. Example: "+44 20 7946 0000" gives plain "442079460000"; if "4420" and
		// "442" are unknown and "44" is found, formatted is "+44 2079460000".
		String numberNormalized = StringMatcher.removeSpacesAndDashes(mobile);

		Map<String, String> res = new HashMap<String, String>();
		res.put(countryKey, "");
		res.put(formattedNumberKey, numberNormalized);
		res.put(timezoneKey, "");

		String plain = "";
		String prefix = "";
		if (numberNormalized.startsWith("00")) //判断前缀
		{
			// A bare "00" or "+" has no digits to look up.
			if (numberNormalized.length() <= 2) {
				return res;
			}
			plain = numberNormalized.substring(2);
			prefix = "00";
		} else if (numberNormalized.startsWith("+")) {
			if (numberNormalized.length() <= 1) {
				return res;
			}
			plain = numberNormalized.substring(1);
			prefix = "+";
		}

		String countryName = "";

		if (plain.length() < 1) {
			return res;
		}

		CallDatabase aDatabase = new CallDatabase(context);
		aDatabase.open();

		String formatted = "";
		if (plain.length() >= 4) {
			// Each lookup writes its country and time zone into the map even when they are empty,
			// so a failed longer match is overwritten by the next, shorter try.
			Map<String,String> map=aDatabase.getCountryInfo(plain.substring(0, 4));
			countryName=map.get("country");
			String timezone=map.get("timezone");
			res.put(countryKey,countryName); //国家信息
			res.put(timezoneKey, timezone);//时区
			if (!TextUtils.isEmpty(countryName)) {
				if (plain.length() == 4) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 4) + " " + plain.substring(4);
				}
				res.put(formattedNumberKey,formatted);
				aDatabase.close();
				return res;
			}
		}
		if (plain.length() >= 3) {
			// Prefixes 233 and 1 are answered without the database, with fixed localized pairs of
			// country names and two time zones joined by "+"; the 233 check runs only after the
			// four-digit lookup failed.
			if (plain.startsWith("233")) {
				aDatabase.close();
				res.put(countryKey, context.getString(R.string.jiana_or_wuzi));
				res.put(timezoneKey, "Africa/Accra+Asia/Tashkent");
				if (plain.length() == 3) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 3) + " " + plain.substring(3);
				}
				res.put(formattedNumberKey,formatted);
				return res;
			}

			Map<String,String> map = aDatabase.getCountryInfo(plain.substring(0, 3));
			countryName=map.get("country");
			String timezone=map.get("timezone");
			res.put(countryKey, countryName);
			res.put(timezoneKey, timezone);
			if (!TextUtils.isEmpty(countryName)) {

				aDatabase.close();
				if (plain.length() == 3) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 3) + " " + plain.substring(3);
				}
				res.put(formattedNumberKey,formatted);
				return res;
			}
		}

		if (plain.length() >= 2) {
			Map<String,String> map=aDatabase.getCountryInfo(plain.substring(0, 2));
			countryName=map.get("country");
			String timezone=map.get("timezone");
			res.put(countryKey,countryName);
			res.put(timezoneKey, timezone);
			if (!TextUtils.isEmpty(countryName)) {
				aDatabase.close();
				if (plain.length() == 2) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 2) + " " + plain.substring(2);
				}
				res.put(formattedNumberKey, formatted);
				return res;
			}
		}

		if (plain.length() >= 1) {
			// Codes starting with 1 reach this point only after the four-, three- and two-digit
			// lookups found nothing, so longer codes beginning with 1 can still match there first.
			if (plain.startsWith("1")) {
				aDatabase.close();
				res.put(countryKey, context.getString(R.string.meiguo_or_jianada));
				res.put(timezoneKey, "America/New_York+America/Vancouver");
				if (plain.length() == 1) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 1) + " " + plain.substring(1);
				}
				res.put(formattedNumberKey,formatted);
				return res;
			}

			Map<String,String> map=aDatabase.getCountryInfo(plain.substring(0, 1));
			countryName=map.get("country");
			String timezone=map.get("timezone");
			res.put(countryKey,countryName);
			res.put(timezoneKey, timezone);
			if (!TextUtils.isEmpty(countryName)) {
				aDatabase.close();
				if (plain.length() == 1) {
					formatted = prefix + plain;
				} else {
					formatted = prefix + plain.substring(0, 1) + " " + plain.substring(1);
				}
				res.put(formattedNumberKey,formatted);
				return res;
			}
		}

		// No prefix matched: the map keeps the last lookup's empty values and the cleaned number.
		aDatabase.close();
		return res;
	}

	/**
	 * Posts System_getGoodsForExchange.do with cardSeq as the phone number (country prefix
	 * applied) and returns the raw reply, or null on a JSON error.
	 */
	@Override
	public String readTextFile(String cardSeq)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = cardSeq;
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "System_getGoodsForExchange.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "system=" + jsonString;
			return httpPost(apiBaseUrl + "System_getGoodsForExchange.do", jsonString); //换商品
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends an SDK token to Account_verifyByHuaW.do and returns the telNum from a successful
	 * reply, or "" if absent. deviceType goes as the string "1" and lastDeviceType is kept.
	 * Encoding has no separate guard, so every error, AppExceptions included, ends as an
	 * AppException from describeError.
	 */
	public String verifyByHuaweiToken(String sdkToken) throws AppException {
		try {
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("sdkToken", sdkToken);
			String deviceType = "1";
			jsonParam.put("deviceType", deviceType);
			addTokenParam(jsonParam, "Account_verifyByHuaW.do");
			String jsonString = jsonParam.toString();
			String parameterString = "account=" + URLEncoder.encode(jsonString, "gbk");

			String returnString = httpPost(apiBaseUrl + "Account_verifyByHuaW.do", parameterString);
			try {
				JSONObject resObj = parseResponse(returnString);
				String telNum = resObj.optString("telNum");
				return telNum;
			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}
	}

	/**
	 * Turns an exception into display text: an AppException gives its own message, and any other
	 * exception gives its simple class name with its message in parentheses after
	 * StringMatcher.removeUrls, so an IOException with no message becomes "IOException()". A null
	 * exception gives "".
	 */
	public String describeError(Exception e) // exception to string
	{
		String errorString = "";
		if (e != null) {
			if (e instanceof AppException) {
				errorString = e.getMessage();
			} else {
				String mString = e.getMessage();
				if (TextUtils.isEmpty(mString)) {
					mString = "";
				}
				String urlLess = StringMatcher.removeUrls(mString);
				errorString = e.getClass().getSimpleName() + "(" + urlLess + ")";
				if (TextUtils.isEmpty(errorString)) {
					errorString = "net or server error";
				}
			}
		}
		return errorString;
	}

	public String describe(Exception e)
	{
		return describeError(e);
	}

	/**
	 * Asks System_getInternationalBillRateByNumber.do for the rate of calling phone, sent without
	 * a prefix, and returns internationalBillRate.chargingRate. resultCode is not read, so a reply
	 * without that object, an empty reply or any other error yields "".
	 */
	@Override
	public String getChannel(String phone) //查询国际通话费率
	{
		JSONObject jsonParam = null;
		String paramString;
		String cURL;
		try {
			jsonParam = newBaseParams();
			jsonParam.put("telNum", phone);
			addTokenParam(jsonParam, "System_getInternationalBillRateByNumber.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			paramString = "system=" + jsonString;
			cURL = apiBaseUrl + "System_getInternationalBillRateByNumber.do";
			String result = httpPost(cURL, paramString);
			if (!TextUtils.isEmpty(result)) {
				JSONObject resObj = new JSONObject(result);
				return resObj.getJSONObject("internationalBillRate").getString("chargingRate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}


	/**
	 * Fetches short forecasts for cityCodes, passed on as one string, from
	 * Weather_getWeatherBriefByCities.do; each element of briefWeather is resolved into a
	 * DatBriefWeather in reply order. A successful reply without the array gives an empty list,
	 * and errors are thrown as AppException.
	 */
	public List<DatBriefWeather> getBriefWeathers(String cityCodes) throws AppException {//获取天气预报
		List<DatBriefWeather> weathers = new ArrayList<DatBriefWeather>();
		try {
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("cityCodes", cityCodes);
			addTokenParam(jsonParam, "Weather_getWeatherBriefByCities.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "weather=" + jsonString;
			String result = httpPost(apiBaseUrl + "Weather_getWeatherBriefByCities.do", jsonString);
			try {
				JSONObject resObj = parseResponse(result);
				JSONArray jsonbriefWeather = resObj.optJSONArray("briefWeather");
				if (jsonbriefWeather != null) {
					for (int i = 0; i < jsonbriefWeather.length(); i++) {
						JSONObject jb = jsonbriefWeather.optJSONObject(i);
						DatBriefWeather w = new DatBriefWeather();
						w.resolve(jb,null);
						weathers.add(w);
					}
				}
				if (weathers.size() < 0) {
					throw new AppException("empty briefWeather");
				}
			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
			return weathers;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}

	}

	//解析号码的归属地并格式化
	@Override
	public Map<String, String> parseHeaders(String name)
	{
		// Chooses how to read a number for display. Numbers starting "0086" or "+86" go to
		// formatMobileNumber when the rest starts with 1 but not 10, to locateDomesticNumber when
		// it starts with 0, and otherwise get China with "prefix rest". Other "00" or "+" numbers
		// go to parseKeyValues. Without a prefix, numbers starting with 1 but not 10 are read as
		// mobiles, and those starting with 0 as fixed lines only when the stored country code is
		// "86"; anything else returns an empty local and the input unchanged.
		synchronized ("LOCK_LIBIT_DB") {
			Map<String, String> res = new HashMap<String, String>();
			res.put(localKey, "");
			res.put(formattedNumberKey, name);
			if (TextUtils.isEmpty(name)) {
				return res;
			}
			String nameNoDash = StringMatcher.removeSpacesAndDashes(name);
			if (nameNoDash.startsWith("00") || nameNoDash.startsWith("+")) {
				if (nameNoDash.startsWith("0086") || nameNoDash.startsWith("+86")) {
					String plain = "";
					String prefix = "";

					if (nameNoDash.startsWith("00")) {
						// A bare "0086" or "+86" has nothing after it and is shown as China with
						// the prefix alone.
						if (nameNoDash.length() <= 4) {
							res.put(formattedNumberKey, nameNoDash);
							res.put(localKey, context.getString(R.string.china));
							return res;
						}
						plain = nameNoDash.substring(4);
						prefix = nameNoDash.substring(0, 4);
					}else if(nameNoDash.startsWith("+")){
						if (nameNoDash.length() <= 3) {
							res.put(formattedNumberKey, nameNoDash);
							res.put(localKey, context.getString(R.string.china));
							return res;
						}
						plain = nameNoDash.substring(3);
						prefix = nameNoDash.substring(0, 3);
					}
					// Example: "+8613812345678" leaves "13812345678", a mobile; "+8601012345678"
					// leaves "01012345678", a fixed line; "+8610086" leaves "10086" and is shown
					// as "+86 10086".
					if(plain.startsWith("1") && !plain.startsWith("10")){
						return formatMobileNumber(nameNoDash);
					}else if(plain.startsWith("0")){

						return locateDomesticNumber(nameNoDash); //国内地区定位
					}
					res.put(localKey, context.getString(R.string.china));
					res.put(formattedNumberKey, prefix + " " + plain);
					return res;
				}

				Map<String,String> japanMap;
				// parseKeyValues fills no localKey, so its country is copied there for callers
				// that read localKey.
				japanMap = parseKeyValues(nameNoDash);
				String localCountry=japanMap.get(countryKey);
				japanMap.put(localKey, localCountry);
				return japanMap;
			} else if (nameNoDash.startsWith("1") && !nameNoDash.startsWith("10")) {
				return formatMobileNumber(nameNoDash);
			} else {
				String defaultCountryCode = AppPreferences.getInstance().getStringWithDefault(
						"KEY_STR_COUNTRY_CODE");
				if (nameNoDash.startsWith("0") && defaultCountryCode.equals("86")) {
					return locateDomesticNumber(nameNoDash);
				}

			}
			return res;
		}
	}

	// Location and formatted form of a number ("local", "formattedNumber")
	public Map<String, String> queryNumberInfo(String number)
	{
		return parseHeaders(number);
	}

	/**
	 * Fetches the forecast of one city from Weather_getWeatherByCity.do and lets
	 * DatWeather.resolve read the whole successful reply; errors are thrown as AppException.
	 */
	public DatWeather getWeather(String cityCode) throws AppException {
		DatWeather w = new DatWeather();
		try {
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("cityCode", cityCode);
			addTokenParam(jsonParam, "Weather_getWeatherByCity.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "weather=" + jsonString;
			String result = httpPost(apiBaseUrl + "Weather_getWeatherByCity.do", jsonString);
			try {
				JSONObject resObj = parseResponse(result);
				w.resolve(resObj);
			} catch (AppException e) {
				e.printStackTrace();
				throw e;
			}
			return w;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppException(describeError(e));
		}

	}

	// Weather_getWeatherByCity.do
	public DatWeather fetchDatWeather(String cityCode) throws AppException
	{
		return getWeather(cityCode);
	}

	/**
	 * Fetches one page of media through Activity_getMediaList.do. foreignId is the page, clamped
	 * so that a negative value such as -1 is sent as 0, and actionCode is the mediaType. The
	 * request parameters and the reply are both logged.
	 */
	@Override
	public String formatCode(int foreignId, String actionCode)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = "";
			phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			if (foreignId < 0) {
				foreignId = 0;
			}
			jsonParam.put("page", foreignId);
			jsonParam.put("mediaType", actionCode);
			addTokenParam(jsonParam, "Activity_getMediaList.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			// 日志里不带令牌
			JSONObject logParam = new JSONObject(jsonParam.toString());
			// The copy is parsed from the request's text, so removing token and tk affects only
			// the log line, not the body already encoded above.
			logParam.remove("token");
			logParam.remove("tk");
			AppLogger.info("debug", "getMediaList--param:" + logParam.toString());
			String result = httpPost(apiBaseUrl + "Activity_getMediaList.do", jsonString);
			AppLogger.info("debug", "getMediaList--result:" + result);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Sends the same Account_login.do request, with the same success handling, as startPayment.
	 * When the server answers with a non-empty failure code, it also logs the user out: it clears
	 * the first-launch flag and the stored password, then on the UI thread resets preferences and
	 * shows a dialog with the reason; dismissing the dialog opens EntryActivity and then
	 * RegisterPage with the number filled in. Any failure still throws an AppException.
	 */
	public void loginInBackground(final Activity activity, final String phoneNumber, String password)
			throws AppException
	{
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
			throw new AppException(activity.getString(R.string.login_param_null));
		}
		try {
			String androidId = MyApplication.getInstance().getDeviceId(activity, true);
			if (TextUtils.isEmpty(androidId)) {
				androidId = "";
			}
			String idfa = DeviceIdUtil.getDeviceIdentifier();
			if (TextUtils.isEmpty(idfa)) {
				idfa = "";
			}
			password = FileNameUtils.digest(password);
			JSONObject jsonParam = newBaseParams();
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("password", password);
			String remoteMac = MyApplication.getInstance().getDeviceId(activity, false);
			jsonParam.put("remoteMac", remoteMac);
			Locale appLocale = UiStyleUtils.getAppLocale();
			if (appLocale != null) {
				String language = UiStyleUtils.localeToString(appLocale);
				jsonParam.put("language", language);
			}
			HashMap<String, Double> location = getLastKnownLocation();
			if (location != null) {
				double latitude = location.get("latitude");
				double longitude = location.get("longitude");
				jsonParam.put("latitude", latitude);
				jsonParam.put("longitude", longitude);
			}
			jsonParam.put("lastDeviceId", idfa + androidId);
			String systemInfo = Build.MODEL + "_" + Build.VERSION.RELEASE + "_"
					+ MyApplication.getInstance().getVersionName();
			jsonParam.put("clientVersion", systemInfo);
			jsonParam.put("IDFA", !TextUtils.isEmpty(idfa) ? idfa : androidId);
			addTokenParam(jsonParam, "Account_login.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String parameterString = "account=" + jsonString;
			String returnString = httpPost(apiBaseUrl + "Account_login.do", parameterString);
			if (TextUtils.isEmpty(returnString)) {
				throw new AppException(activity.getString(R.string.login_http_get_error));
			}

			returnString = returnString.trim();

			ReturnLoginInfo loginInfo = parseSipLoginInfo(returnString, phoneNumber);
			String resultCode = loginInfo.getResultCode();
			if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
				SipAccountConfig.saveAccount(activity, phoneNumber, loginInfo.getSipPassword(),
						loginInfo.getSipIPAddr(), loginInfo.getStunServer());
				String retMessage = loginInfo.getRetMessage();
				String oldPrefString = AppPreferences.getInstance().getStringValue("key_ret_messsage");
				if (!TextUtils.isEmpty(retMessage) && !oldPrefString.equals(retMessage)) {
					AppPreferences.getInstance().setString("key_ret_messsage", retMessage);
					AppPreferences.getInstance().setBooleanObject("key_ret_messsage_has_shown", false);
				}
				String canShowCallerNumber = loginInfo.getCanShowCallerNumber();
				String remainShowCallerNumberDays = loginInfo.getRemainShowCallerNumberDays();
				String oldCanShowCallerNumber = AppPreferences.getInstance().getStringValue(
						"Key_CanShowCallerNumber");
				String oldRemainShowCallerNumberDays = AppPreferences.getInstance().getStringValue(
						"Key_RemainShowCallerNumberDays");
				if (!TextUtils.isEmpty(canShowCallerNumber)
						&& !oldCanShowCallerNumber.equals(canShowCallerNumber)) {
					AppPreferences.getInstance().setString("Key_CanShowCallerNumber", canShowCallerNumber);
					AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
				}
				if (!TextUtils.isEmpty(remainShowCallerNumberDays)
						&& !oldRemainShowCallerNumberDays.equals(remainShowCallerNumberDays)) {
					AppPreferences.getInstance().setString("Key_RemainShowCallerNumberDays",
							remainShowCallerNumberDays);
				}
				String inviteCode = loginInfo.getInviteCode();
				AppPreferences.getInstance().setInviteCode(inviteCode);
				fillShareUrlsIfEmpty(activity, inviteCode);
				AppPreferences.getInstance().setBooleanObject("has_logined_background", true);
			} else {
				AppPreferences.getInstance().setBooleanObject("has_logined_background", false);
				final String statusStr = loginInfo.getReason();
				// 服务器拒绝登录：清除本地登录状态并回到登录页
				if (!TextUtils.isEmpty(resultCode)) {
					// Runs only for an explicit server refusal; an empty result code, as from a
					// reply parseSipLoginInfo cannot read, just throws without logging the user
					// out.
					AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
					AppPreferences.getInstance().setPassword("");
					// runOnUiThread moves the dialog and activity starts to the main thread, so
					// the method works from a background thread; the AppException below is thrown
					// at once, without waiting for the dialog.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyApplication.getInstance().resetPreferences();
							WarningDialog dialog = new WarningDialog(activity, "", statusStr, "确定", "");
							dialog.show();
							dialog.setDismissListener(new WarningDialog.OnDialogDismissListener() {
								@Override
								public void onDialogDismiss() {
									Intent intent = new Intent(activity, EntryActivity.class);
									activity.startActivity(intent);
									// EntryActivity is started first and RegisterPage on top of
									// it, so leaving RegisterPage returns to EntryActivity;
									// isRegister is false and number is the refused phone number.
									Intent i = new Intent(activity, RegisterPage.class);
									i.putExtra("isRegister", false);
									i.putExtra("number", phoneNumber);
									activity.startActivity(i);
								}
							});
						}
					});
				}
				throw new AppException(activity.getString(R.string.login_fail, statusStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
			String report = CrashHandler.buildCrashReport(context, e);
			CrashHandler.saveCrashLog(report, context);
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(activity.getString(R.string.login_fail, e.getMessage()));
		}
	}

	/**
	 * Posts Activity_getNewsList.do; the argument named countryCode is sent as newsSeq, while the
	 * country prefix comes from the stored KEY_STR_COUNTRY_CODE.
	 */
	@Override
	public String replaceToken(String mobile, String countryCode)
	{
		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = mobile;
			String selfCountry = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(selfCountry) && !selfCountry.equals("86")) {
				phoneNumber = "00" + selfCountry + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			jsonParam.put("newsSeq", countryCode);
			addTokenParam(jsonParam, "Activity_getNewsList.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "activity=" + jsonString;
			return httpPost(apiBaseUrl + "Activity_getNewsList.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Posts System_getRecommendAppListByType.do with appType "1" for mobile with the country
	 * prefix, returning the raw reply or null.
	 */
	@Override
	public String lookupKey(String mobile)
	{
		try {

			JSONObject jsonParam = newBaseParams();
			jsonParam.put("appType", "1");
			String phoneNumber = mobile;
			String selfCountry = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(selfCountry) && !selfCountry.equals("86")) {
				phoneNumber = "00" + selfCountry + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			addTokenParam(jsonParam, "System_getRecommendAppListByType.do");
			String jsonString = jsonParam.toString();
			try {
				jsonString = URLEncoder.encode(jsonString, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonString = "system=" + jsonString;
			return httpPost(apiBaseUrl + "System_getRecommendAppListByType.do", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Deletes the logged-in account through Account_unRegister.do, sending the stored phone number
	 * with the country prefix, the stored password digested, and reason as deleteReason. Success
	 * is the absence of an exception; no local preference is changed here.
	 */
	public void unregister(String reason) throws AppException      //注销用户
	{

		try {
			JSONObject jsonParam = newBaseParams();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String password = AppPreferences.getInstance().getPassword();
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!TextUtils.isEmpty(countryCode) && !countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			jsonParam.put("telNum", phoneNumber);
			password = FileNameUtils.digest(password);
			jsonParam.put("password", password);
			jsonParam.put("deleteReason", reason);
			addTokenParam(jsonParam, "Account_unRegister.do");
			String paramString = jsonParam.toString();
			String urlParamString = "account=" + URLEncoder.encode(paramString, "gbk");
			String returnString = httpPost(apiBaseUrl + "Account_unRegister.do", urlParamString);
			parseResponse(returnString);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(describeError(e));
		}


	}


	/**
	 * Sends a plain GET with UTF-8 and 12000 as httpGet's third argument, with no parameters,
	 * token or resultCode check, and returns the body as fetched.
	 */
	public String getAllComments() {
		String url = host("https://comments.example") + "/api/comments/getAll/3";
		String jsonString = "";
		jsonString = httpGet(url,"utf-8",12000);
		return jsonString;
	}

	// The user comments of the recharge screen (a JSON array)
	public String getCommendList()
	{
		return getAllComments();
	}

}
