/*
 * Shows a contact backup screen over a cached screen capture and moves the phone's contacts to and
 * from a server. A backup reads local contacts through queryContacts, pauses on a clashing key to
 * ask the user, and otherwise uploads them in pages of 100. A restore indexes local contacts by
 * server key, downloads server pages one at a time and inserts only the new ones through
 * writeContactsToProvider. Worker threads report by posting messages to the static BackupHandler,
 * which updates the views and chains the next step. A paused run's state travels in a SparseArray
 * (keys 7 to 12) through a dialog and back into the permission-gated entry points. The counters
 * expectedCount, insertedCount and retryCount are shared with ContactCountPollThread, which checks
 * that inserted contacts show up in the provider.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.BitmapCache;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.widget.BackupProgress;
import com.obvetro.mythcall.widget.CustomToggleButton;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the background, the close area and the two action
 * buttons.
 */
public class BakContactActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Request codes for startActivityForResult and the permission flow. REQUEST_RESTORE_SETTINGS
	 * comes back from the backup clash dialog and restarts a backup. REQUEST_LOCAL_BACKUP,
	 * REQUEST_CLOUD_BACKUP and REQUEST_CLOUD_RESTORE each restart a restore in onActivityResult.
	 */
	public static final int			REQUEST_LOCAL_BACKUP		= 1;
	public static final int			REQUEST_CLOUD_BACKUP		= 2;
	public static final int			REQUEST_CLOUD_RESTORE		= 3;
	public static final int			REQUEST_RESTORE_SETTINGS	= 4;
	public static final int			REQUEST_READ_CONTACTS_PERMISSION = 5;
	public static final int			REQUEST_WRITE_CONTACTS_PERMISSION = 6;
	
	/**
	 * Key of the screen capture in BitmapCache. It is read in onCreate and removed in
	 * onDestroy.
	 */
	public final static String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";

    /**
     * Created in onCreate before any worker thread starts, because every thread posts through it.
     */
    public BackupHandler				handler;
    /**
     * Set by writeContactsToProvider after a successful batch. MSG_BACKUP_DONE reads it and clears
     * it to decide whether to broadcast and poll the count.
     */
    public boolean						contactsChanged				= false;
    
    public int							expectedCount			= -1;							// 监听联系人数量是否达到预期
    /**
     * Running total of contacts written during a restore. The poll waits for the provider count to
     * reach expectedCount plus this value. It is zeroed on a download error and when polling ends.
     */
    public int							insertedCount;
    /**
     * Number of delayed re-polls that ContactCountPollThread has already scheduled; reset to 0
     * when polling ends.
     */
    public int							retryCount;

    /**
     * Clashing keys the user chose to ignore during a backup; queryContacts skips the clash check
     * for them. The shown code only adds to these lists, so an ignored key stays ignored for the
     * life of the activity.
     */
    public  ArrayList<String>			excludedIdsForBackup = new ArrayList<String>();
    /**
     * Same role for restore runs, which pass this list to the mode 1 query.
     */
    public  ArrayList<String>			excludedIdsForRestore = new ArrayList<String>();
    /**
     * Local contacts keyed by server key, taken from the restore's page-1 query. Every downloaded
     * contact that gets inserted is added here too, so later pages skip entries already present.
     */
    public  HashMap<String, IFSinContact> serverContacts;
    
    public RelativeLayout RL_parent;
    public BackupProgress				startButton;
    public BackupProgress				restoreButton;
    /**
     * Built once by createPulseAnimation and shared by the start and restore panels. Each panel
     * drops it through clearAnimation when its run finishes or fails.
     */
    public ScaleAnimation				scaleAnimation;
    public CustomToggleButton			ctb_autoback;
    public TextView					tv_state;
    public TextView					tv_local;
    public TextView					tv_cloud;
    
    public View						startView;
    public View						restoreView;
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Detaches the background before the screen capture leaves BitmapCache, pairing with the
        // read in onCreate.
        ApiUtil.setViewBackground((View)RL_parent, (Drawable) null);
    	BitmapCache.getInstance().remove(SCREEN_SHOOT_KEY);
    	
        // Releases the tinted icon drawables set in onCreate; System.gc afterwards only requests a
        // collection.
        tv_cloud.setCompoundDrawables(null, null, null, null);
        tv_local.setCompoundDrawables(null, null, null, null);
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bakcontact);

        UiStyleUtils.setTransparentStatusBar(this, true);
        
        
        // The handler must exist before BackupStateThread and ContactCountThread start below,
        // since both post to it right away.
        handler = new BackupHandler(this);
        
    	// The capture may be missing or already recycled; in that case the layout keeps its own
    	// background.
    	Bitmap screen=(Bitmap)BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
		
        RL_parent = (RelativeLayout) this.findViewById(R.id.rl_parent);
        if(screen != null && !screen.isRecycled()){
        	ApiUtil.setViewBackground(RL_parent, new SafeBitmapDrawable(getResources(), screen));
        }
        // Tapping the background outside the panel closes the screen, the same as the close
        // button.
        RL_parent.setOnClickListener(this);
        
        RelativeLayout rl_close = (RelativeLayout) findViewById(R.id.rl_close);
		GradientDrawable gd_oval = new GradientDrawable();
		gd_oval.setShape(GradientDrawable.OVAL);
		int themeColor = UiStyleUtils.getThemeColor((Context) this);


        gd_oval.setColor(themeColor);
		// Alpha 179 of 255 makes the close circle partly see-through. The same alpha is used for
		// the pressed colors of the icon and buttons.
		gd_oval.setAlpha(179);
        ApiUtil.setViewBackground(rl_close, gd_oval);

		ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setImageDrawable(UiStyleUtils.createIconSelector(this, 0xffffffff, UiStyleUtils.withAlpha(themeColor, 179), R.drawable.playrecord_close));

        RelativeLayout rl_close_click = (RelativeLayout)findViewById(R.id.rl_close_click);
        rl_close_click.setOnClickListener(this);

		startView = findViewById(R.id.view_start);
        startButton = (BackupProgress) this.findViewById(R.id.bp_start);
        startButton.setOnClickListener(this);
        
		// Start panel: theme color at alpha 68 with 8 dp corners. The button inside uses the full
		// theme color, 6 dp corners and a pressed state at alpha 179.
		GradientDrawable gd_start = UiStyleUtils.createRoundRect(UiStyleUtils.withAlpha(themeColor, 68), new float[] { UiStyleUtils.dpToPx(this, 8) });
		ApiUtil.setViewBackground(startView, gd_start);

		StateListDrawable sd_start_bt = UiStyleUtils.createStateDrawable(themeColor, UiStyleUtils.withAlpha(themeColor, 179),
				new float[] { UiStyleUtils.dpToPx(this, 6) }, android.R.attr.state_pressed);
		ApiUtil.setViewBackground(startButton, sd_start_bt);


		restoreView = findViewById(R.id.view_restore);
        restoreButton = (BackupProgress) this.findViewById(R.id.bp_restore);
        restoreButton.setOnClickListener(this);

		// The restore side uses the color from getHarmonizedColor in place of the theme color,
		// with the same alphas and corner radii.
		GradientDrawable gd_restore = UiStyleUtils.createRoundRect(UiStyleUtils.withAlpha(UiStyleUtils.getHarmonizedColor(0, this, true), 68), new float[] { UiStyleUtils.dpToPx(this, 8) });
		ApiUtil.setViewBackground(restoreView, gd_restore);

		int revColor = UiStyleUtils.getHarmonizedColor(0, this, true);
		StateListDrawable sd_download_bt = UiStyleUtils.createStateDrawable(revColor, UiStyleUtils.withAlpha(revColor, 179),
				new float[] { UiStyleUtils.dpToPx(this, 6) }, android.R.attr.state_pressed);
		ApiUtil.setViewBackground(restoreButton, sd_download_bt);

        
        RelativeLayout rl_autoback = (RelativeLayout)this.findViewById(R.id.rl_autoback);
        ApiUtil.setViewBackground(rl_autoback, UiStyleUtils.createRoundRect(0xffe7e6e7, new float[] {UiStyleUtils.dpToPx(this, 5)}));
        TextView tv_autoback=(TextView)findViewById(R.id.tv_autoback);
        tv_autoback.setTextColor(themeColor);
        
        ctb_autoback = (CustomToggleButton) this.findViewById(R.id.ctb_autoback);
        // The listener writes the auto-backup preference itself. The initial state below is
        // applied without animation (false).
        ctb_autoback.setOnClickListener(new AutoBackupToggleListener(this));
        
        ctb_autoback.setBgOnColor( UiStyleUtils.withAlpha(themeColor, 125));

		boolean isAuto = AppPreferences.getInstance().isAutoBackup();
		ctb_autoback.setToggleState(isAuto, false);

        tv_state = (TextView) findViewById(R.id.tv_state);
	GradientDrawable gd_state = UiStyleUtils.createRoundRect(0xffe7e6e7, new float[] {UiStyleUtils.dpToPx(this, 5)});
        ApiUtil.setViewBackground(tv_state, gd_state);
        tv_state.setTextColor(themeColor);

        tv_local = (TextView) findViewById(R.id.tv_local);
		Bitmap localbm = UiStyleUtils.createTintedResourceBitmap(this, R.drawable.bakcontact_local, themeColor, 1);
        BitmapDrawable bd_local = new BitmapDrawable(getResources(), localbm);
		int drawableSize = UiStyleUtils.dpToPx(this, 45);
		bd_local.setBounds(0, 0, drawableSize, drawableSize);
        tv_local.setCompoundDrawables(null, bd_local, null, null);
        tv_local.setTextColor(themeColor);
        // Both count fields start as "--", which Integer.parseInt rejects. Until MSG_CONTACT_COUNT
        // arrives, a restore records expectedCount as -1 and ContactsWrittenRunnable leaves the
        // text alone.
        tv_local.setText("--");
        tv_local.setTypeface(Typeface.createFromAsset(getAssets(), "minute_coin.ttf"));


        tv_cloud = (TextView) findViewById(R.id.tv_cloud);
        Bitmap cloudbm = UiStyleUtils.createTintedResourceBitmap(this, R.drawable.bakcontact_cloud, themeColor, 1);
        BitmapDrawable bd_cloud = new BitmapDrawable(getResources(), cloudbm);
        bd_cloud.setBounds(0, 0, drawableSize, drawableSize);
        tv_cloud.setCompoundDrawables(null, bd_cloud, null, null);
        tv_cloud.setTextColor(themeColor);
        tv_cloud.setTypeface(Typeface.createFromAsset(getAssets(), "minute_coin.ttf"));
        tv_cloud.setText("--");
        
        // The cloud state and the local count load in parallel, and each thread reports once
        // through the handler.
        new BackupStateThread().start();
        new ContactCountThread().start();

        
		
		float fontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		boolean isSmallSreen = UiStyleUtils.isSmallScreen(this);
		// Text sizes are divided by the stored font scale and truncated. For example, a scale of
		// 1.25 gives (int)(20 / 1.25) = 16 for the buttons and 12 for the state lines. The count
		// fields stay at 24 regardless.
		startButton.setTextSize((int) (20 / fontScale));
	    restoreButton.setTextSize((int) (20 / fontScale));
        tv_local.setTextSize(24);
        tv_cloud.setTextSize(24);
        tv_state.setTextSize((int) (16 / fontScale));
        tv_autoback.setTextSize((int) (16 / fontScale));
        // Small screens get a smaller toggle.
        if (isSmallSreen) {
			ctb_autoback.setToggleSize(44, 25);
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch first broadcasts CONTACT_INFO_CHANGED to ContactInfoChangeReceiver, then
		// restarts a run with no saved state, whatever resultCode says. This code returns from the
		// contacts app opened by the restore clash dialog and starts a fresh restore.
		if (requestCode == REQUEST_LOCAL_BACKUP) {
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(new ComponentName(this.getPackageName(), ContactInfoChangeReceiver.class.getName()));
			this.sendBroadcast(intent);
			handler.sendEmptyMessage(BackupHandler.MSG_RESTORE_RESULT);

		}else if(requestCode == REQUEST_CLOUD_BACKUP){

			// Returns from the app settings opened by EmptyServerContactsRunnable: recount, then
			// restart the restore.
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(new ComponentName(this.getPackageName(), ContactInfoChangeReceiver.class.getName()));
			this.sendBroadcast(intent);
			handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
			handler.sendEmptyMessage(BackupHandler.MSG_RESTORE_RESULT);

		}else if(requestCode == REQUEST_CLOUD_RESTORE){
			
			// Returns from the app settings opened after a failed write: recount, then restart the
			// restore.
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
	        intent.setComponent(new ComponentName(this.getPackageName(),
	                ContactInfoChangeReceiver.class.getName()));
	        this.sendBroadcast(intent);
			
			handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
			handler.sendEmptyMessage(BackupHandler.MSG_RESTORE_RESULT);

		}else if(requestCode == REQUEST_RESTORE_SETTINGS){
			
			// Returns from the contacts app opened by the backup clash dialog: recount, then start
			// a fresh backup through MSG_RESTORE_RESULT_ALT.
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(new ComponentName(this.getPackageName(),
					ContactInfoChangeReceiver.class.getName()));
			this.sendBroadcast(intent);
			
			handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
			handler.sendEmptyMessage(BackupHandler.MSG_RESTORE_RESULT_ALT);

		}else if (requestCode == REQUEST_READ_CONTACTS_PERMISSION || requestCode == REQUEST_WRITE_CONTACTS_PERMISSION){
			
			// Both permission request codes are handed back to PermissionCallbacks, which runs the
			// callback registered with the request.
			PermissionCallbacks.onActivityResult(this, requestCode, resultCode, data);
			
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.bp_restore:
			// An empty lastId with null maps means a fresh run: queryContacts allocates new
			// collections and counts the contacts itself.
			restoreContacts("", null, null, null,0,0);
			break;
		case R.id.bp_start:
			backupContacts("", null, null, null,0,0);
			break;
		case R.id.rl_close_click:
		case R.id.rl_parent:
			// RESULT_OK is returned whichever of the two close targets was tapped.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the two contact permission codes are forwarded; other codes stop at the superclass.
		if (requestCode == REQUEST_READ_CONTACTS_PERMISSION || requestCode == REQUEST_WRITE_CONTACTS_PERMISSION){
			PermissionCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			
		} 
	}

	// 申请通讯录读取权限
	private void backupContacts(String lastId,HashMap<String, IFSinContact> keyedContacts,HashMap<String, IFSinContact> indexedContacts,ArrayList<IFSinContact> contactList,int cnt,int curCont){

        String[] promits = new String[1];
		promits[0] = getString(R.string.warning_contact_permis);
        String [] permission_req = {Manifest.permission.READ_CONTACTS};
        // hadPermission is sampled before the request, so the callback can tell a fresh grant,
        // which triggers a recount, from a permission already held.
        boolean hadPermission = PermissionUtils.hasPermissions(this, permission_req);
        PermissionCallbacks.requestPermissionsWithRationale(this, REQUEST_READ_CONTACTS_PERMISSION, promits,
                new BackupPermissionCallback(this, hadPermission, lastId, keyedContacts, indexedContacts, contactList, cnt, curCont),
                null, permission_req);
	}

	// 申请通讯录读写权限
	private void restoreContacts(String lastId, HashMap<String,IFSinContact> keyedContacts,HashMap<String, IFSinContact> indexedContacts,ArrayList<IFSinContact> contactList,int cnt,int curCont){
        String[] promits = new String[2];
        promits[0] = getString(R.string.warning_contact_permis);
        promits[1] = getString(R.string.warning_contact_permis);
        String [] permission_req = {Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS};
        // Both READ and WRITE are requested, but only READ_CONTACTS decides hadPermission. The two
        // rationale strings are the same resource.
        boolean hadPermission = PermissionUtils.hasPermissions(this, new String[] {Manifest.permission.READ_CONTACTS});
        PermissionCallbacks.requestPermissionsWithRationale(this, REQUEST_WRITE_CONTACTS_PERMISSION, promits,
                new RestorePermissionCallback(this, hadPermission, lastId, keyedContacts, indexedContacts, contactList, cnt, curCont),
                null, permission_req);
	}

	/**
	 * Backup worker. It reads local contacts in mode 3, where contacts with more than 10 numbers
	 * are left out, and pauses on a clash. Otherwise it uploads in pages and reports through the
	 * handler. Its fields carry the resume state of an earlier paused run.
	 */
	public class ContactUploadThread extends Thread
    {
        public String lastContactId;
		public HashMap<String, IFSinContact> keyedContacts;
		public HashMap<String, IFSinContact> indexedContacts;
		public ArrayList<IFSinContact> contactList;

		public int totalCount;
		public int processedCount;

		public ContactUploadThread(String lastId, HashMap<String, IFSinContact> keyedContacts, HashMap<String, IFSinContact> indexedContacts,ArrayList<IFSinContact> contactList,int cnt , int curCont)
        {
			// The constructor runs on the caller's thread, so both buttons are disabled before the
			// thread starts. MSG_UPLOAD_FINISHED and MSG_UPLOAD_ERROR enable them again.
			restoreButton.setEnabled(false);
			startButton.setEnabled(false);

            lastContactId = lastId;
			this.keyedContacts = keyedContacts;
			this.indexedContacts = indexedContacts;
			this.contactList = contactList;
			totalCount = cnt;
			processedCount = curCont;
        }

        @Override
        public void run()
        {
  
            ArrayList<IFSinContact> contactInfosToUpload = new ArrayList<IFSinContact>();
            HashMap<String, IFSinContact> contactsToUpload = new HashMap<String, IFSinContact>();
			// The query itself drives progress from 0 to 0.5. The upload loop below covers 0.5 to
			// 1.0.
			SparseArray<Object> data = queryContacts(BackupHandler.MSG_UPLOAD_PROGRESS, 3, excludedIdsForBackup, true, lastContactId, keyedContacts, indexedContacts, contactList,totalCount,processedCount);
			
			// Key 5 equal to 0 marks a paused query. With a non-empty clash key in key 6, the
			// dialog takes over and this thread ends; the saved state rides along in data.
			Object DuplicateObj = data.get(5);

			if (DuplicateObj != null && DuplicateObj instanceof Integer && ((Integer) DuplicateObj).intValue() == 0)
			{
				String content = (String) data.get(6);
				if (!TextUtils.isEmpty(content)){
					runOnUiThread(new UploadDuplicateRunnable(this, content, data));
					return;
				}
			}

			// Key 0 holds the contacts by contact ID and is written to the local backup file after
			// the last page. Key 4 holds the same contacts in query order and is used for paging.
			Object indexedObj = data.get(0);
			if (indexedObj != null)
			{
				contactsToUpload = (HashMap<String, IFSinContact>) indexedObj;
			}
			Object listObj = data.get(4);
			if (listObj != null)
			{
				contactInfosToUpload = (ArrayList<IFSinContact>) listObj;
			}
			// With nothing to upload, the button is first set to full progress; the else branch
			// below then reports that no contacts were found.
			if (contactInfosToUpload.size() == 0)
			{
				Message message = handler.obtainMessage();
				message.obj = 1.0f;
				message.what = BackupHandler.MSG_UPLOAD_PROGRESS;
				handler.sendMessage(message);
			}
			if (contactInfosToUpload.size() > 0)
			{
				ArrayList<IFSinContact> contacts = new ArrayList<IFSinContact>();
				// For 250 contacts there are ceil(250 / 100) = 3 pages, covering indices 0-99,
				// 100-199 and 200-249. After each page, progress reports (i + 1) * 0.5 / 3 + 0.5,
				// which gives 0.667, 0.833 and 1.0.
				int pageSize = 100;
				// 总页数
				int totalPageCount = (int) Math.ceil(contactInfosToUpload.size() * 1.0f / pageSize);
				for (int i = 0; i < totalPageCount; i++)
				{

                    // Each request gets its own list built from the slice. The last page ends at
                    // the list size, so a short final page is fine.
                    contacts = new ArrayList<>(contactInfosToUpload.subList(i * 100, Math.min(contactInfosToUpload.size(), (i + 1) * 100)));
					// An empty response ends the thread with a connection error, and the remaining
					// pages are not sent.
					String resp = ApiClient.getErrorHelper().mergeContacts(contacts, null);

					if (TextUtils.isEmpty(resp))
					{
						Message message = handler.obtainMessage();
						message.obj = getString(R.string.server_connection_error);
						message.what = BackupHandler.MSG_UPLOAD_ERROR;
						handler.sendMessage(message);
						return;
					}
					try
					{
						JSONObject o = new JSONObject(resp);
						String resultCode = o.getString("resultCode");
						if (resultCode.equals("0"))
						{
							Message message = handler.obtainMessage();
							message.what = BackupHandler.MSG_UPLOAD_PROGRESS;
							message.obj = (i + 1) * 0.5f / totalPageCount + 0.5f;
							handler.sendMessage(message);

							// Only the last page's contactsCount is shown as the cloud total. Only
							// at that point is the local backup file rewritten with the uploaded
							// contacts.
							if (i == totalPageCount - 1)
							{
								int updateCount = o.optInt("contactsCount");
								Message messageFinish = handler.obtainMessage();
								messageFinish.what = BackupHandler.MSG_UPLOAD_FINISHED;
								messageFinish.obj = updateCount;
								handler.sendMessage(messageFinish);
                                //上传成功，更新联系人备份列表
                                FileStore.writeObjectToFile(contactsToUpload, FileStore.getFilesDirFile("if", "contact", "", true));

							}
						}
						else
						{
							// A non-zero resultCode stops the loop and shows the server's reason.
							String reason = o.getString("reason");
							Message message = handler.obtainMessage();
							message.obj = reason;
							message.what = BackupHandler.MSG_UPLOAD_ERROR;
							handler.sendMessage(message);
							return;
						}
					}
					catch (JSONException e)
					{
						// A malformed response ends the upload with the parser's message.
						e.printStackTrace();
						Message message = handler.obtainMessage();
						message.obj = getString(R.string.resolve_fail, e.getMessage());
						message.what = BackupHandler.MSG_UPLOAD_ERROR;
						handler.sendMessage(message);
						return;
					}
				}
			}
			else
			{
				Message message = handler.obtainMessage();
				message.what = BackupHandler.MSG_UPLOAD_ERROR;
				message.obj = getString(R.string.bakcontact_no_contact_found);
				handler.sendMessage(message);
			}
		}
	}

    /**
     * Restore worker for one server page. Page 1 first indexes local contacts by server key into
     * serverContacts and records expectedCount. Every page then inserts the remote contacts not
     * already present, and posts either the next page or MSG_BACKUP_DONE.
     */
    public class ContactPageThread extends Thread
    {
        public int pageIndex;
		/**
		 * True only for the first attempt at page 1. It lets an empty local index stop for the
		 * read-permission dialog. The dialog's cancel path and all later pages pass false.
		 */
		public boolean finishIfEmpty;
        public String lastContactId;
		public HashMap<String, IFSinContact> keyedContacts;
		public HashMap<String, IFSinContact> indexedContacts;
		public ArrayList<IFSinContact> contactList;
		public int totalCount;
		public int processedCount;

		public ContactPageThread(int pageIndex, boolean finishIfEmpty, String lastId, HashMap<String, IFSinContact> keyedContacts, HashMap<String, IFSinContact> indexedContacts,ArrayList<IFSinContact> contactList,int cnt, int curCont)
        {
            this.pageIndex = pageIndex;
			this.finishIfEmpty = finishIfEmpty;
			restoreButton.setEnabled(false);
			startButton.setEnabled(false);
            lastContactId = lastId;
			this.keyedContacts = keyedContacts;
			this.indexedContacts = indexedContacts;
			this.contactList = contactList;
			totalCount = cnt;
			processedCount = curCont;
        }

        @Override
        public void run()
        {
            // Only page 1 runs the local query. Pages chained by MSG_START_NEXT_PAGE reuse
            // serverContacts as already built.
            if (pageIndex == 1)
            {
                Message message = handler.obtainMessage();
                message.what = BackupHandler.MSG_PROGRESS_UPDATE;
                message.obj = 0.0f;
                handler.sendMessage(message);
				// Mode 1 accepts contacts with any number of phones, and excluded keys come from
				// the restore list.
				SparseArray<Object> data = queryContacts(BackupHandler.MSG_PROGRESS_UPDATE, 1, excludedIdsForRestore, false, lastContactId, keyedContacts, indexedContacts, contactList, totalCount, processedCount);
				Object DuplicateObj = data.get(5);

				if (DuplicateObj != null && DuplicateObj instanceof Integer && ((Integer) DuplicateObj).intValue() == 0)
				{
					String content = (String) data.get(6);
					if (!TextUtils.isEmpty(content)){
						runOnUiThread(new RestoreDuplicateRunnable(this, content, data));
						return;
					}
				}
				// Replaces the index from any earlier restore, emptying the old map first.
				Object keyedObj = data.get(1);
				if (keyedObj != null) {
					if (serverContacts != null) {
						serverContacts.clear();
					}
					serverContacts = (HashMap<String, IFSinContact>) keyedObj;
				}
				message = handler.obtainMessage();
				message.what = BackupHandler.MSG_PROGRESS_UPDATE;
				message.obj = 0.5f;
				handler.sendMessage(message);

				// The local count shown on screen becomes the baseline for ContactCountPollThread.
				// "--" or any other non-number leaves it at -1, which reduces polling to a single
				// read.
				String localCount = tv_local.getText().toString();
				expectedCount = -1;
				try {
					expectedCount = Integer.parseInt(localCount);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// An empty index on the first attempt is taken as missing read access. The dialog
				// either opens settings or retries with finishIfEmpty false.
				if ((serverContacts == null || (serverContacts != null && serverContacts.size() <= 0))
						&& finishIfEmpty) {
					runOnUiThread(new EmptyServerContactsRunnable(this));
					return;
				}

            }


            // Server pages are 1-based, and pageIndex goes into the request as is.
            String resp = ApiClient.getErrorHelper().queryUserContacts(pageIndex);
            if (TextUtils.isEmpty(resp))
            {
                Message message = handler.obtainMessage();
                message.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                message.obj = getString(R.string.server_connection_error);
                handler.sendMessage(message);
            }
            else
            {
                try
                {
                    JSONObject o = new JSONObject(resp);
                    String resultCode = o.getString("resultCode");
                    if (resultCode.equals("0"))
                    {
                        // These paging fields drive the progress value and the stop condition;
                        // optInt yields 0 for any field that is missing.
                        int totalPageCount = o.optInt("totalPageCount");
                        int pageSize = o.optInt("pageSize");
                        int currentContactsCount = o.optInt("currentContactsCount");
                        int totalContactsCount = o.optInt("totalContactsCount");
                        int currentPage = o.optInt("currentPage");
                        JSONArray list = o.optJSONArray("contactsInfo");
                        if (list != null && list.length() > 0)
                        {
                        	ArrayList<IFSinContact> contactsToInsert = new ArrayList<IFSinContact>();
							String lastErrorMsg = "";
                            for (int i = 0; i < list.length(); i++)
                            {
                                JSONObject remoteInfo = list.optJSONObject(i);
								IFSinContact contactInfo = new IFSinContact();
								// resolve returns an empty string on success. Otherwise it returns
								// an error text, which is kept as lastErrorMsg.
								String result = contactInfo.resolve(remoteInfo);
  
								if (TextUtils.isEmpty(result))
                                {
                                	// 跳过本地已存在的联系人
									boolean needDelete = false;
									// A remote contact is skipped when any of its server keys maps
									// to a local entry that contains it. It is also skipped when
									// the key maps to an entry whose same-key list holds a contact
									// containing it.
									if (serverContacts != null) {
										List<String> allServerKeys = contactInfo.getServerKeys();
										for (int ix = 0; ix < allServerKeys.size(); ix++) {
											String ik = allServerKeys.get(ix);
											IFSinContact sc = serverContacts.get(ik);
											if (sc != null) {
												if (sc.contain(contactInfo)) {
													needDelete = true;
												}else{
													if(sc.getSameServerKeys().size() > 0){
														ArrayList<IFSinContact> mSameContactInfos = sc.getSameServerKeys();
                                                        for(int f=0;f<mSameContactInfos.size();f++){
															if(mSameContactInfos.get(f).contain(contactInfo)){
																needDelete = true;
																break;
															}
														}
														// The key loop ends early only for a match in the
														// same-key list. A direct match keeps scanning, with
														// no further effect.
														if(needDelete) break;
													}
												}
											}
										}
									}
									// A new contact is registered under every one of its server
									// keys before it is inserted, so a later copy on this or a
									// later page is skipped. A key already taken adds the contact
									// to that entry's same-key list instead.
									if (!needDelete) {
										List<String> serverKeys = contactInfo.getServerKeys();
										for (int j = 0; j < serverKeys.size(); j++) {
											String key = serverKeys.get(j);
											IFSinContact sc = serverContacts.get(key);
											if (sc != null) {
												sc.addIntoSameServerKeys(contactInfo);
											} else {
												serverContacts.put(key, contactInfo);
											}
										}
										contactsToInsert.add(contactInfo);
									}
                                }
                                else
                                {
									lastErrorMsg = result;
                                }

                            }
                            // Each page is inserted as one batch. A failed batch (-1) stops the
                            // restore with the write-permission message, which the handler turns
                            // into a settings dialog.
                            if (contactsToInsert.size() > 0){
                                if (writeContactsToProvider(contactsToInsert) < 0)
                                {
                                    Message message1 = handler.obtainMessage();
                                    message1.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                                    message1.obj = getString(R.string.bakcontact_no_write_prioity);
                                    handler.sendMessage(message1);
                                    return;
                                }
                                Message message1 = handler.obtainMessage();
                                message1.what = BackupHandler.MSG_PROGRESS_UPDATE;
                                // Download covers 0.5 to 1.0 by contacts seen. For example, page 2
                                // with pageSize 100, 50 contacts and 250 in total gives (100 + 50)
                                // / 250 * 0.5 + 0.5 = 0.8.
                                message1.obj = ((currentPage - 1) * pageSize + currentContactsCount) * 1.0f / totalContactsCount * 0.5f + 0.5f;
                                handler.sendMessage(message1);
                            }else{
                            	// When nothing on the page is new, any resolve error other than
                            	// the no-contact-info one stops the restore. Otherwise progress
                            	// advances by the same formula, with 100 as the page size.
                            	if (!TextUtils.isEmpty(lastErrorMsg) && !lastErrorMsg.equals(getString(R.string.bakcontact_no_contact_info)))  {
                            		Message message1 = handler.obtainMessage();
                            		message1.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                            		message1.obj = lastErrorMsg;
                            		handler.sendMessage(message1);
                            		return;
                            	}else{
                            		Message message1 = handler.obtainMessage();
                            		message1.what = BackupHandler.MSG_PROGRESS_UPDATE;
                            		message1.obj = ((currentPage - 1) * 100 + currentContactsCount) * 1.0f / totalContactsCount * 0.5f + 0.5f;
                            		handler.sendMessage(message1);
                            	}
                            }
                    

                            // Chaining through the handler starts the next page on a new thread;
                            // the last page finishes the run.
                            if (pageIndex < totalPageCount)
                            {
                                Message message1 = handler.obtainMessage();
                                message1.what = BackupHandler.MSG_START_NEXT_PAGE;
                                message1.obj = pageIndex + 1;
                                handler.sendMessage(message1);
                            }
                            else
                            {
                                Message message1 = handler.obtainMessage();
                                message1.what = BackupHandler.MSG_BACKUP_DONE;
                                handler.sendMessage(message1);
                            }
                        }
                        else
                        {
                            // An empty or missing contactsInfo array ends the restore with "no
                            // data".
                            Message message1 = handler.obtainMessage();
                            message1.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                            message1.obj = "no data";
                            handler.sendMessage(message1);
                        }
                    }
                    else
                    {
                        Message message = handler.obtainMessage();
                        String reason = o.getString("reason");
                        message.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                        message.obj = reason;
                        handler.sendMessage(message);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Message message = handler.obtainMessage();
                    message.what = BackupHandler.MSG_DOWNLOAD_ERROR;
                    message.obj = getString(R.string.resolve_fail, e.getMessage());
                    handler.sendMessage(message);
                }
            }
        }
    }


	/**
	 * mode 0: 收集未重复的联系人（键 0）；mode 1: 返回按服务端键索引的联系人（键 1）；
	 * mode 3: 收集待上传联系人（键 0 与 4）。
	 * 发现重名联系人时提前返回：键 5 为 0，键 6 为重名键，键 7~12 为继续查询所需的状态。
	 */
	private SparseArray<Object> queryContacts(int messageWhat, int mode, ArrayList<String> excludedIds, boolean onlyPickMobileNumbers, String lastId,
                                      HashMap<String, IFSinContact> keyedContactsInfo,
                                      HashMap<String, IFSinContact> indexedContactsInfo,
									  ArrayList<IFSinContact> contactsInfo,
									  int cnt,
									  int curCont)
                                      
	{
        // Initial progress is 0 for a fresh run. For a resumed run it is the share already
        // processed: 40 of 200 contacts gives 40 * 0.5 / 200 = 0.1.
        Message message = handler.obtainMessage();
        if (TextUtils.isEmpty(lastId))
        {
            message.obj = 0.0f;
        }
        else
        {
            message.obj = curCont * 0.5f / cnt;
        }
        message.what = messageWhat;
        handler.sendMessage(message);
        
        SparseArray<Object> data = new SparseArray<Object>();
        HashMap<String, IFSinContact> keyedContacts;
        HashMap<String, IFSinContact> indexedContacts;
        ArrayList<IFSinContact> contactsList;
		// A fresh run allocates only the collections its mode returns. keyedContacts is always
		// needed because every mode checks clashes against it. A resumed run keeps the collections
		// saved at the pause.
		if (TextUtils.isEmpty(lastId))
		{
			keyedContacts = new HashMap<String, IFSinContact>();
			if (mode == 0) {
				indexedContacts = new HashMap<String, IFSinContact>();
				contactsList = null;
			}else if (mode == 3) {
				indexedContacts = new HashMap<String, IFSinContact>();
				contactsList = new ArrayList<IFSinContact>();
			}else{
				indexedContacts = null;
				contactsList = null;
			}
		}else{
			keyedContacts = keyedContactsInfo;
			indexedContacts = indexedContactsInfo;
			contactsList = contactsInfo;
		}



        String selection = null;
        String[] selectionArgs = null;

        // A resumed query selects only contacts with _ID above lastId. The ascending order makes
        // the pause point a clean boundary.
        if (!TextUtils.isEmpty(lastId))
        {
            selection = Contacts._ID + " > ? ";
            selectionArgs = new String[] { lastId };
        }
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null, selection, selectionArgs, Contacts._ID + " asc");
        if (cursor != null && cursor.moveToFirst())
        {
            // cnt and curCont are reset only for a fresh run, so a resumed run continues the
            // progress from the first pass. An empty cursor skips the loop and returns empty
            // collections.
            if (TextUtils.isEmpty(lastId))
            {
                cnt = cursor.getCount();
                curCont = 0;
            }
            do
            {
                ArrayList<HashMap<String, String>> mobileNumbers = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> emails = new ArrayList<HashMap<String, String>>();

				String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

				IFSinContact contactInfo = new IFSinContact(id,contactName);
				String duplicateId = "";
				String organization = "",department = "",title = "";

                String familyName = "";
                String middleName = "";
                String givenName = "";

		        String[] phoneArgs = new String[] {id};
		        // All data rows of the contact come from one query and are sorted by MIME type.
		        // For organization and structured name, only the last row seen is kept.
		        Cursor c = getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? ", phoneArgs, null);
		        if (c != null && c.moveToFirst()) {
		        	do {
		        		int index = c.getColumnIndex(Data.MIMETYPE);
	 		        	if (c.getString(index).equals(Phone.CONTENT_ITEM_TYPE)) {
	 		        		String number = c.getString(c.getColumnIndex(Phone.NUMBER));
	 		        		int type = c.getInt(c.getColumnIndex(Phone.TYPE));
	 		        		String customLabel = c.getString(c.getColumnIndex(Phone.LABEL));
	 		        		// A non-zero system type replaces the label with the type number as
	 		        		// text, so TYPE 2 is stored as "2". Only custom types (0) keep their
	 		        		// label, and writeContactsToProvider reverses this.
	 		        		if (type != 0) {
	 		        			customLabel = String.valueOf(type);
	 		        		}
                            HashMap<String, String> numberEntry = new HashMap<String, String>();
							numberEntry.put("mt", customLabel);
                            numberEntry.put("mo", number);
                            mobileNumbers.add(numberEntry);
		        		}else if(c.getString(index).equals(Email.CONTENT_ITEM_TYPE)) {
							String mt = c.getString(c.getColumnIndex(Email.ADDRESS));
							int emailType = c.getInt(c.getColumnIndex(Email.TYPE));
							String customEmailLabel = c.getString(c.getColumnIndex(Email.LABEL));
							if (emailType != 0) {
								customEmailLabel = String.valueOf(emailType);
							}
							// Email rows without an address are dropped, while phone rows are kept
							// even with an empty number.
							if (!TextUtils.isEmpty(mt)){
								HashMap<String, String> entry = new HashMap<String, String>();
								entry.put("et", customEmailLabel);
								entry.put("eo", mt);
								emails.add(entry);
							}
		        		}else if(c.getString(index).equals(Organization.CONTENT_ITEM_TYPE)){
		        			organization = c.getString(c.getColumnIndex(Organization.COMPANY));
		        			department =  c.getString(c.getColumnIndex(Organization.DEPARTMENT));
		        			title =  c.getString(c.getColumnIndex(Organization.TITLE));
		        		}else if(c.getString(index).equals(StructuredName.CONTENT_ITEM_TYPE)) {
                            familyName  = c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME));
                            middleName  = c.getString(c.getColumnIndex(StructuredName.MIDDLE_NAME));
                            givenName  = c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME));
		        		}
					} while (c.moveToNext());
				}
                if (c != null)
                {
                    c.close();
                }

				// && binds tighter than ||. Backups (onlyPickMobileNumbers true) take contacts
				// with at most 10 numbers, while restores take all. Skipped contacts do not count
				// toward curCont, so progress can end below 0.5.
				if (mobileNumbers.size() <= 10 && onlyPickMobileNumbers || !onlyPickMobileNumbers)
				{
					curCont++;
					// A false result from updateInfo leaves the contact out of every collection.
					boolean result = contactInfo.updateInfo(mobileNumbers, emails, organization, department, title, familyName, middleName, givenName);
					if (result) {

						List<String> list = contactInfo.getServerKeys();
						boolean reduplicate = false;
						for (int j = 0; j < list.size(); j++) {
							String key = list.get(j);
							IFSinContact sc = keyedContacts.get(key);
							// A key clashes only when all of these hold: an earlier contact
							// already holds it, it is not in excludedIds, and it is not the case
							// where both names equal the key and both contacts have numbers.
							// Excluded keys and that exempt case go to the same-key list further
							// down.
							boolean notExcluded = sc != null && excludedIds != null && !excludedIds.contains(key);
							if (sc != null && notExcluded && (sc == null || !contactInfo.getName().equals(key)
									|| !sc.getName().equals(key) || contactInfo.noNumber() || sc.noNumber())) {
                                // An identical compare() value on the holder, or on any of its
                                // same-key entries, marks a plain duplicate rather than a clash.
                                // reduplicate then stays true for the remaining keys.
                                if (!sc.compare().equals(contactInfo.compare())) {
                                    ArrayList<IFSinContact> conflictContactInfos = sc.getSameServerKeys();
                                    for(int f=0;f<conflictContactInfos.size();f++){
                                    	if((conflictContactInfos.get(f).compare()).equals(contactInfo.compare())){
                                    		reduplicate = true;
                                    		break;
                                    	}
                                    }
                                } else {
                                	reduplicate = true;
                                }
                                // A real clash pauses the query. The returned data carries the
                                // clash key, the collections built so far and both counters.
                                if(!reduplicate){
                                	SparseArray<Object> duplicateData = new SparseArray<Object>();
                                	duplicateData.put(5, 0);
                                	duplicateData.put(6, key);
                                	try {
										// The resume point is one below this contact's ID, so the
										// resumed query reads this contact again and checks it
										// afresh. For example, ID "57" gives "56". A non-numeric
										// ID leaves it empty, which turns the resume into a fresh
										// run.
										duplicateId = String.valueOf(Integer.valueOf(id).intValue() - 1);
									} catch (Exception e) {
										e.printStackTrace();
									}
                                	duplicateData.put(7, duplicateId);
                                	duplicateData.put(8, keyedContacts);
                                	duplicateData.put(9, indexedContacts);
									duplicateData.put(10, contactsList);
                                	duplicateData.put(11, cnt);
                                	duplicateData.put(12, curCont);
                                	// The outer cursor is closed here because this return skips
                                	// the close at the end.
                                	cursor.close();
                                	return duplicateData;
                                }
                            } else if (sc != null) {
                            	sc.addIntoSameServerKeys(contactInfo);
                            } else {
				    			keyedContacts.put(key, contactInfo);
				    		}
                        }
                        // Mode 0 indexes only contacts that are not duplicates. Mode 3 keeps
                        // duplicates as well, so the upload and the backup file include them.
                        if (mode == 0)
                        {
                            if(!reduplicate){
                                indexedContacts.put(contactInfo.getContactId(), contactInfo);
                            }
                        }else if(mode == 3){
							indexedContacts.put(contactInfo.getContactId(), contactInfo);
							contactsList.add(contactInfo);
						}
                    }
                }

                // Progress is posted after every contact, used or skipped, on the same 0 to 0.5
                // scale.
                message = handler.obtainMessage();
                message.obj = curCont * 0.5f / cnt;
                message.what = messageWhat;
                handler.sendMessage(message);
            } while (cursor.moveToNext());
        }
        
        // Only the collections the mode needs are returned. Callers read key 0, 1 or 4 and treat a
        // missing key as empty.
        if (mode == 0)
        {
            data.put(0, indexedContacts);
        }else if (mode == 1)
        {
            data.put(1, keyedContacts);
        }else if (mode == 3){
        	data.put(0, indexedContacts);
			data.put(4, contactsList);
        }
        
        
        if (cursor != null)
        {
            cursor.close();
        }

        return data;
	}

	/**
     * 将一组联系人批量写入系统提供器中
     */
    private int writeContactsToProvider(ArrayList<IFSinContact> contacts)
    {
        // All contacts go into one operation list that is applied with a single applyBatch. An
        // exception from that call makes the method return -1.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (IFSinContact contactInfo : contacts)
        {
            // index is the position of this contact's raw-contact insert, so every data row below
            // back-references the new raw contact ID.
            int index = operations.size();

			// The raw contact has no account and has aggregation disabled, so the provider does
			// not join it with existing contacts.
			operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(RawContacts.AGGREGATION_MODE_DISABLED))
	   			.withYieldAllowed(true)
				.build());


            // 名字
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, index)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.FAMILY_NAME, contactInfo.getFn())
                .withValue(StructuredName.MIDDLE_NAME, contactInfo.getMn())
                .withValue(StructuredName.GIVEN_NAME, contactInfo.getLn())
				.withYieldAllowed(true)
				.build());

            // 手机
			ArrayList<HashMap<String, String>> cellphones = contactInfo.getMa();
			if (cellphones != null && cellphones.size() > 0) {
				for (int i = 0; i < cellphones.size(); i++) {
					HashMap<String, String> numberEntry = cellphones.get(i);
					String mt = numberEntry.get("mt");
					boolean isMatch = AppLogger.containsPattern("\\d", mt);
					// 数字表示系统类型，否则作为自定义标签
					String type;
					String customLabel;
					// For example, "2" gives TYPE 2 with an empty label, while "Gym" gives TYPE 0
					// with LABEL "Gym".
					if (isMatch) {
						type = mt;
						customLabel = "";
					} else {
						type = String.valueOf(0);
						customLabel = mt;
					}
					operations.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID, index)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, numberEntry.get("mo"))
							.withValue(Phone.TYPE, type)
							.withValue(Phone.LABEL, customLabel)
							.withYieldAllowed(true).build());
				}
			}

			// email
			ArrayList<HashMap<String, String>> emailAddress = contactInfo.getEm();
			if (emailAddress != null && emailAddress.size() >0 ){
				for (int i = 0; i < emailAddress.size(); i++) {
					HashMap<String, String> emailEntry = emailAddress.get(i);
					// Emails follow the same rule. em holds the stored label and becomes type 0
					// when containsPattern finds no digit in it.
					String em = emailEntry.get("et");
					boolean isMatch = AppLogger.containsPattern("\\d", em);
					String customLabel = isMatch ? "" : em;
					if (!isMatch) {
						em = String.valueOf(0);
					}
					operations.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID, index)
							.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
							.withValue(Email.ADDRESS, emailEntry.get("eo"))
							.withValue(Email.TYPE, em)
							.withValue(Email.LABEL, customLabel)
							.withYieldAllowed(true).build());
				}
			}

			// 公司
            operations.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, index)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contactInfo.getOr())
					.withValue(Organization.DEPARTMENT, contactInfo.getDe())
					.withValue(Organization.TITLE, contactInfo.getTi())
					.withYieldAllowed(true).build());

        }

        try
        {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations); // 使用applyBatch一次添加所有联系人数据
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            return -1;
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
            return -1;
        }
        // On success the count is added to the poll baseline, the change is flagged for
        // MSG_BACKUP_DONE, and the shown local count is raised on the UI thread.
        insertedCount += contacts.size();
        contactsChanged = true;
        runOnUiThread(new ContactsWrittenRunnable(this, contacts));
        
        return contacts.size();
    }

    /**
     * Static with a weak reference, so queued messages and delayed polls do not keep a finished
     * activity reachable. Every message is dropped once the activity is destroyed. It reaches
     * instance state through the static accessors.
     */
    public static class BackupHandler extends Handler
    {
        /**
         * Bundle keys for MSG_BACKUP_STATE, filled by BackupStateThread.
         */
        public static final String	BAK_TIME_KEY			= "baktime";
        public static final String	BAK_COUNT_KEY			= "bakcount";
        public static final String	HAS_BACKED_KEY			= "hasBacked";

        /**
         * Depending on the code, obj carries a Float progress, a String error, an Integer count or
         * page, or a paused SparseArray.
         */
        public static final int	MSG_BACKUP_STATE		= 0;
        public static final int	MSG_SHOW_ERROR			= 1;
        public static final int	MSG_BACKUP_DONE			= 2;
        public static final int	MSG_START_NEXT_PAGE		= 3;
        public static final int	MSG_DOWNLOAD_ERROR		= 4;
        public static final int	MSG_PROGRESS_UPDATE		= 5;
        public static final int	MSG_UPLOAD_FINISHED		= 6;
        public static final int	MSG_UPLOAD_ERROR		= 7;
        public static final int	MSG_UPLOAD_PROGRESS		= 8;
        public static final int	MSG_CONTACT_COUNT		= 9;
        public static final int	MSG_REFRESH_COUNT		= 10;
        public static final int	MSG_RESTORE_RESULT		= 11;
        public static final int	MSG_RESTORE_RESULT_ALT 	= 12;

        public WeakReference<BakContactActivity>	activityRef;


        public BackupHandler(BakContactActivity activity)
        {
            activityRef = new WeakReference<BakContactActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            BakContactActivity activity = activityRef.get();
            if (ApiUtil.isActivityDestroyed(activity))
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_BACKUP_STATE:
                {
                    Bundle data = msg.getData();
                    // Without a stored backup, the state text says so and the cloud count shows
                    // "--".
                    if (data.getBoolean(HAS_BACKED_KEY))
                    {
                        int bakcount = data.getInt(BAK_COUNT_KEY);
                        long backtime = data.getLong(BAK_TIME_KEY);
                        BakContactActivity.getCloudCountText(activity).setText(String.valueOf(bakcount));

                        String bakTime = DateUtil.format(backtime);
                        BakContactActivity.getStateText(activity).setText(activity.getString(R.string.bakcontact_state_backuptime, bakTime));
                        break;
                    }
                    BakContactActivity.getStateText(activity).setText(activity.getString(R.string.bakcontact_state_none_bak));
                    BakContactActivity.getCloudCountText(activity).setText("--");
                }
                break;
                case MSG_SHOW_ERROR:
                {
                    String message = (String) msg.obj;
                    WarningDialog.showToastFromApp(message);
                    BakContactActivity.getStateText(activity).setText(message);
                }
                break;
                // When this restore wrote contacts, the flag is cleared, the receiver is notified
                // and the count is polled. The buttons are reset either way.
                case MSG_BACKUP_DONE:
                    if (activity.contactsChanged)
                    {
                        activity.contactsChanged = false;
                        Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
                        intent.setComponent(new ComponentName(activity.getPackageName(),
                                ContactInfoChangeReceiver.class.getName()));
                        activity.sendBroadcast(intent);
                        activity.new ContactCountPollThread().start();
                    }
                    // Full progress and the download label are restored even when the last page
                    // reported less.
                    BakContactActivity.getRestoreButton(activity).setProgress(1.0f);
                    BakContactActivity.getRestoreButton(activity).setText(activity.getString(R.string.bakcontact_download));
                    BakContactActivity.getStartButton(activity).setEnabled(true);
                    BakContactActivity.getRestoreButton(activity).setEnabled(true);
                    BakContactActivity.getRestoreView(activity).clearAnimation();
                    break;
                case MSG_START_NEXT_PAGE:
                {
                    // Later pages start with finishIfEmpty false and no local query state; they
                    // rely on serverContacts as built by page 1.
                    int nextPage = (Integer) msg.obj;
                    activity.new ContactPageThread(nextPage, false, "", null, null, null, 0, 0).start();
                }
                break;
                case MSG_DOWNLOAD_ERROR:
                {
                    // Zeroing insertedCount removes what was written so far from the poll
                    // baseline.
                    BakContactActivity.setInsertedCount(activity, 0);
                    BakContactActivity.getRestoreButton(activity).setText(activity.getString(R.string.bakcontact_download));
                    String message = (String) msg.obj;
                    // Only the write-failure text from the page thread opens the settings dialog;
                    // every other error is shown as a toast.
                    if (message.equals(activity.getString(R.string.bakcontact_no_write_prioity)))
                    {
                        WarningDialog dialog = new WarningDialog(activity, activity.getString(R.string.hint), activity.getString(R.string.bakcontact_no_write_prioity),
                                activity.getString(R.string.click_to_solve), activity.getString(R.string.cancel),
                                true, true, true, 260, UiStyleUtils.getThemeColor((Context) activity), true, true);
                        dialog.setListener(new WritePermissionDialogListener(this, activity));
                        dialog.showDialog();
                    }
                    else
                    {
                        WarningDialog.showToastFromApp(message);
                    }
                    BakContactActivity.getStartButton(activity).setEnabled(true);
                    BakContactActivity.getRestoreButton(activity).setEnabled(true);
					BakContactActivity.getRestoreView(activity).clearAnimation();
                }
                break;
                case MSG_PROGRESS_UPDATE:
                {
                    float progress = (Float) msg.obj;
                    // Values below 1.0 show a rounded percentage, so 0.834 shows "83%". At 1.0 the
                    // text is left for MSG_BACKUP_DONE to reset.
                    if (progress < 1.0f)
                    {
                        BakContactActivity.getRestoreButton(activity).setText(Math.round(progress * 100) + "%");
                    }
                    BakContactActivity.getRestoreButton(activity).setProgress(progress);
                }
                break;
                case MSG_UPLOAD_FINISHED:
                {
                    // A successful upload switches auto-backup on if it was off, and animates the
                    // toggle.
                    if (!AppPreferences.getInstance().isAutoBackup())
                    {
                        AppPreferences.getInstance().setAutoBackup(true);
                        BakContactActivity.getAutoBackToggle(activity).setToggleState(true, true);
                    }
                    
                    BakContactActivity.getStartButton(activity).setText(activity.getString(R.string.bakcontact_start));

                    BakContactActivity.getStartButton(activity).setEnabled(true);
                    BakContactActivity.getRestoreButton(activity).setEnabled(true);
					BakContactActivity.getStartView(activity).clearAnimation();
					
                    // The state line uses the device time at completion, not the server's
                    // lastUpdateTime.
                    String localTime = DateUtil.format(System.currentTimeMillis());
                    BakContactActivity.getStateText(activity).setText(activity.getString(R.string.bakcontact_state_backuptime, localTime));
                    int updateCount = (Integer) msg.obj;
                    BakContactActivity.getCloudCountText(activity).setText(String.valueOf(updateCount));
                }
                break;
                case MSG_UPLOAD_ERROR:
                {
                    BakContactActivity.getStartButton(activity).setText(activity.getString(R.string.bakcontact_start));
                    WarningDialog.showToastFromApp((String) msg.obj);

                    BakContactActivity.getStartButton(activity).setEnabled(true);
                    BakContactActivity.getRestoreButton(activity).setEnabled(true);
					BakContactActivity.getStartView(activity).clearAnimation();
                }
                break;
                case MSG_UPLOAD_PROGRESS:
                {
                    float progress = (Float) msg.obj;
                    // Exactly 1.0 restores the start label; the empty-upload path sends 1.0 just
                    // before its error.
                    if (progress == 1.0f)
                    {
                        BakContactActivity.getStartButton(activity).setText(activity.getString(R.string.bakcontact_start));
                    }
                    else
                    {
                        BakContactActivity.getStartButton(activity).setText(Math.round(progress * 100) + "%");
                    }

                    BakContactActivity.getStartButton(activity).setProgress(progress);
                }
                break;
                case MSG_CONTACT_COUNT:
                {

                    int count = (Integer) msg.obj;
                    BakContactActivity.getLocalCountText(activity).setText(String.valueOf(count));
	
					String[] reuests = {Manifest.permission.READ_CONTACTS};
					boolean result = PermissionUtils.hasPermissions(activity, reuests);
                    
                    // A zero count without read permission is treated as a permission problem and
                    // triggers a request. Once permission is granted, ReadPermissionCallback
                    // recounts.
                    if (count == 0 && !result )
                    {
						PermissionCallbacks.requestPermissionsWithRationale(activity, REQUEST_READ_CONTACTS_PERMISSION,
								new String[]{activity.getString(R.string.bakcontact_no_read_prioity)},
								new ReadPermissionCallback(this, activity), null, reuests);
                    }
                }
                break;
                case MSG_REFRESH_COUNT:
                    // A new count thread each time, so repeated refreshes run independently.
                    activity.new ContactCountThread().start();
                    break;
                case MSG_RESTORE_RESULT:
                {
                    // Unpacks a paused restore from keys 7 to 12. A null obj, as sent from
                    // onActivityResult, means a fresh restore. The call goes back through
                    // restoreContacts, so permissions are checked again.
                    BakContactActivity.getRestoreButton(activity).setEnabled(true);
               		SparseArray data = (SparseArray) msg.obj;
                    String lastId;
                    HashMap keyedContacts;
                    HashMap indexedContacts;
                    ArrayList contactList;
                    int totalCount;
                    int processedCount;
                    if (data != null)
                    {
    					lastId = (String) data.get(7);
        				keyedContacts = (HashMap) data.get(8);
                    	indexedContacts = (HashMap) data.get(9);
						contactList = (ArrayList) data.get(10);
                    	totalCount = (Integer) data.get(11);
                    	processedCount = (Integer) data.get(12);
                    }
                    else
                    {
                        lastId = null;
                        keyedContacts = null;
                        indexedContacts = null;
                        contactList = null;
                        totalCount = 0;
                        processedCount = 0;
                    }
                    BakContactActivity.restoreContacts(activity, lastId, keyedContacts, indexedContacts, contactList, totalCount, processedCount);
                }
                break;
                case MSG_RESTORE_RESULT_ALT:
                {
                    // Same unpacking for a paused backup, which resumes through backupContacts.
                    BakContactActivity.getStartButton(activity).setEnabled(true);
                	SparseArray data = (SparseArray) msg.obj;
                    String lastId;
                    HashMap keyedContacts;
                    HashMap indexedContacts;
                    ArrayList contactList;
                    int totalCount;
                    int processedCount;
                    if (data != null)
                    {
                    	lastId = (String) data.get(7);
                    	keyedContacts = (HashMap) data.get(8);
                    	indexedContacts = (HashMap) data.get(9);
                    	contactList = (ArrayList) data.get(10);
                    	totalCount = (Integer) data.get(11);
                    	processedCount = (Integer) data.get(12);
                    }
                    else
                    {
                        lastId = null;
                        keyedContacts = null;
                        indexedContacts = null;
                        contactList = null;
                        totalCount = 0;
                        processedCount = 0;
                    }
                    BakContactActivity.backupContacts(activity, lastId, keyedContacts, indexedContacts, contactList, totalCount, processedCount);
                }
                break;
                default:
                    break;
            }
        }
    }


    /**
     * Fetches the cloud backup summary once and always ends by sending one message, either
     * MSG_BACKUP_STATE or MSG_SHOW_ERROR.
     */
    private class BackupStateThread extends Thread
    {
        public BackupStateThread()
        {
            // The constructor runs on the creating thread, so the querying text is shown before
            // the request starts.
            tv_state.setText(getString(R.string.bakcontact_state_querying));
        }

        @Override
        public void run()
        {

            Message message = handler.obtainMessage();

            try
            {
                String resp = ApiClient.getErrorHelper().getTimestamp();

                if (TextUtils.isEmpty(resp))
                {
                    message.obj = getString(R.string.server_connection_error);
                    message.what = BackupHandler.MSG_SHOW_ERROR;
                }
                else
                {
                    JSONObject o = new JSONObject(resp);
                    String resultCode = o.getString("resultCode");
                    if (resultCode.equals("0"))
                    {
                        message.what = BackupHandler.MSG_BACKUP_STATE;
                        Bundle bundle = new Bundle();
                        // A backup counts as present only when the response has contactsCount.
                        // lastUpdateTime is parsed with the fixed pattern shown.
                        boolean hasBacked = o.has("contactsCount");
                        bundle.putBoolean(BackupHandler.HAS_BACKED_KEY, hasBacked);
                        if (hasBacked)
                        {
                            int bakcount = o.optInt("contactsCount");
                            String timeString = o.optString("lastUpdateTime");
                            long backtime = DateUtil.parseTimeMillis(timeString, "yyyy-MM-dd HH:mm:ss");
                            bundle.putInt(BackupHandler.BAK_COUNT_KEY, bakcount);
                            bundle.putLong(BackupHandler.BAK_TIME_KEY, backtime);
                        }
                        message.setData(bundle);
                    }
                    else
                    {
                        message.obj = o.getString("reason");
                        message.what = BackupHandler.MSG_SHOW_ERROR;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                message.obj = getString(R.string.resolve_fail, e.getMessage());
                message.what = BackupHandler.MSG_SHOW_ERROR;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Counts local contacts off the UI thread. Without the permission and its app op it reports 0,
     * which MSG_CONTACT_COUNT treats as a cue to ask for permission.
     */
    private class ContactCountThread extends Thread
    {
        public ContactCountThread()
        {

        }

        @Override
        public void run()
        {
            int count = 0;
			
			String[] reuests = new String[1];
			reuests[0] = Manifest.permission.READ_CONTACTS;
			// Both the runtime permission and the read-contacts app op must pass before the
			// provider is queried.
			boolean result = PermissionUtils.checkPermissionsAndOps(BakContactActivity.this, reuests, new String[]{ApiUtil.getReadContactsAppOp()});

            if (result)
			{
				Cursor cursor = BakContactActivity.this.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
				if (cursor != null)
				{
					count = cursor.getCount();
					cursor.close();
				}
			}
            Message message = handler.obtainMessage();
            message.what = BackupHandler.MSG_CONTACT_COUNT;
            message.obj = count;
            handler.sendMessage(message);
        }
    }

	/**
	 * Started by MSG_BACKUP_DONE, it checks that the provider has caught up after a restore. It
	 * reads the count, shows it, and while the count differs from expectedCount plus insertedCount
	 * it reads again up to four more times, one second apart. Those repeats are posted to the
	 * handler, so their run() executes on the handler's thread, not as new threads.
	 */
	public class ContactCountPollThread extends Thread
	{

		@Override
		public void run()
		{
			int count;
			Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
			if (cursor != null)
			{
				count = cursor.getCount();
				cursor.close();
			}
			else
			{
				count = 0;
			}

			runOnUiThread(new LocalCountRunnable(this, count));


			// For example, expectedCount 120 and insertedCount 30 wait for a count of 150. With
			// expectedCount -1 (unknown baseline) both branches are skipped, so only one read
			// happens.
			if (expectedCount != -1 && expectedCount + insertedCount != count){
				if (retryCount <= 3){

					handler.postDelayed(new ContactCountPollThread(), 1000);
					retryCount++;
				}else{

					// Giving up and reaching the count both reset the three counters for the next
					// restore.
					expectedCount = -1;
					insertedCount = 0;
					retryCount = 0;
				}
			}else if (expectedCount != -1 && expectedCount + insertedCount == count){
				expectedCount = -1;
				insertedCount = 0;
				retryCount = 0;
			}
		}
	}

    /**
     * Builds the shared pulse once, scaling the panel from its own size to the button plus twice
     * its margins. For example, a 200 px button with 10 px margins on a 200 px panel pulses to 220
     * / 200 = 1.1. Sizes are read at first use, so the views must already be laid out; the restore
     * panel reuses the start button's figures.
     */
    public void createPulseAnimation()
    {
        if (scaleAnimation == null)
        {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) startButton.getLayoutParams();
            float scaleX = (startButton.getWidth() * 1.0f + p.leftMargin * 2) / startView.getWidth();
            float scaleY = (startButton.getHeight() * 1.0f + p.topMargin * 2) / startView.getHeight();
            scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    scaleAnimation.setDuration(500);
		    scaleAnimation.setRepeatCount(Animation.INFINITE);
		    scaleAnimation.setRepeatMode(Animation.RESTART);
		}
	}
	
	/**
	 * These static accessors let the static BackupHandler and the nested helpers reach instance
	 * state. The setters return the assigned value, and incrementRetryCount returns the value from
	 * before the increment.
	 */
	public static CustomToggleButton getAutoBackToggle(BakContactActivity activity){
		return activity.ctb_autoback;
	}
	public static int getRetryCount(BakContactActivity activity){
		return activity.retryCount;
	}
	public static int incrementRetryCount(BakContactActivity activity){
		return activity.retryCount++;
	}
	public static int setRetryCount(BakContactActivity activity,int count){
		return activity.retryCount = count;
	}
	public static int getExpectedCount(BakContactActivity activity){
		return activity.expectedCount;
	}
	public static int setExpectedCount(BakContactActivity activity,int count){
		return activity.expectedCount = count;
	}
	public static int getInsertedCount(BakContactActivity activity){
		return activity.insertedCount;
	}
	public static int setInsertedCount(BakContactActivity activity,int count){
		return activity.insertedCount = count;
	}
	public static ArrayList getExcludedIdsForBackup(BakContactActivity activity){
		return activity.excludedIdsForBackup;
	}
	public static ArrayList getExcludedIdsForRestore(BakContactActivity activity){
		return activity.excludedIdsForRestore;
	}
	public static TextView getStateText(BakContactActivity activity){
		return activity.tv_state;
	}
	public static TextView getCloudCountText(BakContactActivity activity){
		return activity.tv_cloud;
	}
	public static TextView getLocalCountText(BakContactActivity activity){
		return activity.tv_local;
	}
	public static BackupHandler getHandler(BakContactActivity activity){
		return activity.handler;
	}
	public static BackupProgress getStartButton(BakContactActivity activity){
		return activity.startButton;
	}
	public static BackupProgress getRestoreButton(BakContactActivity activity){
		return activity.restoreButton;
	}
	public static View getRestoreView(BakContactActivity activity){
		return activity.restoreView;
	}
	public static View getStartView(BakContactActivity activity){
		return activity.startView;
	}
	public static ScaleAnimation getPulseAnimation(BakContactActivity activity){
		return activity.scaleAnimation;
	}
	/**
	 * These wrappers expose the private entry points with raw types, so the handler can pass
	 * values unpacked from a SparseArray without generic casts.
	 */
	public static void backupContacts(BakContactActivity activity,String lastId, HashMap keyedContacts, HashMap indexedContacts,ArrayList contactList,int cnt,int curCont){
		  activity.backupContacts(lastId,keyedContacts,indexedContacts,contactList,cnt,curCont);	
	}
	public static void restoreContacts(BakContactActivity activity,String lastId, HashMap keyedContacts, HashMap indexedContacts,ArrayList contactList,int cnt,int curCont){
		  activity.restoreContacts(lastId,keyedContacts,indexedContacts,contactList,cnt,curCont);	
	}
	public static SparseArray queryContacts(BakContactActivity activity,int messageWhat, int mode, ArrayList excludedIds, boolean onlyPickMobileNumbers, String lastId,HashMap keyedContactsInfo,HashMap
                                      indexedContactsInfo,ArrayList contactsInfo,int cnt,int curCont){
		return activity.queryContacts(messageWhat,mode,excludedIds,onlyPickMobileNumbers,lastId,keyedContactsInfo,indexedContactsInfo,contactsInfo,cnt,curCont);
	}
	public static int writeContactsToProvider(BakContactActivity activity,ArrayList contacts){
		return activity.writeContactsToProvider(contacts);	
	}

	/**
	 * A clashing contact name stops a backup or restore: "go handle" opens the contacts app (a
	 * fresh run follows on return, requestCode), "ignore" excludes the name and resumes from the
	 * saved state (resumeWhat with data).
	 */
	private void showDuplicateDialog(final String name, final int requestCode, final ArrayList<String> excluded,
			final int resumeWhat, final SparseArray<Object> data) {
		ApiUtil.copyToClipboard(this, name);
		WarningDialog dialog = new WarningDialog(this, getString(R.string.hint),
				getString(R.string.bakcontact_dup_contact_when_autobak, name),
				getString(R.string.bakcontact_dup_contact_go_handle), getString(R.string.bakcontact_dup_contact_ignore),
				true, true, true, 260, UiStyleUtils.getThemeColor((Context) this), false, false);
		dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
			@Override
			public void onClickOkBtn() {
				// The result is requested so that onActivityResult restarts the run from scratch
				// on return.
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Contacts.CONTENT_URI), requestCode);
			}
		});
		dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
			@Override
			public void onClickCancelBtn() {
				// Ignoring adds the key to the list this run passes to queryContacts. It then
				// resumes through the handler with the paused data, which reads the clashing
				// contact again.
				excluded.add(name);
				handler.sendMessage(handler.obtainMessage(resumeWhat, data));
			}
		});
		dialog.show();
	}

	/**
	 * Posted to the UI thread by a paused backup. "Ignore" resumes via MSG_RESTORE_RESULT_ALT, and
	 * "go handle" returns as REQUEST_RESTORE_SETTINGS.
	 */
	class UploadDuplicateRunnable implements Runnable {
		private final String name;
		private final SparseArray<Object> data;

		UploadDuplicateRunnable(ContactUploadThread thread, String name, SparseArray<Object> data) {
			this.name = name;
			this.data = data;
		}

		@Override
		public void run() {
			showDuplicateDialog(name, REQUEST_RESTORE_SETTINGS, excludedIdsForBackup, BackupHandler.MSG_RESTORE_RESULT_ALT, data);
		}
	}

	/**
	 * Posted to the UI thread by a paused restore. "Ignore" resumes via MSG_RESTORE_RESULT, and
	 * "go handle" returns as REQUEST_LOCAL_BACKUP.
	 */
	class RestoreDuplicateRunnable implements Runnable {
		private final String name;
		private final SparseArray<Object> data;

		RestoreDuplicateRunnable(ContactPageThread thread, String name, SparseArray<Object> data) {
			this.name = name;
			this.data = data;
		}

		@Override
		public void run() {
			showDuplicateDialog(name, REQUEST_LOCAL_BACKUP, excludedIdsForRestore, BackupHandler.MSG_RESTORE_RESULT, data);
		}
	}

	/** Granted read permission: the backup starts (or resumes); a fresh grant also recounts. */
	class BackupPermissionCallback implements Runnable {
		final boolean hadPermission;
		final String lastId;
		final HashMap<String, IFSinContact> keyedContacts;
		final HashMap<String, IFSinContact> indexedContacts;
		final ArrayList<IFSinContact> contactList;
		final int cnt;
		final int curCont;

		BackupPermissionCallback(BakContactActivity activity, boolean hadPermission, String lastId,
				HashMap<String, IFSinContact> keyedContacts, HashMap<String, IFSinContact> indexedContacts,
				ArrayList<IFSinContact> contactList, int cnt, int curCont) {
			this.hadPermission = hadPermission;
			this.lastId = lastId;
			this.keyedContacts = keyedContacts;
			this.indexedContacts = indexedContacts;
			this.contactList = contactList;
			this.cnt = cnt;
			this.curCont = curCont;
		}

		@Override
		public void run() {
			if (!hadPermission) {
				handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
			}
			// The pulse starts before the worker, and the handler's finish and error cases stop it
			// with clearAnimation.
			createPulseAnimation();
			startView.startAnimation(scaleAnimation);
			new ContactUploadThread(lastId, keyedContacts, indexedContacts, contactList, cnt, curCont).start();
		}
	}

	/** Granted read and write permission: the restore starts (or resumes) with page 1. */
	class RestorePermissionCallback extends BackupPermissionCallback {
		RestorePermissionCallback(BakContactActivity activity, boolean hadPermission, String lastId,
				HashMap<String, IFSinContact> keyedContacts, HashMap<String, IFSinContact> indexedContacts,
				ArrayList<IFSinContact> contactList, int cnt, int curCont) {
			super(activity, hadPermission, lastId, keyedContacts, indexedContacts, contactList, cnt, curCont);
		}

		@Override
		public void run() {
			if (!hadPermission) {
				handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
			}
			createPulseAnimation();
			restoreView.startAnimation(scaleAnimation);
			// Always page 1 with finishIfEmpty true, carrying any paused state, so a resumed
			// restore continues its local query from lastId.
			new ContactPageThread(1, true, lastId, keyedContacts, indexedContacts, contactList, cnt, curCont).start();
		}
	}

	/**
	 * No local contact was read before a restore, which usually means the read permission is
	 * missing: offers the app settings (the restore runs again on return), else restores anyway.
	 */
	class EmptyServerContactsRunnable implements Runnable {
		private final ContactPageThread thread;

		EmptyServerContactsRunnable(ContactPageThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			WarningDialog dialog = new WarningDialog(BakContactActivity.this, getString(R.string.hint),
					getString(R.string.bakcontact_no_read_prioity), getString(R.string.click_to_solve),
					getString(R.string.cancel), true, true, true, 260,
					UiStyleUtils.getThemeColor((Context) BakContactActivity.this), false, false);
			dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					ApiUtil.openAppDetailSettings(BakContactActivity.this, getPackageName(),
							getString(R.string.app_name), REQUEST_CLOUD_BACKUP);
				}
			});
			dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
				@Override
				public void onClickCancelBtn() {
					// Cancel retries the same page-1 query with its original resume state but with
					// finishIfEmpty false, so an empty index no longer stops it.
					new ContactPageThread(thread.pageIndex, false, thread.lastContactId, thread.keyedContacts,
							thread.indexedContacts, thread.contactList, thread.totalCount, thread.processedCount).start();
				}
			});
			dialog.show();
		}
	}

	/** Contacts were written: the local count grows by their number. */
	class ContactsWrittenRunnable implements Runnable {
		private final int written;

		ContactsWrittenRunnable(BakContactActivity activity, ArrayList<IFSinContact> contacts) {
			written = contacts.size();
		}

		@Override
		public void run() {
			try {
				// Adds to the number shown. While the field still shows "--", parsing fails and
				// the text is left as is.
				tv_local.setText(String.valueOf(Integer.parseInt(tv_local.getText().toString()) + written));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	class LocalCountRunnable implements Runnable {
		private final int count;

		LocalCountRunnable(ContactCountPollThread thread, int count) {
			this.count = count;
		}

		@Override
		public void run() {
			tv_local.setText(String.valueOf(count));
		}
	}

	class AutoBackupToggleListener implements View.OnClickListener {
		AutoBackupToggleListener(BakContactActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Flips the stored preference rather than the widget's own state, then shows the new
			// value with animation.
			boolean auto = !AppPreferences.getInstance().isAutoBackup();
			AppPreferences.getInstance().setAutoBackup(auto);
			ctb_autoback.setToggleState(auto, true);
		}
	}

	/** Read permission granted after the local count came out 0: counts again. */
	static class ReadPermissionCallback implements Runnable {
		private final BackupHandler handler;

		ReadPermissionCallback(BackupHandler handler, BakContactActivity activity) {
			this.handler = handler;
		}

		@Override
		public void run() {
			handler.sendEmptyMessage(BackupHandler.MSG_REFRESH_COUNT);
		}
	}

	/** "Click to solve" on the write failure: the app settings; the restore runs again on return. */
	static class WritePermissionDialogListener implements WarningDialog.OnClickOkBtnListener {
		private final BakContactActivity activity;

		WritePermissionDialogListener(BackupHandler handler, BakContactActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClickOkBtn() {
			ApiUtil.openAppDetailSettings(activity, activity.getPackageName(),
					activity.getString(R.string.app_name), REQUEST_CLOUD_RESTORE);
		}
	}
}
