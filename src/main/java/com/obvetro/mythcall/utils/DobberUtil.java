/*
 * Picks the ad platform for the dialer's top banner and, for the "self" platform, shows a
 * configured icon with a reminder dot inside the given layout. loadDobber chooses a channel from
 * preferences, a per-channel ban list and the network state, records a valid tuia position id, and
 * hands "self" to showSelfDobber. showSelfDobber shows the cached icon image when it can be
 * decoded. Otherwise it hides both views and, three seconds later, downloads the icon into the
 * cache and sends an update broadcast. Clicking the shown icon sets a preference flag that keeps
 * the dot hidden from then on, and opens the icon's link in ThirdPartyActivity.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.ThirdPartyActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DobberUtil {
	private final static String tuiaShowTag="PHONE_TOP_TUIA_SHOW170206";
	private final static String tuiaClickTag="PHONE_TOP_TUIA_CLICK170206";
	/**
	 * Keeps the last position id that parsed above zero. A later call that falls back to self
	 * leaves it unchanged.
	 */
	private static int tuiaPosId = 0;
	/**
	 * Returns the chosen channel, or an empty string when no channel results or this app's channel
	 * is banned. Only self is rendered here; tuia is only reported, so the caller acts on the
	 * returned value.
	 */
	public static String loadDobber(final Activity activity, String adsChannel,final RelativeLayout layout) {
		// Platform selection and the ban list apply only when the caller passes no channel; a
		// channel that is passed in skips both.
		if(TextUtils.isEmpty(adsChannel)) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			String newAndroidChannelPersentage = appPrefs.getStringWithDefault("AD_CHANNEL_PERCENTAGE_ANDROID_TOUTIAO");
			adsChannel = StringMatcher.selectAdPlatform(newAndroidChannelPersentage, StringMatcher.SELF_TUIA_PLATFORMS);
			if (CallLogHelper.isForeignChannel()) {
				adsChannel = "self";
			}
			
			String banChannel = appPrefs.getStringWithDefault("DIALER_BANTOUTIAO_CHANNEL");
			AppLogger.info("other","DobberUtil--loadDobber--adsPercent:"+ newAndroidChannelPersentage + ",bannedChannel:" + banChannel);
			if(!TextUtils.isEmpty(banChannel)) {
				// The appended slash lets a single entry such as abc be tested as abc/. Each entry
				// is then compared exactly with the app's own channel.
				if(StringMatcher.matchesRegex("([\\s\\S]+/)+", banChannel + "/")) {
					String channel = MyApplication.getInstance().getChannel();
					String[] array = banChannel.split("/");
					for (int i = 0; i < array.length; i++) {
						AppLogger.info("other","DobberUtil--loadDobber--channelArr["+i+"]:" + array[i]);
						String temp = array[i];
						if(temp != null && temp.equals(channel))//渠道号一至，不请求
							return "";
					}
				}
			}
			
		}
		if(TextUtils.isEmpty(adsChannel))
			return "";
		ConnectivityManager connMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		// Without an active, connected network, any channel, including one passed in by the
		// caller, becomes self.
		if (netInfo == null || netInfo.isConnected() == false) {
			adsChannel = "self";
		}
		// A missing, non-numeric or non-positive tuia position id falls back to self. A parse
		// failure leaves key at 0.
		if (adsChannel.equals("tuia")) {
			String value = AppPreferences.getInstance().getStringWithDefault("AD_POS_ID");
			value = StringMatcher.findValueByPrefix("tuia1", value);
			int key = 0;
			try {
				key = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if(key<=0){
				adsChannel = "self";
			}else{
				tuiaPosId = key;
			}
		}
		AppLogger.info("other","DobberUtil--posIdTuia:"+tuiaPosId+",platform:"+adsChannel);
		if(adsChannel.equals("self")){
			showSelfDobber(activity,layout);
		}
		if(adsChannel.equals("tuia")) {
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("name","top_request_time");
			EventTracker.reportEvent(activity,map, "tuia170206");
		}
		return adsChannel;
	}
	/**
	 * Acts only when ActivityDialer currently has an instance.
	 */
	private static void resetDialerDobber(RelativeLayout layout){
		ActivityDialer dialer=ActivityDialer.getInstance();
		if(dialer!=null){
			dialer.scheduleBannerPulse(0);
		}
	}
	
	public static void showSelfDobber(final Activity activity,final RelativeLayout layout){
		 final ImageView dobber=(ImageView) layout.findViewById(R.id.iv_remind_toutiao);
		 final ImageView imageView=(ImageView) layout.findViewById(R.id.iv_toutiao);
         final AppPreferences prefs = AppPreferences.getInstance();
		 // When no icon URL is configured, both the dot and the image end up hidden.
		 final String iconUrl=prefs.getStringValue("PHONE_TOP_ICON");
		 if(!TextUtils.isEmpty(iconUrl)){
			 File cachedFile=FileStore.findCachedFile(activity, "toutiao", "toutiao_default_image");
			 if(cachedFile!=null){
				 // Loads the cached icon through loadFileBitmapForRows and tints it white unless
				 // status-bar styling was skipped. A null result leads to the download branch
				 // below.
				 Bitmap default_img=UiStyleUtils.loadFileBitmapForRows(cachedFile.getAbsolutePath(),activity,8);
				 if(!UiStyleUtils.statusBarSkipped){
					default_img= UiStyleUtils.tintBitmap(activity, default_img,Color.WHITE);
				 }
				 if(default_img!=null){
					imageView.setImageBitmap(default_img);
					imageView.setVisibility(View.VISIBLE);
					String linkUrl=AppPreferences.getInstance().getStringValue("PHONE_TOP_ICON_LINK_URL");
					// The show event is reported only when a link exists, which matches the click
					// handler: it opens nothing without a link.
					if(!TextUtils.isEmpty(linkUrl)){
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("icon", iconUrl);
						EventTracker.reportEvent(activity, map, "PHONE_TOP_TOUTIAO_SHOW");
					}
					layout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final AppPreferences prefs=AppPreferences.getInstance();
							// Preferences are read again at click time, so the link stored at that
							// moment is the one opened.
							String linkUrl=prefs.getStringValue("PHONE_TOP_ICON_LINK_URL");
							// The flag is set before the link check, so even a click on an icon
							// with no link hides the dot for good.
							prefs.setBooleanObject("KEY_CLICKED_PHONE_TOP_ICON", true);
							ImageView dobber=(ImageView) layout.findViewById(R.id.iv_remind_toutiao);
							dobber.setVisibility(View.GONE);
							if(!TextUtils.isEmpty(linkUrl)){
								if(!TextUtils.isEmpty(iconUrl)){
									Map<String,Object> map=new HashMap<String,Object>();
									map.put("icon", iconUrl);
									EventTracker.reportEvent(activity, map, "EVENT_PHONE_TOP_TOUTIAO_CLICK");
									
									// Placeholders in the configured link are replaced through
									// replaceUserPlaceholders before the URL is passed to
									// ThirdPartyActivity.
									String truthUrl = UiStyleUtils.replaceUserPlaceholders(linkUrl);
									Intent intent=new Intent(activity,ThirdPartyActivity.class);
									intent.putExtra("title", "");
									intent.putExtra("url", truthUrl);
									intent.putExtra("hideBottomAndroid", "0");
									intent.putExtra("hideTopAndroid", "0");
									intent.putExtra("icon_url", "");
									intent.putExtra("show_adds", true);
									intent.putExtra("change_font_size", false);
									activity.startActivity(intent);
								}
							}
						}
					});
					// The dot stays visible, and the dialer's banner pulse is rescheduled, only
					// until the first click sets this flag.
					if(prefs.getBooleanOr("KEY_CLICKED_PHONE_TOP_ICON",false)){
						dobber.setVisibility(View.GONE);
					}else{
						dobber.setVisibility(View.VISIBLE);
						resetDialerDobber(layout);
					}
				 }else{
					dobber.setVisibility(View.GONE);
					imageView.setVisibility(View.GONE);
					// This is a one-shot timer: cancelling it inside run lets its thread end after
					// this single task.
					final Timer timer=new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timer.cancel();
							File cache = FileStore.getCacheFileInDir(activity, "toutiao", "toutiao_default_image");
							if(cache!=null){
								String nowIconUrl   = iconUrl;
								// The configured icon URL goes through ensureAbsoluteUrl together
								// with a base URL before the download starts.
								nowIconUrl = UiStyleUtils.ensureAbsoluteUrl(nowIconUrl, "http://cdn.example/resource/img/");
								String file=cache.getAbsolutePath();
								Downloader.getInstance().downloadAsync(nowIconUrl,file,new Downloader.DownloadCallback() {

									@Override
									public void downloadStart(long fileSize) {

									}

									@Override
									public void downloadSuc(String filename,String realUrl) {
										 // This runs on a downloader thread and touches no views.
										 // The broadcast is sent only when the saved file's name
										 // contains the toutiao default image name.
										 if(filename.contains(FileNameUtils.toFileName("toutiao_default_image"))){
											 Intent intent=new Intent("com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao");
											 activity.sendBroadcast(intent);
										 }
									}

									@Override
									public void downloadProgress(long readBytes, long totalBytes) {

									}

									@Override
									public void downloadFail(String errMsg,String realUrl) {

									}
								});
							}
						}
					}, 3000);
				 }
			 }else{
				 // No cached file exists yet, so this takes the same hide-then-download path as an
				 // icon that fails to decode.
				 dobber.setVisibility(View.GONE);
				 imageView.setVisibility(View.GONE);
				 final Timer timer=new Timer();
				 timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timer.cancel();
							File cache = FileStore.getCacheFileInDir(activity, "toutiao", "toutiao_default_image");
							if(cache!=null){
								String nowIconUrl   = iconUrl;
								nowIconUrl = UiStyleUtils.ensureAbsoluteUrl(nowIconUrl, "http://cdn.example/resource/img/");
								String file=cache.getAbsolutePath();
								Downloader.getInstance().downloadAsync(nowIconUrl,file,new Downloader.DownloadCallback() {

									@Override
									public void downloadStart(long fileSize) {

									}

									@Override
									public void downloadSuc(String filename,String realUrl) {
										 if(filename.contains(FileNameUtils.toFileName("toutiao_default_image"))){
											 Intent intent=new Intent("com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao");
											 activity.sendBroadcast(intent);
										 }
									}

									@Override
									public void downloadProgress(long readBytes, long totalBytes) {

									}

									@Override
									public void downloadFail(String errMsg,String realUrl) {

									}
								});
							}
						}
					}, 3000);
			 }
		 }else{
			 dobber.setVisibility(View.GONE);
			 imageView.setVisibility(View.GONE);
		 }
	}
}
