/*
 * Shows a list of recommended apps, each with an icon, name, short description and a button that
 * opens, installs or downloads the app. On creation a ListLoadThread checks whether the locally
 * stored list is current; if not, it starts a FetchRecommendThread that queries the server, stores
 * the raw response and parses it. Both threads post to the handler, which swaps the list the
 * adapter reads and refreshes the ListView on the main thread; a failed fetch falls back to the
 * stored list. Buttons route through installOrDownload, which opens an already downloaded APK or
 * hands the URL to LoadingService, and sends the user to the unknown-sources setting when installs
 * are not allowed.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.service.LoadingService;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleText;
	private RelativeLayout titleLayout;
	private LinearLayout backLayout;
	private ListView listView;
	private AppListAdapter adapter;
	/**
	 * Read by the adapter on every bind and replaced wholesale only in the handler, which runs on
	 * the main thread, so getView never sees it change mid-layout.
	 */
	private List<Map<String,Object>> appList = new ArrayList<Map<String, Object>>();
	/**
	 * Collects every holder that getView creates so onDestroy can drop their icon bitmaps.
	 */
	private List<ViewHolder> viewHolders = new ArrayList<ViewHolder>();
	private static final int REQUEST_UNKNOWN_SOURCES = 0;
	/**
	 * Remembers the APK waiting for the unknown-sources permission, so onActivityResult can resume
	 * the install after the settings screen.
	 */
	private String pendingPackName;
	private String pendingAppName;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance is not wiped by an older one being destroyed.
	 */
	private static RecommendActivity instance;
	/**
	 * The pending install is retried only on API 26+, only if permission is now granted and only
	 * if both pending names are set; otherwise returning from settings does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_UNKNOWN_SOURCES){
			if (Build.VERSION.SDK_INT >= 26
					&& getPackageManager().canRequestPackageInstalls()
					&& !TextUtils.isEmpty(pendingPackName)
					&& !TextUtils.isEmpty(pendingAppName)) {
				openApk(pendingPackName, pendingAppName);
			}
		}
	}
	private void openApk(String packName, String appName){
		// APK files are named appName[packName].apk inside the "apps" subfolder, e.g. "Chat" and
		// "com.x.chat" give "Chat[com.x.chat].apk"; nothing happens when the file is missing or
		// zero bytes.
		File apkFile=new File(FileStore.getExternalFilesSubDir(this,"apps"), appName + "[" + packName + "].apk");
		if(apkFile.exists() && apkFile.length()>0){
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String apkPath=FileStore.getExternalFilesSubDir(this,"apps").getAbsolutePath() + "/" + appName + "[" + packName + "].apk";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri apkUri= FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apkFile);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			}
			startActivity(intent);
		}
	}
	/**
	 * If the APK is already on disk it is installed, detouring through the unknown-sources setting
	 * first on API 26+ when installs are not allowed; otherwise LoadingService is started with the
	 * appName, packName and url extras.
	 */
	private void installOrDownload(String url, String packName, String appName){
		File apkFile=new File(FileStore.getExternalFilesSubDir(this,"apps"), appName + "[" + packName + "].apk");
		if(apkFile.exists() && apkFile.length()>0){
			boolean unkonwAppSrourceEnable=true;
			if (Build.VERSION.SDK_INT >= 26){
				unkonwAppSrourceEnable=getPackageManager().canRequestPackageInstalls();
			}
			if(!unkonwAppSrourceEnable){
				pendingPackName=packName;
				pendingAppName=appName;
				Intent skipToSourcesIntent=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				startActivityForResult(skipToSourcesIntent, REQUEST_UNKNOWN_SOURCES);
			} else {
				openApk(packName, appName);
			}
		} else {
			boolean unkonwAppSrourceEnable=true;
			if (Build.VERSION.SDK_INT >= 26){
				unkonwAppSrourceEnable=getPackageManager().canRequestPackageInstalls();
			}
			if(!unkonwAppSrourceEnable){
				Intent skipToSourcesIntent=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				// Unlike the branch above this does not wait for a result and records no pending
				// names; the download below starts whatever the user chooses.
				startActivity(skipToSourcesIntent);
			}
			Intent intent = new Intent(RecommendActivity.this,
					LoadingService.class);
			intent.putExtra("appName", appName);
			intent.putExtra("packName", packName);
			intent.putExtra("url", url);
			RecommendActivity.this.startService(intent);
		}
	}
	/**
	 * Caches a row's child views; stored as the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private TextView subTitleView;
		private Button actionButton;
	}
	/**
	 * Set in onCreate from the high-density check; shrinks each row text by 2sp, e.g. title 13
	 * instead of 15.
	 */
	private boolean smallText = false;
	/**
	 * MSG_UPDATE_LIST carries a list to display; MSG_LOAD_LIST carries an error text and makes the
	 * handler fall back to the stored list.
	 */
	public static final int MSG_UPDATE_LIST = 0;
	public static final int MSG_LOAD_LIST= 1;
	public class ListLoadThread extends Thread {
		@Override
		public void run() {  
			List<Map<String,Object>> appList = FileStore.loadRecommendApps(RecommendActivity.this);
			boolean hasLocalData=appList.size() > 0;
			boolean needFetchApps=true;
			if(hasLocalData){
				AppPreferences mPrefs = AppPreferences.getInstance();
				String recommendAppConfigDate = mPrefs.getString("PARAM_RECOMMEND_APP");
				if(TextUtils.isEmpty(recommendAppConfigDate)){
					//sharedpref没有存储过时间串时，先从网络里获取
					String phoneNumberString=mPrefs.getPhoneNumber();
					String encryptedPhoneNumberString=ApiClient.getErrorHelper().encodeBase64(phoneNumberString);
					if(!TextUtils.isEmpty(encryptedPhoneNumberString)){
						String responseString=encryptedPhoneNumberString.trim();
						// Only the PARAM_RECOMMEND_APP entry is used; if it is absent the date
						// stays empty and the list is fetched again.
						Map<String, String> updateDatesMap= ApiClient.parseUpdateDates(responseString);
						if(updateDatesMap.containsKey("PARAM_RECOMMEND_APP")){
							recommendAppConfigDate=updateDatesMap.get("PARAM_RECOMMEND_APP");
						}
					}
				}
				//本地已存有数据
				if(appList.size() > 0 && !TextUtils.isEmpty(recommendAppConfigDate) && recommendAppConfigDate.compareTo((String) appList.get(0).get("updateTime"))<=0){
					//如果本地推荐文件数据是最新的，则不再重新从网上获取
					needFetchApps=false;
				}
			}
			// The fetch runs on its own named thread, which posts its own result; the stored list
			// is posted straight to the handler otherwise.
			if(needFetchApps){
				Thread thread= new FetchRecommendThread();
				thread.setName("ThreadGetRecommendAppListByType");
				thread.start();
			} else {
				Message message=handler.obtainMessage();
				message.what=MSG_UPDATE_LIST;
				message.obj=appList;
				handler.sendMessage(message);
			}
		}
	}
	private class FetchRecommendThread extends Thread {
		// 在后台线程获取推荐列表
		@Override
		public void run() {
			AppPreferences mPrefs = AppPreferences.getInstance();
			String phoneNumberString=mPrefs.getPhoneNumber();
			// The server response is looked up with the user's phone number; an empty response is
			// reported as a connection error.
			String responseString=ApiClient.getErrorHelper().lookupKey(phoneNumberString);
			String errorText;
			Message message= handler.obtainMessage();
			if (TextUtils.isEmpty(responseString)){
				errorText = getString(R.string.server_connection_error);
				message.what=MSG_LOAD_LIST;
				message.obj=errorText;
			}
			else{
				try {
					JSONObject jsonObj= new JSONObject(responseString);
					String resultCode=jsonObj.getString("resultCode");
					if(resultCode.equals("0")) {
						JSONArray jsonArray  = jsonObj.getJSONArray("recommendApps");
						List<Map<String, Object>> appList = new ArrayList<Map<String, Object>>();
						// Every entry must carry all five string fields; one missing field throws
						// JSONException, which discards the whole list and reports unreadable
						// data.
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, Object> app = new HashMap<String, Object>();
							JSONObject appObj = (JSONObject) jsonArray.get(i);
							String appName = appObj.getString("appName");
							String appShortDescription = appObj.getString("appShortDescription");
							String appUrl = appObj.getString("appUrl");
							String appImgUrl = appObj.getString("appImgUrl");
							String bundleId = appObj.getString("bundleId");
							app.put("appName", appName);
							app.put("appShortDescription", appShortDescription);
							app.put("appUrl", appUrl);
							app.put("appImgUrl", appImgUrl);
							app.put("bundleId", bundleId);
							appList.add(app);
						}
						FileStore.writeInterfaceConfig(responseString, "recommendApps.xml", RecommendActivity.this);
						// Clears the same icon cache folder loadIcon writes to, so icons for the
						// new list are downloaded again.
						FindActivity.clearCacheDir(RecommendActivity.this, "BitmapUtils/IMG4", null);
						message.what=MSG_UPDATE_LIST;
						message.obj=appList;
					}
					else {
						errorText = jsonObj.getString("reason");
						message.what=MSG_LOAD_LIST;
						message.obj=errorText;
					}
				} catch (JSONException e) {
					errorText=getString(R.string.server_data_cannot_resolve);
					message.what=MSG_LOAD_LIST;
					message.obj=errorText;
					e.printStackTrace();
				}
			}
			// Exactly one message is sent per run: MSG_UPDATE_LIST with the parsed list or
			// MSG_LOAD_LIST with an error text.
			handler.sendMessage(message);
		}
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_LIST:
					appList.clear();
					// The adapter reads the appList field directly, so replacing the reference is
					// enough; the first list creates and attaches the adapter.
					appList = (List<Map<String,Object>>) msg.obj;
					if (adapter == null) {
						adapter = new AppListAdapter();
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					break;
				case MSG_LOAD_LIST:
					// The error text is not shown; the stored list is reposted as an update, and
					// nothing happens if it is empty.
					List<Map<String,Object>> appsList = FileStore.loadRecommendApps(RecommendActivity.this);
					if (appsList.size() > 0) {
						Message message=handler.obtainMessage();
						message.what=MSG_UPDATE_LIST;
						message.obj=appsList;
						handler.sendMessage(message);
					}
					break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
		// Releases the icon bitmap from every row view ever created, not only the visible ones.
		for(int i=0; i<viewHolders.size(); i++){
			ViewHolder viewHolder=viewHolders.get(i);
			viewHolder.iconView.setImageBitmap(null);
		}
		System.gc();
	}
	private class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder viewHolder = null;
			// A new row is inflated and its holder registered for release in onDestroy; recycled
			// rows reuse the holder from their tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = View.inflate(RecommendActivity.this, R.layout.listview_recommend, null);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.iv_logo);
				viewHolder.titleView = (TextView) view.findViewById(R.id.tv_title);
				viewHolder.subTitleView = (TextView) view.findViewById(R.id.tv_subTitle);
				viewHolder.actionButton = (Button) view.findViewById(R.id.btn_state);
				view.setTag(viewHolder);
				viewHolders.add(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			Map<String, Object> appInfo = appList.get(position);
			String appImgUrl = (String) appInfo.get("appImgUrl");
			// A relative image path is made absolute against a fixed base URL before the icon is
			// fetched.
			appImgUrl=UiStyleUtils.ensureAbsoluteUrl(appImgUrl, "http://images.example/resource/img/");
			loadIcon(viewHolder.iconView, appImgUrl);
			String appName = (String) appInfo.get("appName");
			viewHolder.titleView.setText(appName);
			String appShortDescription = (String) appInfo.get("appShortDescription");
			viewHolder.subTitleView.setText(appShortDescription);
			final String appUrl = (String) appInfo.get("appUrl");
			final String bundleId = (String) appInfo.get("bundleId");
			// 判断该应用是否已安装，根据情况显示不同的文字
			boolean isInstalled = false;
			// getPackageInfo throws NameNotFoundException when the package is absent, which is how
			// installation is detected; the button then shows open, loading if the bundleId is in
			// LoadingService's download queue, or install.
			try {
				getPackageManager().getPackageInfo(bundleId, 0);
				isInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				isInstalled = false;
				e.printStackTrace();
			}
			// Captures the state at bind time for the listener; onResume refreshes rows so the
			// state is rechecked after installs.
			final boolean installedCopy=isInstalled;
			if (isInstalled)
				viewHolder.actionButton.setText(getString(R.string.open));
			else {
				/*******判断是否在下载中*******/
				boolean isDownloading = false;
				List<Map<String, String>> list = LoadingService
						.getDownloadQueue();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).get("packName").equals(bundleId)) {
							isDownloading = true;
							break;
						}
					}
				}
				if (isDownloading) {
					viewHolder.actionButton.setText(getString(R.string.loading_now));
				}
				else {
					viewHolder.actionButton.setText(getString(R.string.install));
				}
			}
			// The listener is replaced on each bind, so a recycled row always acts on the app now
			// shown in it.
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (installedCopy) {// 启动该应用
						Intent intent = getPackageManager()  
				                  .getLaunchIntentForPackage(bundleId);
						if (intent != null) {
							startActivity(intent);
						}
					} 
					else {// 下载或安装该应用
						((Button) v).setText(getString(R.string.loading_now));
						installOrDownload(appUrl, bundleId, appName);
					}
				}
			});
			viewHolder.titleView.setTextSize(smallText?13:15);
			viewHolder.subTitleView.setTextSize(smallText?11:13);
			viewHolder.actionButton.setTextSize(smallText?11:13);
			return view;
		}

	}
	/**
	 * The cached file name is derived from the URL inside the shared icon folder, and the view is
	 * tagged with the URL; the callback sets the bitmap only if the tag still matches, so a row
	 * rebound to another app is not overwritten by a late download. The bitmap is scaled, rounded
	 * by 5dp and applied through runOnUiThread; a failed download leaves the icon unchanged.
	 */
	public void loadIcon(final ImageView iconView, String url) {
		File file;
		File cacheFolder = FileStore.getOrCreateCacheDir(this, "BitmapUtils/IMG4");
		file = new File(cacheFolder, FileNameUtils.toFileName(url));
		final String requestUrl = url;
		iconView.setTag(requestUrl);
		Downloader.getInstance().downloadIfAbsent(url, file.getAbsolutePath(), new Downloader.DownloadCallback() {
			@Override
			public void downloadStart(long fileTotalSize) {

			}
			@Override
			public void downloadProgress(long loadedCount, long contentTotalSize) {

			}
			@Override
			public void downloadSuc(String fullLocalPathName, String url) {
				Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fullLocalPathName, RecommendActivity.this);

				int cornerRadius= UiStyleUtils.dpToPixel(RecommendActivity.this, 5);
				final Bitmap roundedBitmap= UiStyleUtils.roundCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), cornerRadius);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (requestUrl.equals(iconView.getTag())) {
							iconView.setImageBitmap(roundedBitmap);
						}
					}
				});
			}
			@Override
			public void downloadFail(String url, String errmsg) {
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_recommend);
		int statusBarColor=UiStyleUtils.getCurrentBaseColor(this);
		smallText=UiStyleUtils.isHighDensity(this);

		titleText=(TextView) findViewById(R.id.tv_title);
		titleLayout=(RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp tall when the status bar color is applied and 50dp otherwise.
		if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))){
			android.widget.LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			layoutParams.height= UiStyleUtils.dpToPixel(this, 35);
		}
		else{
			android.widget.LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			layoutParams.height= UiStyleUtils.dpToPixel(this, 50);
		}
		backLayout=(LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView arrowView=(ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null, arrowView);
		listView = (ListView) findViewById(R.id.lv_recomendList);
		// Started after listView is bound, since the handler attaches the adapter to it.
		Thread thread= new ListLoadThread();
		thread.start();
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.ll_back)
			onBackPressed();
	}
    /**
     * Re-binds visible rows so button labels reflect installs and downloads made while the screen
     * was away.
     */
    @Override
    protected void onResume() {    	  
        super.onResume();
        if (adapter != null)
			adapter.notifyDataSetChanged();
    }
    /**
     * Returns the most recently created instance, or null once it is destroyed.
     */
    public static RecommendActivity getInstance() {
		return instance;
	}
}
