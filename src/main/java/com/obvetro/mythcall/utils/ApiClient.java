/*
 * Turns the server's JSON replies into model objects and saved settings, and runs plain HTTP GET
 * and POST calls whose failures come back as JSON in the same shape. Each network call first
 * checks that the host resolves within one second, then connects. Any failure becomes a string
 * like {"reason":...,"resultCode":"-1"}, so callers can hand it to the same parse methods as a
 * real reply. Several parse methods also write to AppPreferences, FileStore or Downloader. A
 * lazily created MythApiClient is shared through a static field, and the remaining operations are
 * abstract, left for subclasses.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ReturnLoginInfo;
import com.obvetro.mythcall.models.VIPGood;
import com.obvetro.mythcall.models.VIPLevel;
import com.obvetro.mythcall.ui.ActivityLauncher;
import com.obvetro.mythcall.ui.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared HTTP and parsing code; every abstract method below must be supplied by a
 * concrete subclass.
 */
public abstract class ApiClient {
	
	/**
	 * Starts out null and is created on the first getErrorHelper call; setErrorHelper can replace
	 * it, and setting null makes the next call build a new one.
	 */
	protected static MythApiClient errorHelper;
	/**
	 * Taken from the application context when each instance is built; parseSipLoginInfo needs it
	 * to look up string resources.
	 */
	protected Context context = MyApplication.getAppContext();
	
	/**
	 * Protected, so instances come only from subclasses or this package.
	 */
	protected ApiClient(){
		
	}

	/**
	 * The setting for the fixed hosts: without the system property mythcall.server each host keeps
	 * its given address; with it (e.g. -Dmythcall.server=http://127.0.0.1:8086, the server stand-in
	 * in stubs/java/server) all of them point there. The URL constants are read once at class
	 * initialisation, so the property must be set before ApiClient loads.
	 */
	public static String host(String defaultBase) {
		return System.getProperty("mythcall.server", defaultBase);
	}

	/** The shared client (same instance as getErrorHelper). */
	public static MythApiClient getInstance() {
		// Has the same lazy creation as getErrorHelper, so the first call from either method
		// builds the instance.
		return getErrorHelper();
	}

	/**
	 * Always returns a non-null object. A null reply sets resultCode "-1" and a fixed message. A
	 * reply that cannot be parsed, or lacks "resultCode" or "reason", also sets "-1", with the
	 * shared helper's error description as the reason. This method never reads any other field.
	 */
	public static ReturnLoginInfo parseLoginResult(String stringResult){
		ReturnLoginInfo loginInfo=new ReturnLoginInfo();
		if(stringResult!=null){
			try {
				stringResult=stringResult.trim();
				JSONObject jo=new JSONObject(stringResult);
				String resultCode = jo.getString("resultCode");
				String reason = jo.getString("reason");
				loginInfo.setResultCode(resultCode);
				loginInfo.setReason(reason);
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.error("other", "result:"+stringResult);
				loginInfo.setResultCode("-1");
				loginInfo.setReason(getErrorHelper().describeError(e));
			}
		}else{
			AppLogger.error("other", "result:"+stringResult);
			loginInfo.setResultCode("-1");
			loginInfo.setReason("服务器返回空值");
		}
		return loginInfo;
	}
	
	/**
	 * An empty or null reply returns a fresh object with no setters called. Every balance field is
	 * read before any setter runs. So if a required key is missing, the JSONException leaves
	 * resultCode and reason set but every balance field unset.
	 */
	public static ReturnBalanceInfo parseBalanceInfo(String stringResult) {
		ReturnBalanceInfo result = new ReturnBalanceInfo();
		if(!TextUtils.isEmpty(stringResult)){
			try {
				stringResult=stringResult.trim();
				JSONObject jb = new JSONObject(stringResult);
				String resultCode = jb.getString("resultCode");
				String reason = jb.getString("reason");
				result.setResultCode(resultCode);
				result.setReason(reason);
				// Balance fields are read only for resultCode "0"; any other code returns just the
				// code and the reason.
				if (resultCode.equals("0")) {
					
					// These keys are read with getString, so a missing one throws: balanceMinutes,
					// score, vipLevel, totalPayAmount, hasSuite and beatPercentage. The rest go
					// through isNull and fall back to "".
					String balanceMinutes = jb.getString("balanceMinutes");
					String score = jb.getString("score");
					// isNull is true both for a missing key and for a JSON null, so either case
					// gives "" rather than an exception.
					String validDate = jb.isNull("validDate")?"":jb.getString("validDate");
					validDate = TextUtils.isEmpty(validDate)?"":validDate;
					
					String vipLevel = jb.getString("vipLevel");
					String totalPayAmount = jb.getString("totalPayAmount");
					String birthday = jb.isNull("birthday")?"":jb.getString("birthday");
					birthday = TextUtils.isEmpty(birthday)?"":birthday;
					
					String userAddr = jb.isNull("userAddr")?"":jb.getString("userAddr");;
					userAddr = TextUtils.isEmpty(userAddr)?"":userAddr;
					
					String hasSuite = jb.getString("hasSuite");
					
					String alipayAccount = jb.isNull("alipayAccount")?"":jb.getString("alipayAccount");
					alipayAccount = TextUtils.isEmpty(alipayAccount)?"":alipayAccount;
					
					String expireDate = jb.isNull("expireDate")?"":jb.getString("expireDate");
					expireDate = TextUtils.isEmpty(expireDate)?"":expireDate;
					
					String beatPercentage = jb.getString("beatPercentage");
					
					String userImgUrl = jb.isNull("userImgUrl")?"":jb.getString("userImgUrl");
					userImgUrl = TextUtils.isEmpty(userImgUrl)?"":userImgUrl;
					
					String nickName = jb.isNull("nickName")?"":jb.getString("nickName");
					nickName = TextUtils.isEmpty(nickName)?"":nickName;
					
					String createTime = jb.isNull("createTime")?"":jb.getString("createTime");
					createTime = TextUtils.isEmpty(createTime)?"":createTime;
					
					String openFreeCall = jb.isNull("openFreeCall")?"":jb.getString("openFreeCall");
					openFreeCall = TextUtils.isEmpty(openFreeCall)?"":openFreeCall;
					
					result.setAlipayAccount(alipayAccount);
					result.setBalanceMinutes(balanceMinutes);
					result.setBirthday(birthday);
					result.setExpireDate(expireDate);
					result.setHasSuite(hasSuite);
					result.setScore(score);
					result.setTotalPayAmount(totalPayAmount);
					result.setUserAddr(userAddr);
					result.setValidDate(validDate);
					result.setVipLevel(vipLevel);
					result.setBeatPercentage(beatPercentage);
					result.setUserImgUrl(userImgUrl);
					result.setNickName(nickName);
					result.setCreateTime(createTime);
					result.setOpenFreeCall(openFreeCall);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return result;
	}

	/**
	 * Returns an empty map unless resultCode is "0". With "0", it reads ten date strings from
	 * "updateDateList". All ten are read before the first put, so one missing key throws and
	 * leaves the map empty and nothing saved.
	 */
	public static Map<String,String> parseUpdateDates(String stringResult) {
		Map<String,String> map=new HashMap<String,String>();
		try {
			JSONObject jsonObject = new JSONObject(stringResult);
			String resultCode = jsonObject.getString("resultCode");
			if (resultCode.equals("0")) {
				JSONObject updateDateList = jsonObject.getJSONObject("updateDateList");
				
				String PARAM_SYS_PARAM = updateDateList.getString("PARAM_SYS_PARAM");
				String PARAM_CARRIER = updateDateList.getString("PARAM_CARRIER");
				String PARAM_DATAFLOW_PACKAGE = updateDateList.getString("PARAM_DATAFLOW_PACKAGE");
				String PARAM_DISCOVERYITEMS = updateDateList.getString("PARAM_DISCOVERYITEMS");
				String PARAM_FIX_AREA = updateDateList.getString("PARAM_FIX_AREA");
				String PARAM_GOODS = updateDateList.getString("PARAM_GOODS");
				String PARAM_NUM_CITY = updateDateList.getString("PARAM_NUM_CITY");
				String PARAM_RECOMMEND_APP = updateDateList.getString("PARAM_RECOMMEND_APP");
				String PARAM_SELL_PACKAGE = updateDateList.getString("PARAM_SELL_PACKAGE");
				String PARAM_VIPLEVELS = updateDateList.getString("PARAM_VIPLEVELS");
				
				map.put("PARAM_SYS_PARAM", PARAM_SYS_PARAM);
				map.put("PARAM_CARRIER", PARAM_CARRIER);
				map.put("PARAM_DATAFLOW_PACKAGE", PARAM_DATAFLOW_PACKAGE);
				map.put("PARAM_DISCOVERYITEMS", PARAM_DISCOVERYITEMS);
				map.put("PARAM_FIX_AREA", PARAM_FIX_AREA);
				map.put("PARAM_GOODS", PARAM_GOODS);
				map.put("PARAM_NUM_CITY", PARAM_NUM_CITY);
				map.put("PARAM_RECOMMEND_APP", PARAM_RECOMMEND_APP);
				map.put("PARAM_SELL_PACKAGE", PARAM_SELL_PACKAGE);
				map.put("PARAM_VIPLEVELS", PARAM_VIPLEVELS);
				
				// Saved only once all ten values have been read and put into the map.
				AppPreferences.getInstance().putParams(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return map;
	}
	/**
	 * With resultCode "0", each entry of "sysParams" is stored with a type chosen by its name.
	 * Then, in order: call limits go to preferences, the raw reply is written to sysParams.xml,
	 * the announcement config is refreshed, and two default images are fetched. Only JSONException
	 * is caught here, so a ClassCastException or NumberFormatException from the loop reaches the
	 * caller.
	 */
	public static Map<String,Object> parseSysParams(String stringResult , Context context) {
		Map<String,Object> map=new HashMap<String,Object>();
		try {
			JSONObject jsonObject = new JSONObject(stringResult);
			String resultCode = jsonObject.getString("resultCode");
			if (resultCode.equals("0")) {
				JSONObject sysParams = jsonObject.getJSONObject("sysParams");
				Iterator<String> it = sysParams.keys();
				while (it.hasNext()) {
					String param_name = it.next();
					// Each value must be a JSON string; a number or an object makes this cast
					// throw ClassCastException, which leaves the method.
					String param_value = (String) sysParams.get(param_name);
					boolean isInteger = param_name.equals("SHARE_GET_MIN") 
							|| param_name.equals("SHARE_GET_MIN_INTERVAL")
							|| param_name.equals("SIGN_GET_MIN_MAX")
							|| param_name.equals("SIGN_GET_MIN_NORMAL_VIDEO")
							|| param_name.equals("SIGN_GET_MIN_NORMAL")
							|| param_name.equals("SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS")
							|| param_name.equals("INVITE_REG_GET_MIN")
							|| param_name.equals("COMMENT_GET_MIN")
							|| param_name.equals("COMMENT_GET_MIN_INTERVAL")
							|| param_name.equals("FIRST_RECHARGE_FREE_SCORE")
							|| param_name.equals("REGISTER_FREE_MIN")
							|| param_name.equals("DISPLAY_EARN_COINS_ADR");
					// For example, "SHARE_GET_MIN":"5" is stored as Integer 5 and
					// "FEE_PER_MIN":"0.5" as Float 0.5; a value that is not numeric throws out of
					// the method.
					if(isInteger){
						map.put(param_name, Integer.valueOf(param_value));
					}else if(param_name.equals("FEE_PER_MIN")){
						map.put(param_name, Float.valueOf(param_value));
					}else if(param_name.equals("SHARE_DEFAULT_IMG")){
						// The image URL goes through ensureAbsoluteUrl with host(...) plus
						// "/resource/img/" as the base, so both keys are read back as Strings
						// further down.
						map.put(param_name, UiStyleUtils.ensureAbsoluteUrl(param_value, host("http://cdn.example") + "/resource/img/"));
					}else if(param_name.equals("RECOMMEND_DEFAULT_IMG")){
						map.put(param_name, UiStyleUtils.ensureAbsoluteUrl(param_value, host("http://cdn.example") + "/resource/img/"));
					}else{
						map.put(param_name, param_value);
					}
				}
				
				// Has its own try because a missing key gives null, and Integer.valueOf(null)
				// throws NumberFormatException. The three setters run in order, so a value set
				// before the failing one stays saved.
				try {
					AppPreferences preferences = AppPreferences.getInstance();
					String callMaxCountOfDuration = (String) map.get("CALL_MAX_COUNT_OF_DURATION");
					String callLimitDuration = (String) map.get("CALL_LIMIT_DURATION");
					String callLimitReleaseDuration = (String) map.get("CALL_LIMIT_RELEASE_DURATION");
					
					preferences.setCallMaxCountOfDuration(Integer.valueOf(callMaxCountOfDuration));
					preferences.setCallLimitDuration(Integer.valueOf(callLimitDuration));
					preferences.setCallLimitReleaseDuration(Integer.valueOf(callLimitReleaseDuration));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				// Runs whether or not the call limits were parsed, since their failure is caught
				// above.
				FileStore.writeInterfaceConfig(stringResult, "sysParams.xml", context);
				
				ActivityLauncher.updateAnnouncementConfig(context);
				
				File recommendCacheFile = FileStore.getCacheFile(context, "recommend_default_image");
				// A null cache file becomes an empty path rather than a NullPointerException.
				String recommendCachePath = recommendCacheFile==null?"":recommendCacheFile.getAbsolutePath();
				
				File shareCacheFile = FileStore.getCacheFile(context, "share_default_image");
				String shareCachePath = shareCacheFile==null?"":shareCacheFile.getAbsolutePath();
				
				String recommendUrl = (String) map.get("RECOMMEND_DEFAULT_IMG");
				String shareUrl = (String) map.get("SHARE_DEFAULT_IMG");
				// Both downloads start in the background; this method returns without waiting for
				// them.
				Downloader.getInstance().downloadAsync(recommendUrl, recommendCachePath, null);
				Downloader.getInstance().downloadAsync(shareUrl, shareCachePath, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return map;
	}

	/**
	 * Resolves one name on its own thread; address stays null if the name is unknown or run() ends
	 * any other way before assigning it.
	 */
	private class HostResolver implements Runnable {
		private String host;
		private InetAddress address;
		public HostResolver(String host){
			this.host = host;
		}
		
		/**
		 * Read by the waiting thread once join returns; null means no answer yet or no address
		 * found.
		 */
		public synchronized InetAddress getAddress(){
			return address;
		}
		
		@Override
		public void run() {
			try {
				address = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
			}
		}
	}
	 
	// Resolves the host on a separate thread, waiting at most one second for the answer.
	private boolean resolveHost(String hostName){
		try {
			HostResolver hostResolver = new HostResolver(hostName);
			Thread t = new Thread(hostResolver);
			t.start();
			
			// join(1000) returns after at most one second even if the lookup is still running; an
			// answer that comes later is not seen. Both a timeout and an interrupt give false.
			t.join(1000);
			if(hostResolver.getAddress() == null){
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * A flag of 0 means the action is unavailable, and then extra date or reason fields become
	 * required. All fields are read before any setter, so one missing required key leaves every
	 * field unset and returns the blank result.
	 */
	public static AvailableActivities parseAvailableActivities(String stringResult) {
		AvailableActivities result = new AvailableActivities();
		if(!TextUtils.isEmpty(stringResult)){
			try {
				stringResult=stringResult.trim();
				JSONObject jb = new JSONObject(stringResult);
				String resultCode = jb.getString("resultCode");
				if (resultCode.equals("0")) {
					
					int canSignGetMin = jb.getInt("canSignGetMin");
					int alreadySeqSignDaysCount = jb.getInt("alreadySeqSignDaysCount");
					
					int canShareGetMin = jb.getInt("canShareGetMin");
					String lastShareGetMinDate = "";
					// The last share date is required only when sharing is unavailable (0);
					// otherwise it stays "".
					if(canShareGetMin == 0){
						lastShareGetMinDate = jb.getString("lastShareGetMinDate");
					}
					
					int canCommentGetMin = jb.getInt("canCommentGetMin");
					
					int canVIPGetMin = jb.getInt("canVIPGetMin");
					String lasVIPGetMinDate = "";
					if(canVIPGetMin == 0){
						lasVIPGetMinDate = jb.getString("lasVIPGetMinDate");
					}
					
					int canGetBirthdayGift = jb.getInt("canGetBirthdayGift");
					String canNotGetBirthdayGiftReason = "";
					String canNotGetBirthdayGiftCode = "";
					// When the birthday gift is unavailable, the server must send both a reason
					// and a code.
					if(canGetBirthdayGift == 0){
						canNotGetBirthdayGiftReason = jb.getString("canNotGetBirthdayGiftReason");
						canNotGetBirthdayGiftCode = jb.getString("canNotGetBirthdayGiftCode");
					}
					
					int todayLotteryRemainTimes = jb.getInt("todayLotteryRemainTimes");
					int todayLotteryShareRemainTimes = jb.getInt("todayLotteryShareRemainTimes");
					int todayLotteryMinBuyRemainTimes = jb.getInt("todayLotteryMinBuyRemainTimes");
					// optInt gives 0 when the key is absent, unlike the getInt reads above, which
					// throw.
					int todayRewardADRemainTimes = jb.optInt("todayRewardADRemainTimes");
					
					result.setCanSignGetMin(canSignGetMin);
					result.setCanShareGetMin(canShareGetMin);
					result.setCanCommentGetMin(canCommentGetMin);
					result.setCanVIPGetMin(canVIPGetMin);
					result.setCanGetBirthdayGift(canGetBirthdayGift);
					result.setAlreadySeqSignDaysCount(alreadySeqSignDaysCount);
					result.setLastShareGetMinDate(lastShareGetMinDate);
					result.setLasVIPGetMinDate(lasVIPGetMinDate);
					result.setCanNotGetBirthdayGiftReason(canNotGetBirthdayGiftReason);
					result.setCanNotGetBirthdayGiftCode(canNotGetBirthdayGiftCode);
					result.setTodayLotteryRemainTimes(todayLotteryRemainTimes);
					result.setTodayLotteryShareRemainTimes(todayLotteryShareRemainTimes);
					result.setTodayLotteryMinBuyRemainTimes(todayLotteryMinBuyRemainTimes);
					result.setTodayRewardADRemainTimes(todayRewardADRemainTimes);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads every VIP level and its goods. The raw JSON is written to vipLevelsList.xml only after
	 * the whole array parses. Any JSONException skips the write and returns false.
	 */
	public static boolean parseVipLevels(String json , Context context) {
		
		boolean result = true;
		try{
			
			List<VIPLevel> locallist=new ArrayList<VIPLevel>();
			JSONObject jo = new JSONObject(json);
			JSONArray vipLevelsList = jo.getJSONArray("vipLevelsList");
			for(int i= 0 ; i<vipLevelsList.length() ; i++){
				
				JSONObject vipLevel = vipLevelsList.getJSONObject(i);
				int canGetBirthdayCare = vipLevel.getInt("canGetBirthdayCare");
				int dailyLotteryTimes = vipLevel.getInt("dailyLotteryTimes");
				int inviteFriendCoinPraise = vipLevel.getInt("inviteFriendCoinPraise");
				int isAllowHQVoice = vipLevel.getInt("isAllowHQVoice");
				int isFreeCallAtNight = vipLevel.getInt("isFreeCallAtNight");
				int monthlyGetFreeMinitues = vipLevel.getInt("monthlyGetFreeMinitues");
				int subChargeShareRate = vipLevel.getInt("subChargeShareRate");
				int subRevenueShareRate = vipLevel.getInt("subRevenueShareRate");
				int totalPayAmount = vipLevel.getInt("totalPayAmount");
				int isAllowInternationalCall = vipLevel.getInt("isAllowInternationalCall");
				int disableHungupAD = vipLevel.getInt("disableHungupAD");
				
				JSONArray vipGoodsList = vipLevel.getJSONArray("vipGoods");
				List<VIPGood> list= new ArrayList<VIPGood>();
				 // A missing "good" object throws from getJSONObject. One without "goodName" is
				 // skipped, and so is one whose goodName is empty (checked below).
				 for (int j = 0; j < vipGoodsList.length(); j++) {
					JSONObject jsonObject = vipGoodsList.getJSONObject(j);
					
					JSONObject goodJSONObject = jsonObject.getJSONObject("good");
					if(null!=goodJSONObject&&goodJSONObject.has("goodName")){
						int costScore = goodJSONObject.getInt("costScore");
						String goodDescription = goodJSONObject.getString("goodDescription");
						int goodId = goodJSONObject.getInt("goodId");
						String goodImgUrl = goodJSONObject.getString("goodImgUrl");
						String goodName = goodJSONObject.getString("goodName");
						int goodType = goodJSONObject.getInt("goodType");
						String goodUnit = goodJSONObject.getString("goodUnit");
						int goodValue = goodJSONObject.getInt("goodValue");
						int isAddressRequired = goodJSONObject.getInt("isAddressRequired");
						
						Good good = new Good(goodId, goodType, goodName, goodDescription, goodValue, goodUnit, goodImgUrl, costScore, isAddressRequired);
						
						int id = jsonObject.getInt("id");
						// The JSON key is "useType"; its value is passed as the last VIPGood
						// constructor argument.
						int userType = jsonObject.getInt("useType");
						int unVipLevel = jsonObject.getInt("vipLevel");
						int winPriority = jsonObject.getInt("winPriority");
						
						if(!TextUtils.isEmpty(goodName)){
							list.add(new VIPGood(id, unVipLevel, goodId, good, winPriority, userType));
						}
					}
				 }
				 int level = vipLevel.getInt("vipLevel");
				 VIPLevel vipLevelOne = new VIPLevel(level, totalPayAmount, inviteFriendCoinPraise, 
						 							isAllowHQVoice, subChargeShareRate, subRevenueShareRate, canGetBirthdayCare, 
						 							monthlyGetFreeMinitues, dailyLotteryTimes, 
						 							isFreeCallAtNight, isAllowInternationalCall, list, disableHungupAD);
				 
				 locallist.add(vipLevelOne);
				 
			}
			
			
			// Reached only if every level and good parsed, so a file that fails to parse is never
			// written.
			FileStore.writeInterfaceConfig(json, "vipLevelsList.xml", context);
			
		}catch(JSONException e){
			result = false;
			e.printStackTrace();
		}
		
		return  result;
	}

	/**
	 * An instance method because it needs context for messages. A null reply sets only the reason
	 * and leaves resultCode unset. A JSONException replaces the reason with the formatted
	 * resolve_fail text. Any resultCode already read stays set, so a reply with "0" and a missing
	 * SIP field ends with "0" and an error reason.
	 */
	public ReturnLoginInfo parseSipLoginInfo(String stringResult, String storedClientPhoneMD5) {
		ReturnLoginInfo loginInfo=new ReturnLoginInfo();
		if(stringResult!=null){
			try {
				stringResult=stringResult.trim();
				JSONObject jo=new JSONObject(stringResult);
				String resultCode = jo.getString("resultCode");
				String reason = jo.getString("reason");
				loginInfo.setResultCode(resultCode);
				loginInfo.setReason(reason);
				if (resultCode.equals("0")) {
					// Joins the two fields with a colon; for example sipIPAddr "h" and sipPort
					// "5060" give "h:5060".
					String sipIPAddr = jo.getString("sipIPAddr")+":"+jo.getString("sipPort");
					String sipPassword = jo.getString("sipPassword");
					String inviteCode = jo.getString("inviteCode");
					// retMessage is optional through has(), and stunServer through optString,
					// which gives "" when absent; the other fields are required.
					String retMessage = jo.has("retMessage")?jo.getString("retMessage"):"";
					String canShowCallerNumber = jo.getString("canShowCallerNumber");
					String remainShowCallerNumberDays = jo.getString("remainShowCallerNumberDays");
					String stunServer = jo.optString("stunServer");
					jo.optString("remoteIP");
					stunServer = TextUtils.isEmpty(stunServer)?"":stunServer;
					retMessage = TextUtils.isEmpty(retMessage)?"":retMessage;
					
					loginInfo.setInviteCode(inviteCode);
					loginInfo.setSipIPAddr(sipIPAddr);
					loginInfo.setStunServer(stunServer);
					loginInfo.setSipPassword(sipPassword);
					loginInfo.setRetMessage(retMessage);
					loginInfo.setCanShowCallerNumber(canShowCallerNumber);
					loginInfo.setRemainShowCallerNumberDays(remainShowCallerNumberDays);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loginInfo.setReason(context.getString(R.string.resolve_fail, e.getMessage()));
			}
		}else{
			loginInfo.setReason(context.getString(R.string.server_connection_error));
		}
		return loginInfo;
	}

	/**
	 * Builds {"reason":..., "resultCode":"-1"}. With an exception, the reason is the class's
	 * simple name with the URL-stripped message in brackets. For example, new
	 * UnknownHostException() has a null message, which gives "UnknownHostException()". A
	 * SocketTimeoutException uses the localized timeout text instead. Without an exception, the
	 * reason is msg, or "" if msg is null, such as "responseCode:404".
	 */
	public String buildErrorJson(Exception ex, String msg) {
		String reason = ""; 
		if (ex != null) {
			String errorMessage = ex.getMessage();
			if(TextUtils.isEmpty(errorMessage)){
				errorMessage = "";
			}
			errorMessage = StringMatcher.removeUrls(errorMessage);
			if(ex instanceof SocketTimeoutException){
				errorMessage = MyApplication.getAppContext().getString(R.string.time_out_exception);
			}
			reason =  ex.getClass().getSimpleName()+"("+errorMessage+")";
			msg = MyApplication.getAppContext().getString(R.string.if_netrequest_error);
			if(TextUtils.isEmpty(reason)){
				reason = msg;
			}
		}else{
			if(TextUtils.isEmpty(msg)){
				msg = "";
			}
			reason = msg;
		}
		String result = "";
		JSONObject json = new JSONObject();
		try {
			json.put("reason", reason);
			json.put("resultCode", "-1");
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Before connecting, it takes the host and tests it against a domain pattern: dot-separated
	 * labels of up to 63 characters, then a final part of 1 to 6 letters or digits. If the host
	 * matches and the stored network type is not 0, it must resolve within one second, or the
	 * error JSON comes back with no connection made. A non-200 status or any exception also gives
	 * error JSON.
	 */
	public String httpGet(String url, String charset,
			int connectionTimeOut) {
		String result = "";
		
		String host = StringMatcher.extractHost(url);
		if(!TextUtils.isEmpty(host)){
			boolean match = StringMatcher.matchesRegex("([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}", host);
			if(match){
				int networkType = AppPreferences.getInstance().getNetworkType();
				if(networkType!=0){
					boolean available = resolveHost(host);
					if(!available){
						UnknownHostException ex = new UnknownHostException();
						result = buildErrorJson(ex, "");
						return result;
					}
				}
			}
		}
		
		BufferedReader in = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// -1 selects the 20000 ms default; any other value is used as is for both the connect
			// and read timeouts.
			int connectTimeout = connectionTimeOut==-1?20000:connectionTimeOut;
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(connectTimeout);
			
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.setRequestProperty("Charset", charset);
			int responseCode = connection.getResponseCode();
			if(responseCode!=200){
				result = buildErrorJson(null, "responseCode:"+responseCode);
				return result;
			}
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), charset));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops the line breaks, so a multi-line reply comes back as one joined
				// string.
				result += line;
			}
		} catch (Exception e) {
			result = buildErrorJson(e, "");
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Sets two JVM-wide system properties on every call, so they affect every later connection in
	 * the process. It runs the same host check as httpGet, uses fixed 30 s timeouts, and reads a
	 * 200 reply as GBK.
	 */
	public String httpPost(String urlString,String string){
		System.setProperty("http.keepAlive", "false");
		System.setProperty("sun.net.http.allowRestrictedHeaders","true" );
		
		String result = "";
		String host = StringMatcher.extractHost(urlString);
		if(!TextUtils.isEmpty(host)){
			boolean match = StringMatcher.matchesRegex("([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}", host);
			if(match){
				int networkType = AppPreferences.getInstance().getNetworkType();
				if(networkType!=0){
					boolean available = resolveHost(host);
					
					if(!available){
						UnknownHostException ex = new UnknownHostException();
						result = buildErrorJson(ex, "");
						return result;

					}
				}
			}
		}
		
		try {
			URL httpUrl = null;
			httpUrl = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0;Windows NT 5.1; SV1)");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// getBytes() and the PrintWriter below both use the platform default charset, so this
			// length matches the bytes actually sent.
			conn.setRequestProperty("Content-Length",String.valueOf(string.getBytes().length));
			conn.setRequestProperty("Charset", "gbk");
					
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// getOutputStream must come after setDoOutput(true) and the POST method, or the
			// connection cannot send a body.
			OutputStream os=conn.getOutputStream();
			
			PrintWriter pw=new PrintWriter(os);
			pw.print(string);
					
			pw.flush();
					
			// Closing the writer sends the body before getResponseCode is read below.
			pw.close();
			os.close();
			
			int responseCode = conn.getResponseCode();
			if(responseCode==200){
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gbk"));
				try {
					StringBuffer s= new StringBuffer("");
					String temp="";
					while((temp=br.readLine())!=null){
						// Blank lines are dropped and the others are joined without separators.
						if(temp.trim().length()>0){
							s.append(temp);
						}
					}

					temp = s.toString();
					result = temp;
				} finally {
					br.close();
				}
			}else{
				result = buildErrorJson(null, "responseCode:"+responseCode);
				return result;
			}
		} catch (Exception e) {
			result = buildErrorJson(e, "");
		}
		return result;
	}

	/**
	 * Creates the instance only on the first call while the field is null; later calls return the
	 * same object until setErrorHelper replaces it.
	 */
	public static MythApiClient getErrorHelper() {
		if (errorHelper == null) {
			errorHelper = new MythApiClient();
		}
		return errorHelper;
	}

	/**
	 * The new instance is also what getInstance returns from then on.
	 */
	public static void setErrorHelper(MythApiClient errorHelper) {
		ApiClient.errorHelper = errorHelper;
	}

	/**
	 * The operations from here to the end have no body here; each concrete subclass supplies them.
	 */
	public abstract String queryCallRecord(String selectedDate);

	public abstract String queryContacts(String clientPhone);

	public abstract String queryUserInfo(String clientPhone);

	public abstract String queryBalance(String clientPhone);

	public abstract String buildUrlWithParams(String requestUrl, String myFSinAPIBase, String zone);

	public abstract String buildSign(String fsinPublicKey, String configBase64Coded);

	public abstract String fetchPage(String cid, int count, int offset);

	/**
	 * Like the other abstract methods declared with AppException, a failure here reaches the
	 * caller as a checked exception rather than as error JSON.
	 */
	public abstract String getToken() throws AppException;

	public abstract int checkResult(String json) throws AppException;

	public abstract String joinStrings(String first, String second);

	public abstract void writeFile(String path, String content) throws AppException;

	public abstract void startPayment(Activity activity, String score, String price) throws AppException;

	public abstract String buildSignature(String first, String second, String third);

	public abstract String mergeContacts(ArrayList<IFSinContact> firstContacts, ArrayList<IFSinContact> secondContacts);

	public abstract String getMd5(String text);

	public abstract String buildRegisterRequest(String phone, String pwd, String name, String areaCode, String captcha, String sign);

	public abstract int getCodeStatus(String captcha) throws AppException;

	public abstract void saveCredential(String phone, String pwd);

	public abstract void startRecharge(Activity activity, String price, String reserved) throws AppException;

	public abstract String decodeBase64(String s);

	public abstract String signRequest(String raw, String appId);

	public abstract void saveLocal(String key, String value) throws AppException;

	public abstract String loadLocal(String key, String fallback);

	public abstract String cleanPhoneNumber(String phone);

	public abstract String hashText(String input);

	public abstract String[] parseParts(String cleaned, String p, String s) throws AppException;

	public abstract String readTextFile(String callerNum);

	public abstract String encryptText(String pwd);

	public abstract String getDeviceToken();

	public abstract String normalizeNumber(String encryptedContacts);

	public abstract String getLocale();

	public abstract String encodeBase64(String phone);

	public abstract String decryptText(String decodeBase64);

	public abstract String lookupKey(String local);

	public abstract Map<String, String> parseKeyValues(String s);

	public abstract String formatCode(int checkResult, String callid);

	public abstract String unzipText(String json);

	public abstract Map<String, String> parseHeaders(String truncateToCharset);

	public abstract String formatNumber(String cn, int local);

	public abstract String getChannel(String phone);

	public abstract String encodeUrl(String userAgent);

	public abstract String decodeUrl(String name);

	public abstract String replaceToken(String changeSipTransportUrl, String fsinPublicKey);

	public abstract String buildHeader(String accept, String acceptLanguage, String acceptEncoding);

	public abstract String getCityCode(String city);

	public abstract String buildQuery(String enPhone, int service, int action, int extCID);

	public abstract String getTimestamp();

	public abstract String encodeUtf(String string, String charset);

	public abstract String getSessionId();

	public abstract String getShareMinutes(String phone);

	public abstract String buildMessage(String mobile, String message, String subject);

	public abstract void openSettings(Activity activity) throws AppException;

	public abstract String queryUserContacts(int page);

}
