package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.csipsimple.api.SipProfile;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WindowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class ActivityDialer extends BaseFragment implements View.OnClickListener,
		AddressText.AddressTextListener {


	/**
	 * Opens the authority settings screen with type 0; the result returns with request code 1.
	 */
	private class AuthorityClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(hostActivity, AuthoritySettersActivity.class);
			intent.putExtra("type", 0);
			ActivityDialer.this.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Copies the number of the suggestion at the given position to the clipboard.
	 */
	public class CopyNumberClickListener implements View.OnClickListener {
		private int position;

		public CopyNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			String num = getItemNumber(position);
			try {				
				// Suggestions are hidden before copying. Any exception skips the toast without
				// notice.
				hideSuggestions();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ObjectOutputStream oo = new ObjectOutputStream(bo);
				oo.writeObject(num);

				ApiUtil.copyToClipboard(hostActivity, num);
				oo.close();
				WarningDialog.showToastWithAnim(hostActivity, getString(R.string.number_already_copied_to_clipboard), R.style.ToastAnim, 1);					
			} catch (Exception e) {
			}
		}
	}

	private class ContactItemHolder {
		private ImageView avatarView;
		private TextView titleText;
		private TextView subtitleText;
		private TextView detailText;
	}

	public Activity hostActivity;
	private TextView titleView;
	private TextView addressHint;

	private TextView addContactText;
	private TextView hintText;
	private View headerView;
	private RelativeLayout contentLayout;
	private static ReceiverForSipService sipReceiver = null;
	private Bitmap defaultBitmap;
	private Drawable normalDrawable;
	private Drawable pressedDrawable;

	private boolean compactLayout = false;

	private Drawable answerDrawable;
	private HorizontalScrollView dialpadScroll;
	private DialPagerAdapter pagerAdapter;
	private int themeColor;
	

	private List<Contacts> contacts = new ArrayList<Contacts>();
	private ScaleAnimation scaleAnimation;
	private List<ContactItemHolder> itemHolders = new ArrayList<ActivityDialer.ContactItemHolder>();
	private int animationCounter = 0;
	private static String currentNumber = "";

	// 自动备份时用户选择忽略的重复联系人名
	private ArrayList<String> announcementNames = new ArrayList<String>();
	private Bitmap dialInIcon;
	private static boolean dialerFlag;

	@TargetApi(Build.VERSION_CODES.M)
	public static void dialNumber(final Activity activity, String number) {
		String finalNumber = StringMatcher.digitsOnlyWithPlus(number);
		ActivityDialer.clearDialerInput();
		AppPreferences appPrefs = AppPreferences.getInstance();
		// A stored 0 leaves the setting alone. Otherwise it records 2 for numbers with a single
		// leading zero, such as "010...", and 1 for anything else, including "00..." numbers.
		if (appPrefs.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE")!=0) {
			if (finalNumber.startsWith("0")
					&& !finalNumber.startsWith("00")) {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
			}else{
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
			}
		}
		boolean showFloat = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_SHOW_FLOATING");
		if (showFloat) {
			boolean canDrawOverlay = PermissionUtils.canDrawOverlay(activity);
			// Below API 25 the floating box is started without checking the overlay permission.
			if (canDrawOverlay
					|| android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
				Intent intent = new Intent(activity, FloatingBoxService.class);
				boolean checkPermissionAndOps = PermissionUtils
						.checkPermissionsAndOps(
								MyApplication.getAppContext(),
								new String[] { Manifest.permission.READ_CONTACTS },
								new String[] { ApiUtil.getReadContactsAppOp() });
				// The contact name is looked up only when both the READ_CONTACTS permission and
				// its app op are granted. Otherwise the box shows the number.
				if (checkPermissionAndOps) {
					//有联系人权限就给联系人名
					String contactsName = ContactsWrapper.getInstance()
							.getContactNameByNumber(activity, finalNumber);
					intent.putExtra("KEY_NAME", contactsName);
				} else {
					//没权限就给号码
					intent.putExtra("KEY_NAME", finalNumber);
				}
				activity.startService(intent);
			} else if(AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT")) {
				//需要但没有权限
				String not_remind = activity.getString(R.string.not_remind);
				String go_to_open = activity.getString(R.string.go_to_open);
				String call_note_open_author = activity.getString(R.string.call_note_open_author);
				String hint = activity.getString(R.string.hint);
				WarningDialog dialog = new WarningDialog(activity, hint, call_note_open_author, go_to_open, not_remind);
				dialog.show();
				dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
					
					@Override
					public void onClickOkBtn() {
						PermissionUtils.requestOverlayPermission(activity,
								-1);
					}
				});
				dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
					
					@Override
					public void onClickCancelBtn() {
						AppPreferences.getInstance().setBooleanObject(
								"KEY_SHOW_OPEN_POPUP_HINT", false);
					}
				});
				
			}
		} 
		String phoneNumber = finalNumber;
		// Numbers of 5 to 8 characters get the stored area code prepended unless they start with
		// "400", "00" or "1". For example, "87654321" is prefixed, while "12345678" and "10086"
		// are not.
		if (finalNumber.length() > 4 && finalNumber.length() < 9 && !finalNumber.startsWith("400") && !finalNumber.startsWith("00") && !finalNumber.startsWith("1") ) {// 短号码前补上区号
			phoneNumber = AppPreferences.getInstance().getAreaCode()
					+ finalNumber;
		}
		String[] checkPermissions = new String[] { Manifest.permission.CALL_PHONE };
		String[] PermissionsOrOps = new String[] { ApiUtil.getCallPhoneAppOp() };
		boolean checkPermission = PermissionUtils.checkPermissionsAndOps(
				activity, checkPermissions, PermissionsOrOps);
		if (checkPermission) {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.fromParts("tel",
						phoneNumber, null);
				intent.setData(data);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						activity, 0, intent, 0);
				// Any failure sending the call intent is only logged.
				pendingIntent.send();
			} catch (Exception e) {
				AppLogger.error("other", "", e);
			}
		} else {
			// Without CALL_PHONE the permission is requested and this call is not placed.
			ActivityCompat.requestPermissions(activity, checkPermissions, 0);
		}
	}

	/**
	 * 添加拨号快捷方式
	 * @param dialNumber
	 * @param dialName
	 */
	private void addCallShortcut(String dialName, String dialNumber) {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dialName);
		// 快捷图片
		Bitmap dialbtn = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialer_shortcut_call);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, dialbtn);
		// 点击快捷图片，运行的程序主入口
		
		Intent intent = new Intent();
		intent.setAction("android.intent.action.CALL");
		Uri data = Uri.parse("tel:" + dialNumber);
		intent.setData(data);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		
		// 发送广播
		hostActivity.sendBroadcast(shortcutIntent);

	}

	private void addContactShortcut(final String dialName,
			final String dialNumber) {

		String warning_contact_permis = getString(R.string.warning_contact_permis);
		String warning_shorcut_permis = getString(R.string.warning_shorcut_permis);
		PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 103, 
				new String[]{warning_contact_permis,warning_shorcut_permis}, new Runnable() {
					@Override
					public void run() {
						// String literals are interned, so this lock is shared with any code that
						// synchronizes on the same "t9ContactsLoaded" literal.
						synchronized ("t9ContactsLoaded") {
							// Until the T9 contacts are loaded no shortcut is made; only a loading
							// toast is shown.
							if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
								Intent shortcutIntent = new Intent();
								shortcutIntent
										.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
								// 不允许重复创建
								shortcutIntent.putExtra("duplicate", false);
								// 需要现实的名称
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
										dialName);
								// 快捷图片
								Bitmap dialbtn = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.dialer_shortcut_contact);
								shortcutIntent
										.putExtra(Intent.EXTRA_SHORTCUT_ICON, dialbtn);
								// 点击快捷图片，运行的程序主入口

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								int contactId=ContactsHelper.getInstance().getContactId(dialName, dialNumber);
								// -1 means no matching contact. The dialog offers the app settings
								// page and no shortcut is sent.
								if (contactId==-1) {
										WarningDialog dialog = new WarningDialog(hostActivity, getString(R.string.hint), 
												getString((R.string.warning_contact_not_exist)), 
												getString((R.string.warning_open)), 
												getString((R.string.warning_cancel)), true, true, true, 260, UiStyleUtils.getCurrentBaseColor(hostActivity),false,false);
										dialog.show();
										dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
											@Override
											public void onClickOkBtn() {
												ApiUtil.openAppDetailSettings(hostActivity, hostActivity.getPackageName(), hostActivity.getString(R.string.app_name),-1);
											}
										});
										return;
									}
								Uri uri = ContentUris.withAppendedId(
										ContactsContract.Contacts.CONTENT_URI,
										contactId);

								// A lookup URI is stored so the shortcut can still resolve the
								// contact if its row id changes.
								intent.setData(ContactsContract.Contacts.getLookupUri(
										hostActivity.getContentResolver(), uri));
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
										intent);
								// 发送广播
								hostActivity.sendBroadcast(shortcutIntent);
							}else {
								WarningDialog.showToastWithAnim(hostActivity, getString(R.string.loading), R.style.ToastAnim, 1);	
							}
						}
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, 
				new String[]{Manifest.permission.READ_CONTACTS, ApiUtil.getInstallShortcutPermission()});
	}

	/**
	 * Dials through the SIP service using the first configured account, after adding a digit
	 * prefix to the number.
	 */
	private static void placeSipCall2(String number,final Activity activity) {
		AppLogger.info("slizp", "ActivityDialer--afterRegistered--number:" + number);

		// Both the home activity and its SIP service must exist; otherwise a toast is shown and
		// nothing is dialed.
		if(HomeActivity.getInstance() == null) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.app_error), R.style.ToastAnim, 1);	
			return;
		}
		if(HomeActivity.getInstance().sipService == null) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.sip_not_start), R.style.ToastAnim, 1);	
			return;
		}
		
		// The id stays -1 when there is no account row or the read fails, and then no call is
		// made.
		Long accountId = -1L;

		Cursor sipProviderCursor = activity.getContentResolver().query(
				SipProfile.ACCOUNT_URI,
				new String[] { SipProfile.FIELD_ID },
				null, null, null);
		if (sipProviderCursor != null) {
			if (sipProviderCursor.getCount() > 0) {
				try {
					// Only the first account row is used.
					sipProviderCursor.moveToFirst();
					accountId = sipProviderCursor.getLong(sipProviderCursor
							.getColumnIndex(SipProfile.FIELD_ID));
				} catch (Exception e) {
				} finally {
					sipProviderCursor.close();
				}

			}

		}
		// With country code 86, numbers starting "00" or "+" (but not "0086" or "+86") get "7".
		// Other numbers get "8" when pref_choose_tc_key is "1" or FORCE_SHOW_NUMBER is set, and
		// "9" otherwise, unless they already start with that digit. For example, "+4420..."
		// becomes "7+4420...", and "13800..." becomes "813800..." under the first choice.
		if(AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")){
			if ((number.startsWith("00") || number.startsWith("+")) && !((number.startsWith("0086")||number.startsWith("+86")))) {
				number = "7" + number;
			}else {
				String pref_choose_tc_key = AppPreferences.getInstance().getStringWithDefault("pref_choose_tc_key");
				boolean bolShowNumber = AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER");
				if (pref_choose_tc_key.equals("1") || bolShowNumber) {
					String Callin_number = "8";
					if (TextUtils.isEmpty(Callin_number)) {
						
					} else {
						if (number.startsWith("8")) {

						} else {
							number = Callin_number + number;
						}
					}
				} else {
					String Callback_number = "9";
					if (TextUtils.isEmpty(Callback_number)) {

					} else {
						if (number.startsWith("9")) {

						} else {
							number = Callback_number + number;
						}
					}
				}
			}
		} else {
			// Outside 86, the other numbers always get "9", even if they already start with it.
			if ((number.startsWith("00") || number.startsWith("+")) && !((number.startsWith("0086")||number.startsWith("+86")))) {
				number = "7" + number;
			}else {
				number = "9" + number;
			}
		}
		
		if (accountId >= 0) {
			try {
				int accId = (int) (long) accountId;
				AppLogger.info("slizp", "ActivityDialer--before" +
						" makeCall--accountId:" + accId + ",toCall:"
						+ number);
				// A RemoteException from the service is swallowed.
				HomeActivity.getInstance().sipService.makeCall(number, accId);
			} catch (RemoteException e) {
			}

			return;
		}
	}

	/**
	 * Runs one automatic contact backup under the AUTO_BACKUP_ACTION lock. lastNamedId is handed
	 * to queryContacts; a rerun after an ignored duplicate passes one less than that duplicate's
	 * id.
	 */
	private void autoBackupContacts(final String lastNamedId){
		synchronized (StringMatcher.AUTO_BACKUP_ACTION) {
			// The check flag is cleared before anything else runs, so a second call finds it false
			// and does nothing. Within this method it is turned back on only from the
			// duplicate-name dialog buttons.
			boolean checkAutoBackup = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_CHECK_AUTOBACKUP"); 
			if (checkAutoBackup) {
				AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", false);
				boolean autoBackupContact = AppPreferences.getInstance().isAutoBackupContact();
				if (autoBackupContact) {
					String[] warning = {getString(R.string.warning_autoback_permis)};
					PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 104, warning, new Runnable() {
						@Override
						public void run() {
							Thread thr = new Thread(){
								@Override
								public void run() {
									HashMap<String, IFSinContact> ownContentMap = null;
									Object readObjectFile = FileStore.readObjectFile(FileStore.getFilesDirFile("if", "contact", "", true));
									// Anything other than a HashMap on disk is treated as no
									// snapshot.
									if (readObjectFile!=null&&(readObjectFile instanceof HashMap)) {
										ownContentMap = (HashMap<String, IFSinContact>) readObjectFile;
									}
									SparseArray<Object> contactsData = InitService.queryContacts(0, announcementNames, true, lastNamedId);
									// Slot 5 holding Integer 0, together with a non-empty name in
									// slot 6, halts the backup to ask about that name. Slot 7
									// carries the id used for the rerun.
									Object object = contactsData.get(5);
									if (object!=null&&(object instanceof Integer)&&(Integer)object == 0) {
										final String dupName =(String) contactsData.get(6);
										final String dupLastNamedId =(String) contactsData.get(7);
										if (!TextUtils.isEmpty(dupName)) {
											hostActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String string = getString(R.string.bakcontact_dup_contact_ignore);
													String string2 = getString(R.string.bakcontact_dup_contact_go_handle);
													String string3 = getString(R.string.bakcontact_dup_contact_when_autobak, dupName);

													ApiUtil.copyToClipboard(hostActivity, dupName);
													WarningDialog dialog = new WarningDialog(hostActivity, getString(R.string.hint), 
															string3, 
															string2, 
															string, true, true, true, 260, UiStyleUtils.getCurrentBaseColor(hostActivity),true,true);
													dialog.show();
													dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
														@Override
														public void onClickOkBtn() {
															// This re-arms the check so the backup runs again on
															// a later call.
															AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", true);
															Intent i = new Intent(Intent.ACTION_VIEW);
															i.setData(ContactsContract.Contacts.CONTENT_URI);
															startActivityForResult(i, 6);
														}
													});
													dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
														@Override
														public void onClickCancelBtn() {
															// The ignored name is kept in the list passed to
															// queryContacts on the rerun.
															announcementNames.add(dupName);
															AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", true);
															new Thread(){
																@Override
																public void run() {
																	String backupId="";
																	try {
																		// The rerun starts one below the returned id, e.g.
																		// "120" becomes "119". A non-numeric id leaves
																		// backupId empty.
																		int parseInt = Integer.valueOf(dupLastNamedId)-1;
																		backupId = String.valueOf(parseInt);
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																	autoBackupContacts(backupId);
																}
															}.start();
														}
													});
												}
											});
											return;
										}
									}
									@SuppressWarnings("unchecked")
									final HashMap<String, IFSinContact> contactsMap =(HashMap<String, IFSinContact>) contactsData.get(0);
									// Without a contacts map there is nothing to upload.
									if (contactsMap==null) {
										return;
									}
									boolean wholeBackAgain = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN"); 
									// With no readable snapshot, or with the whole-backup flag
									// set, every contact is sent. Otherwise only new or changed
									// ones are sent.
									if (ownContentMap ==null || wholeBackAgain) {//本地没有ownContentMap或者wholeBackAgain标记为true则备份全部
										if(contactsMap.size() > 0) {
											final ArrayList<IFSinContact> contactList = new ArrayList<IFSinContact>();
											Collection<IFSinContact> values = contactsMap.values();
											int currentPage = 0;
											for (IFSinContact contact : values) {
												contactList.add(contact);
											}
											int pageSize=100;
											int total=contactsMap.size();
											// Contacts go up in pages of 100. For example, 250
											// contacts give ceil(2.5) = 3 pages, covering indexes
											// 0–99, 100–199 and 200–249. The float division keeps
											// the remainder, so the last partial page is counted.
											int totalPageCount = (int) Math.ceil(total / ((pageSize * 1.0f)));
											while (currentPage < totalPageCount) {
												// Math.min caps the end index at the list size, so
												// the last page is shorter rather than out of range.
												List<IFSinContact> subList = contactList.subList(currentPage * pageSize, Math.min(contactsMap.size(), (currentPage + 1) * pageSize));
												final ArrayList<IFSinContact> list = new ArrayList<IFSinContact>(subList);
												String jsonStr = ApiClient.getErrorHelper().mergeContacts(list, null);
												// An empty response stops the whole upload at this
												// page. Pages already sent are not recorded locally.
												if (TextUtils.isEmpty(jsonStr)) {//返回的jsonStr为空 上传时出现错误
													return;
												}
												try {
													JSONObject jsonObject = new JSONObject(jsonStr);
													if (jsonObject.getString("resultCode").equals("0")) {//successfully
														// Pages before the last one only advance. The flag
														// is cleared and the snapshot written only after the
														// last page succeeds, so any failed page leaves both
														// untouched and the next run uploads everything
														// again.
														if(currentPage != totalPageCount -1) {
															currentPage = currentPage + 1;
															continue;
														} 
														
														AppPreferences.getInstance().setBooleanObject("KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN", false);
														FileStore.writeObjectToFile(contactsMap, FileStore.getFilesDirFile("if", "contact", "", true));
														currentPage = currentPage + 1;

													}else {//上传失败
														String reason = jsonObject.getString("reason");
														return;
													}
												} catch (Exception e) {
													e.printStackTrace();
													//未上传成功
													return;
												}
											}
										}
									}else {//本地已有备份记录
										//只上传新增或有变化的联系人
										ArrayList<IFSinContact> contactList =new ArrayList<IFSinContact>();
										ArrayList<IFSinContact> oldContactList =new ArrayList<IFSinContact>();
										Set<String> keySet = contactsMap.keySet();
										for (String contactKey : keySet) {
											IFSinContact contentDetail = contactsMap.get(contactKey);
											IFSinContact contentDetailFromLocal = ownContentMap.get(contactKey);
											if (contentDetailFromLocal==null) {//本地不存在，作为新联系人上传
												contactList.add(contentDetail);
											}else {
												// Contacts are compared by their toString output, so
												// equality depends on what IFSinContact prints.
												if (contentDetailFromLocal.toString().equals(contentDetail.toString())) {//本地已经存在，且内容相同，不操作
													continue;
												}else {
													// A changed contact sends its stored old version
													// alongside the new one, so oldContactList holds
													// exactly the updated entries.
													oldContactList.add(contentDetailFromLocal);
													contactList.add(contentDetail);
													ownContentMap.remove(contactKey);
												}
											}
										}
										//没有需要上传的联系人则不上传
										if(contactList.size() > 0) {
											String jsonStr = ApiClient.getErrorHelper().mergeContacts(contactList, oldContactList);
											try {
												if(!TextUtils.isEmpty(jsonStr)){
													JSONObject jsonObject = new JSONObject(jsonStr);
													if (jsonObject.getString("resultCode").equals("0")) {//上传成功
														// On success the snapshot becomes the full current
														// map, not ownContentMap, so the removals from
														// ownContentMap above are never written.
														FileStore.writeObjectToFile(contactsMap, FileStore.getFilesDirFile("if", "contact", "", true));
														// For example, 3 changed and 5 new contacts give
														// contactList 8 entries and oldContactList 3, so the
														// toast reports 3 updated and 5 new.
														final int upgradeCount = oldContactList.size();
														final int newUpgradeCount = contactList.size() - upgradeCount;
														//解析出后台共备份联系人的个数
														final int count = jsonObject.optInt("contactsCount");
														ThreadManager.getInstance().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																String backcontact_auto_backup_result = getString(R.string.bakcontact_auto_backup_result, String.valueOf(upgradeCount), String.valueOf(newUpgradeCount) ,String.valueOf(count));
																final WindowToast wt = new WindowToast(MyApplication.getAppContext(), backcontact_auto_backup_result);
																wt.show();
																new Timer().schedule(new TimerTask() {
																	@Override
																	public void run() {
																		wt.dismiss();
																	}
																}, 4000);
																
															}
														});
													
													} 
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							};
							thr.start();
						}
					}, null, new String[]{Manifest.permission.READ_CONTACTS});
				}
			}
		}
		
	}
	
}
