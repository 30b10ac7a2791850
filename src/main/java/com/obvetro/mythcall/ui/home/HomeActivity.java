/*
 * Main screen that hosts HomeTabView and holds the SIP service binding. On first run it starts
 * EntryActivity. After a run that succeeded before, it shows notices and starts a background
 * recharge call instead. New intents can trigger an APK install, an update retry or a dial URI,
 * and permission results are forwarded to PermissionCallbacks. A static currentInstance, set in
 * onCreate, lets other code reach the activity through getInstance; closeInstance finishes the
 * activity and clears that reference.
 */
package com.obvetro.mythcall.ui.home;

import android.support.annotation.NonNull;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.csipsimple.api.ISipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.NetWorkStateChangeReceiver;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.BaseActivity;
import com.obvetro.mythcall.ui.EntryActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.PersonalOFragment;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.umeng.analytics.MobclickAgent;

import com.obvetro.mythcall.utils.ThreadManager;

import java.io.File;

import android.support.annotation.Nullable;

public class HomeActivity extends FragmentActivity {
	
	/**
	 * Set when the connection below connects and cleared to null when it disconnects, so callers
	 * must check for null.
	 */
	public ISipService sipService;
	public static final int REQUEST_ENTRY = 101;
	public static final int REQUEST_PERMISSION_102 = 102;
	public static final int REQUEST_PERMISSION_103 = 103;
	public static final int REQUEST_PERMISSION_104 = 104;
	public static final int REQUEST_PERMISSION_105 = 105;
	public static final int REQUEST_PERMISSION_106 = 106;
	public static final int REQUEST_PERMISSION_107 = 107;
	public static final int REQUEST_PERMISSION_108 = 108;
	
	
	private HomeTabView tabView;
	
	public static final int PAGE_INDEX_0 = 0;
	public static final int PAGE_INDEX_1 = 1;
	private static HomeActivity currentInstance;

	/**
	 * On connect, the binder is turned into an ISipService and a bound-success broadcast tells
	 * listeners the service can now be used.
	 */
	public ServiceConnection sipServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLogger.info("slizp","TabHomeActivity--onServiceConnected");
			sipService = ISipService.Stub.asInterface(service);

			Intent intent = new Intent(
					"com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_SUCCESS");
			sendBroadcast(intent);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLogger.info("slizp","TabHomeActivity--onServiceDisconnected");
			sipService = null;
		}

	};
	
	/**
	 * Runs once per onCreate. Each call registers a new receiver for connectivity-change
	 * broadcasts.
	 */
	private void registerConnectivityReceiver() {

		NetWorkStateChangeReceiver receiver = new NetWorkStateChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(receiver, filter);
	}
	
	/**
	 * After this call getInstance returns null until the next onCreate.
	 */
	public static void closeInstance(){
		if(getInstance()!=null){
			getInstance().finish();
			currentInstance = null;
		}
	}
	
	/**
	 * Passes k to every tab as the tint style, then colors the status bar again.
	 */
	public void updateTabTheme(int k){
		tabView.updateTabState(k);
		UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg));
	}

	/** A new skin or language: retints the tabs (SkinChangeReceiver, YuyanChangeReceiver). */
	public void applySkinColor(int color) {
		updateTabTheme(color);
	}
	
	/**
	 * Does nothing for "86". For any other code, it removes whichever of the child1 to child3
	 * fragments are attached. commitAllowingStateLoss lets the removal run even after state has
	 * been saved. The casts expect exactly these fragment types in those containers.
	 */
	public void removeStaleFragments(String countryCode ){
		if (!countryCode.equals("86")) {
			PersonalOFragment fragment = (PersonalOFragment) getSupportFragmentManager()
					.findFragmentById(R.id.child3);
			if (fragment != null && fragment.isAdded()){
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
			ActivityPhoneBook fragment2 = (ActivityPhoneBook) getSupportFragmentManager()
					.findFragmentById(R.id.child2);
			if (fragment2 != null && fragment2.isAdded())
				getSupportFragmentManager().beginTransaction().remove(fragment2).commitAllowingStateLoss();
			ActivityDialer fragment1 = (ActivityDialer) getSupportFragmentManager()
					.findFragmentById(R.id.child1);
			if (fragment1 != null && fragment1.isAdded())
				getSupportFragmentManager().beginTransaction().remove(fragment1).commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onCreate(@NonNull @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This flag is set to true on every creation.
		AppPreferences.getInstance().setBooleanObject(
				"KEY_SHOW_SEND_ERROR", Boolean.TRUE);
		AppLogger.defaultEnabled = true;
		currentInstance = this;
		UiStyleUtils.setTransparentStatusBar(this,true);
		UiStyleUtils.setLightStatusBar(this,false);

		// Inflating this layout builds HomeTabView, which adds the fragments and selects the
		// dialer, so tabView can only be looked up afterwards.
		setContentView(R.layout.activity_home);

		tabView = (HomeTabView) findViewById(R.id.homeTabView);
		// If the flag is true, an earlier launch succeeded: notices are shown and startRecharge
		// runs on the ThreadManager pool, off the main thread, and an AppException is only
		// printed. If false, EntryActivity is started for REQUEST_ENTRY with fade animations.
		boolean first = AppPreferences.getInstance().getBooleanWithDefault(
				"first_launch_suceeded_once_key");
		if (first) {
			BaseActivity.showReturnMessage(this);
			BaseActivity.showCallerNumberNotice(this, false, false);

			ThreadManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					String phoneNumber = AppPreferences.getInstance()
							.getPhoneNumber();
					String password = AppPreferences.getInstance().getPassword();
					try {
						ApiClient.getErrorHelper().startRecharge(
								HomeActivity.this, phoneNumber, password);
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});


		} else {
			Intent intent = new Intent(this, EntryActivity.class);
			
			startActivityForResult(intent, REQUEST_ENTRY);

			overridePendingTransition(R.anim.welcome_gradually_appear,
					R.anim.welcome_fade_away);
		}
		registerConnectivityReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Calls the analytics agent's process-kill hook with the application instance.
		MobclickAgent.onKillProcess(MyApplication.getInstance());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String path = intent.getStringExtra("savePath");
		if (!TextUtils.isEmpty(path)) {
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			// Android 7.0及以上通过FileProvider提供APK安装包
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(path));

				installIntent.setDataAndType(apkUri, "application/vnd.android" +
						".package-archive");
			} else {
				installIntent.setDataAndType(Uri.fromFile(
						new File(path)), "application/vnd.android.package-archive");
			}

			// addFlags keeps the read-grant flag that setFlags set above.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(installIntent);
		}

		// A retry clears the update-handled flag and broadcasts ACTION_UPDATE again.
		boolean isRetry = intent.getBooleanExtra("retry", false);
		if (isRetry) {
			AppPreferences.getInstance().setBooleanObject(
					"KEY_BOL_UPDATE_HANDLED", Boolean.FALSE);
			Intent updateIntent = new Intent(BroadcastKeys.ACTION_UPDATE);
			sendBroadcast(updateIntent);
		}

		// A data URI is dialed now only when the dialer exists and its T9 contacts are loaded. In
		// every case the intent is stored with setIntent; a handled one has its data cleared
		// first, so getIntent later sees only unhandled data.
		Uri data = intent.getData();

		if (data != null) {
			if (ActivityDialer.getInstance() != null) {
				// String literals are interned, so this locks on the same object as any other code
				// that synchronizes on this literal.
				synchronized ("t9ContactsLoaded") {
					// 只有通讯录已加载完毕时才直接处理该Intent
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
						ActivityDialer.getInstance().handleDialIntent(intent);
						// 已处理则将Intent的数据置为null以防再次处理
						intent.setData(null);
					}
				}
			}

			// 保存Intent，以便稍后处理
			setIntent(intent);
		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Forwards request codes 1 and 102 to 108 to PermissionCallbacks and ignores all other
		// codes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
			case REQUEST_PERMISSION_102:
			case REQUEST_PERMISSION_103:
			case REQUEST_PERMISSION_104:
			case REQUEST_PERMISSION_105:
			case REQUEST_PERMISSION_106:
			case REQUEST_PERMISSION_107:
			case REQUEST_PERMISSION_108:
			PermissionCallbacks.onRequestPermissionsResult(this, requestCode,
					permissions, grantResults);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null before the first onCreate and after closeInstance.
	 */
	public static final HomeActivity getInstance() {
		return currentInstance;
	}
	
	public int getCurrentPageIndex() {
		// currentTab is already set when the tab view is constructed, because setupTabs selects
		// the dialer.
		return tabView.getCurrentPage().index;
	}

	public int getCurrentTab() {
		return getCurrentPageIndex();
	}
	
	public HomeTabView getTabView(){
		return tabView;
	}
	public void selectTab(HomeTabType type) {
		tabView.selectTabType(type);
	}
}
