/*
 * Shows the device's contacts as an alphabetically grouped list inside the home screen's phonebook
 * tab, with tinted placeholder avatars, photos loaded in the background and a reminder panel shown
 * when the list is empty. onAttach stores the host activity, and onCreate builds the whole view
 * tree, which onCreateView only returns. The first onSuccess (reached from onResume while the
 * phonebook tab is current) runs initContactsPage, whose worker thread loads and sorts contacts
 * and posts them to ContactHandler; the handler then wires the alphabet bar, adapter and scroll
 * listener on the main thread. Avatar photos move through the static avatarCache, shared by
 * AvatarLoadTask and loadAvatar, and reloadContacts sets reloading so rows skip that cache until
 * the list is rebound to its last visible row.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ContactInPhoneBook;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.MarqueeTextView;
import com.obvetro.mythcall.widget.Numpad;
import com.obvetro.mythcall.widget.QuickAlphabeticBar;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment itself handles clicks on the two title-bar buttons and on list rows.
 */
public class ActivityPhoneBook extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private int themeColor;
	/**
	 * The three request codes differ so that onActivityResult can tell the detail screen, contact
	 * insertion and the permission screen apart; RESULT_OK holds the same -1 as
	 * Activity.RESULT_OK.
	 */
	private static final int REQUEST_CONTACT_DETAIL = 0;
	private static final int REQUEST_INSERT_CONTACT = 1;
	public static final int REQUEST_AUTHORITY = 2;
	public static final int RESULT_OK = -1;
	private Activity hostActivity;
	/**
	 * Assigned in the constructor and returned by getInstance, so it always refers to the most
	 * recently constructed instance.
	 */
	private static ActivityPhoneBook instance;
	private static final int MSG_CONTACTS_LOADED = 0; // 联系人加载完毕的消息
	/**
	 * Created in onCreate, so the loader thread started by initContactsPage depends on onCreate
	 * having run first.
	 */
	private ContactHandler handler; // 联系人加载说消息处理hanlder
	/**
	 * Set at the end of onCreate; onSuccess does nothing while it is still false.
	 */
	private boolean viewCreated;
	private ImageView bakButton;
	/**
	 * Recomputed in onPause and onResume by comparing HomeActivity's current page with the
	 * phonebook tab index.
	 */
	protected boolean onPhonebookTab;
	private View adjustView;
	private View insertView;
	private ContactAdapter adapter; // 联系人adapter

	private ListView listView; // 联系人ListView
	private RelativeLayout contactsLayout; // 联系人Layout
	private QuickAlphabeticBar alphaBar; // 字母索引bar

	// 搜索联系人页面
	private RelativeLayout searchLayout;
	private EditText searchEdit;

	private Bitmap defaultAvatar; // 联系人头像的默认图标
	/**
	 * Static, so it is shared by every instance and outlives the fragment; it is created lazily in
	 * initContactsPage, and getCachedAvatar and putAvatarInCache assume that has already happened.
	 */
	public static LruCache<String, Bitmap> avatarCache;

	private RelativeLayout titleBar;
	// 顶置按钮
	private ImageView addContactButton;

	private static final int REQUEST_CONTACT_AVATAR = 0;

	/**
	 * onSuccess steps this from 0 through 1 to 2 around initContactsPage, which means the contacts
	 * page is initialized only once per instance.
	 */
	private int contactLoadState = 0; // 0初始、1正在加载、2已加载

	private ContactScrollListener scrollListener;
	private TextView currentAlphaView;

	/**
	 * Each holder that getView inflates is added here, which lets onDestroy release the images of
	 * all rows ever created.
	 */
	private List<ContactViewHolder> holders = new ArrayList<ContactViewHolder>();

	private TextView titleView;

	private RelativeLayout remindLayout;
	private ViewPager remindPager;
	private Button solveButton;
	private TextView problemView;
	private RemindPagerAdapter remindAdapter;
	private AuthorityClickListener solveClickListener;

	/**
	 * Builds the one-page reminder pager that updateEmptyState shows when there are no contacts,
	 * with a problem text and a button that opens the permission screen; the reference view is
	 * given the numpad key height, and text sizes drop from 15 to 13 in compact mode.
	 */
	private void initRemindPanel() {
		remindLayout = (RelativeLayout) rootView.findViewById(R.id.rl_remind);
		getView().findViewById(R.id.view_reference).getLayoutParams().height = Numpad.calcKeySize(getActivity());
		remindPager = (ViewPager) rootView.findViewById(R.id.vp_remind);
		View contextView = View.inflate(hostActivity, R.layout.viewpager_remind, null);
		ImageView ivConatactRemind = (ImageView) contextView.findViewById(R.id.iv_remind);
		ivConatactRemind.setVisibility(View.GONE);
		LinearLayout llProblemSolve = (LinearLayout) contextView.findViewById(R.id.ll_solve);
		llProblemSolve.setVisibility(View.VISIBLE);
		problemView = (TextView) contextView.findViewById(R.id.tv_problem);
		String problem = getString(R.string.your_contact_priority_is_ban);
		problemView.setText(problem);
		solveButton = (Button) contextView.findViewById(R.id.btn_solve);
		solveButton.setText(getString(R.string.click_to_solve));
		// The button gets a 10dp rounded background whose pressed state is the theme color at
		// alpha 125; applyThemeColor rebuilds it the same way with a new color.
		int radius = UiStyleUtils.dpToPixel(hostActivity, 10);
		StateListDrawable draw = UiStyleUtils.createPressedRoundSelector(themeColor,
				UiStyleUtils.withAlpha(themeColor, 125), radius);
		ApiUtil.setViewBackground(solveButton, draw);
		solveClickListener = new AuthorityClickListener();
		solveButton.setOnClickListener(solveClickListener);
		remindPages.add(contextView);
		remindAdapter = new RemindPagerAdapter();
		remindPager.setAdapter(remindAdapter);
		solveButton.setTextSize(compactMode ? 13 : 15);
		problemView.setTextSize(compactMode ? 13 : 15);
	}

	@TargetApi(12)
	private void initContactsPage() {
		// 初始化联系人页面
		listView = (ListView) rootView.findViewById(R.id.listView);
		contactsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contacts);
		alphaBar = (QuickAlphabeticBar) rootView.findViewById(R.id.fast_scroller);
		searchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_search);

		// With TYPE_NULL the search box does not take typed input in place; a touch is turned into
		// a click that opens the separate search screen instead.
		searchEdit.setInputType(InputType.TYPE_NULL);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Only ACTION_UP produces a click, and returning true consumes every touch event,
				// so the EditText's own touch handling never runs.
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					arg0.performClick();
				}
				searchEdit.setFocusable(true);
				searchEdit.setFocusableInTouchMode(true);
				searchEdit.requestFocus();
				return true;
			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A blurred snapshot of the bottom bar is stored in BitmapCache before the search
				// screen starts, and the current contact count is passed as a string hint.
				Bitmap bmp = UiStyleUtils.getBlurredBottomBar(hostActivity);
				BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmp);
				Intent i = new Intent(hostActivity, SearchContactActivity.class);
				String value = String.valueOf(contacts.size());
				i.putExtra("ContactNumHint", value);
				startActivity(i);
				hostActivity.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			}
		});

		// Decoded only once; its size and config fix the size of every holder's avatarBuffer, and
		// its alpha mask is what drawTintedAvatar paints.
		if (defaultAvatar == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			defaultAvatar = BitmapFactory.decodeResource(this.getResources(), R.drawable.phonebook_touxiang, options);
		}

		// 初始化头像缓存
		if (avatarCache == null) {
			// The budget is one eighth of the maximum heap, counted in KB; for example, a 262144
			// KB heap gives a 32768 KB cache. sizeOf also reports KB, so the two units match.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			int cacheSize = maxMemory / 8;
			avatarCache = new LruCache<String, Bitmap>(cacheSize) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// On API 12 and later getByteCount is used, and older versions compute
					// rowBytes times height; a 200x200 ARGB_8888 bitmap counts as 800 * 200 / 1024
					// = 156 KB.
					if (MyApplication.getSdkVersion() >= 12)
						return bitmap.getByteCount() / 1024;
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
		// 准备加载联系人
		new Thread("getAllContactsLIst") {
			@Override
			public void run() {
				List<ContactInPhoneBook> list = ContactsWrapper.getInstance().getAllContactsList(hostActivity);
				Collections.sort(list);
				Message msg = handler.obtainMessage();
				msg.obj = list;
				msg.what = MSG_CONTACTS_LOADED;
				handler.sendMessage(msg);

			}

		}.start();
		// The permission request is made only when the stored date string is empty or differs from
		// today's yyyy-MM-dd, so at most once per calendar day.
		String formatFlag = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(formatFlag);
		String now = sdf.format(new Date());
		String lastStr = AppPreferences.getInstance().getStringWithDefault("KEY_STR_PERMISSION_CONTACTS_DATE");
		if (TextUtils.isEmpty(lastStr) || !now.equals(lastStr)) {
			String[] permissions = new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
			String[] rationales = { getString(R.string.your_contact_priority_is_ban), getString(R.string.warning_autoback_permis) };
			// Both read and write contact permissions are requested with two rationale strings;
			// the callback checks only READ_CONTACTS and, if it is granted, sends
			// CONTACT_INFO_CHANGED explicitly to ContactInfoChangeReceiver.
			PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 107, rationales, new Runnable() {
				@Override
				public void run() {
					String[] permissions = new String[] { Manifest.permission.READ_CONTACTS };
					boolean result = PermissionUtils.checkPermissions(getActivity(), permissions);
					if (result) {
						Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
						intent.setComponent(new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
						getActivity().sendBroadcast(intent);
					}

				}
			}, null, permissions);
			// Today's date is saved as soon as the request is issued, whatever the user answers.
			AppPreferences.getInstance().setString("KEY_STR_PERMISSION_CONTACTS_DATE", now);
		}
	}

	/**
	 * Opens AuthoritySettersActivity with type 0; when it returns, onActivityResult broadcasts a
	 * contact change whatever the result code.
	 */
	private class AuthorityClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			Intent authorityIntent = new Intent(hostActivity, AuthoritySettersActivity.class);
			authorityIntent.putExtra("type", 0);
			startActivityForResult(authorityIntent, REQUEST_AUTHORITY);
		}

	}

	/**
	 * Holds the fragment only through a WeakReference, so a pending message does not keep it
	 * alive; messages are dropped if the fragment has been collected or is no longer added.
	 */
	private static class ContactHandler extends Handler {

		private WeakReference<ActivityPhoneBook> activityRef;

		private ContactHandler(ActivityPhoneBook activity) {
			this.activityRef = new WeakReference<ActivityPhoneBook>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ActivityPhoneBook activity = activityRef.get();
			if (activity == null)
				return;
			if (!activity.isAdded())
				return;
			switch (msg.what) {
			case MSG_CONTACTS_LOADED:
				// The loaded list replaces the contacts field outright, and the block that follows
				// wires the alphabet bar, builds or refreshes the adapter and installs the
				// item-click and scroll listeners.
				activity.contacts = (List<ContactInPhoneBook>) msg.obj;
				if (activity.contacts.size() >= 0) {
					activity.alphaBar.setContainerLayout((RelativeLayout) activity.rootView.findViewById(R.id.rl_contacts));
					activity.alphaBar.setListView(activity.listView);
					activity.alphaBar.setVisibility(View.VISIBLE);
					activity.refreshContactList();
					activity.listView.setOnItemClickListener(activity);
					activity.currentAlphaView = (TextView) activity.rootView.findViewById(R.id.tv_currentAlpha);
					// The floating header starts at "#" until the first scroll callback sets the
					// real letter.
					activity.currentAlphaView.setText("#");
					activity.scrollListener = activity.new ContactScrollListener();
					activity.listView.setOnScrollListener(activity.scrollListener);
				}
				activity.updateEmptyState();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the outer contacts field directly, so whenever that list is replaced, rebuildIndex and
	 * notifyDataSetChanged must follow, which is what refreshContactList does; the constructor
	 * ignores its context argument.
	 */
	private class ContactAdapter extends BaseAdapter {
		public ContactAdapter(Context context) {
			rebuildIndex();
		}

		/**
		 * Builds two maps. sectionIndices numbers first name characters in the order they first
		 * appear, so "Ann", "Amy", "Bob" give A→0 and B→1. letterPositions records the first list
		 * position of each getFirstLetter value (A→0, B→2) for the alphabet bar. The contact count
		 * then updates the search hint and is broadcast to the search screen's count receiver.
		 */
		public void rebuildIndex() {
			synchronized ("alphaIndexer") {
				sectionIndices.clear();
				int sectionId = 0;
				for (int i = 0; i < contacts.size(); i++) {

					String name = contacts.get(i).getName();
					// An empty name keeps "" as its key, and getView computes the same key when it
					// looks up the tint.
					if (name.length() > 0) {
						name = name.substring(0, 1);
					}
					if (!sectionIndices.containsKey(name)) {
						sectionIndices.put(name, sectionId);
						sectionId++;
					}
				}

				letterPositions = new HashMap<String, Integer>();
				for (int i = 0; i < contacts.size(); i++) {
					String s = contacts.get(i).getFirstLetter();
					if (!letterPositions.containsKey(s)) {
						letterPositions.put(s, i);
					}
				}

				alphaBar.setAlphaIndexer(letterPositions);
				String value = String.valueOf(contacts.size());
				searchEdit.setHint(hostActivity.getString(R.string.contacts_num, value));
				Intent i = new Intent("com.obvetro.mythcall.ui.SearchContactActivity.ContactNumChangeReceiver");
				i.putExtra("ContactNumHint", value);
				hostActivity.sendBroadcast(i);

			}
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			// Recycled rows reuse their holder; a new holder gets its own avatarBuffer sized like
			// defaultAvatar, so tinting never draws into a shared bitmap.
			if (convertView == null) {
				convertView = View.inflate(hostActivity, R.layout.listview_phonebook_item, null);
				holder = new ContactViewHolder();
				holder.firstLetterView = (TextView) convertView.findViewById(R.id.tv_firstLetter);
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_touxiang);
				holder.nameView = (MarqueeTextView) convertView.findViewById(R.id.mtv_name);
				holder.avatarBuffer = Bitmap.createBitmap(defaultAvatar.getWidth(), defaultAvatar.getHeight(),
						defaultAvatar.getConfig());
				holder.divider = convertView.findViewById(R.id.view_divider);
				convertView.setTag(holder);
				holders.add(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();

			}
			// The pressed-state background is rebuilt on every bind.
			ApiUtil.setViewBackground(convertView, UiStyleUtils.createPressedRoundSelector(Color.WHITE, 285212672, 0));
			String firstLetter = contacts.get(position).getFirstLetter();

			// The letter header appears only when the row's letter differs from the previous
			// row's; position 0 compares against " ", so for the letters A, A, B the headers show
			// at rows 0 and 2.
			String previousLetter = null;
			int prevPos = position - 1;
			if (prevPos >= 0)
				previousLetter = contacts.get(prevPos).getFirstLetter();
			else
				previousLetter = " ";

			if (!previousLetter.equals(firstLetter)) {
				holder.firstLetterView.setVisibility(View.VISIBLE);
				holder.firstLetterView.setText(firstLetter);
			} else {
				holder.firstLetterView.setVisibility(View.GONE);
			}

			// The divider shows only when the next row has the same letter, so for A, A, B it
			// shows at row 0 and is hidden at row 1 (the end of its group) and at row 2 (the last
			// row).
			int nextPos = position + 1;
			if (nextPos <= (contacts.size() - 1)) {
				if (contacts.get(nextPos).getFirstLetter().equals(firstLetter)) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
			} else {
				holder.divider.setVisibility(View.GONE);
			}

			ContactInPhoneBook contact = contacts.get(position);
			String contactId = contact.getContactId(); // 联系人ID
			String name = contact.getName(); // 联系人名字
			holder.contactId = contactId;

			// 准备头像
			holder.avatar.setImageBitmap(null);
			// 与rebuildIndex一致：空名字以自身为索引键
			String sectionKey = name.length() > 0 ? name.substring(0, 1) : name;
			// The tint comes from the section index of the first character, so contacts who share
			// an initial also share a color; the holder keeps it so that onItemClick can pass it
			// on.
			holder.tint = UiStyleUtils.getHarmonizedColor(sectionIndices.get(sectionKey), hostActivity,
					false);

			// The tinted placeholder is drawn first, and loadAvatar replaces it when a photo
			// exists in the cache or arrives from the background task.
			drawTintedAvatar(holder.avatarBuffer, holder.avatar, holder.tint);
			loadAvatar(holder.contactId, holder.avatar);
			holder.nameView.setText(name);

			holder.firstLetterView.setTextSize(compactMode ? 15 : 18);
			holder.nameView.setTextSize(compactMode ? 14 : 16);
			// 如果划到终点就置reloading
			if (position == listView.getLastVisiblePosition()) {
				reloading = false;
			}

			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it is not stable when the list changes.
			return position;
		}
	}

	private static class ContactViewHolder {
		private ImageView avatar;
		private MarqueeTextView nameView;
		private Bitmap avatarBuffer;
		private TextView firstLetterView;
		private String contactId;
		private int tint;
		private View divider;

	}

	private Map<String, Integer> sectionIndices = new HashMap<String, Integer>(); // 联系人字母索引
	private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();

	List<ContactInPhoneBook> contacts = new ArrayList<ContactInPhoneBook>();

	// 加载头像的异步任务
	public class AvatarLoadTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView avatarView;
		private String contactId;

		public AvatarLoadTask(ImageView avatarView) {
			this.avatarView = avatarView;
		}

		@Override
		protected Bitmap doInBackground(String... contactID) {

			Uri photoUri = ContactsContract.Contacts.CONTENT_URI;
			contactId = contactID[0];
			// The contact id string is parsed as a long to build the contact URI that the photo
			// stream is opened from.
			long id = Long.parseLong(contactID[0]);
			photoUri = ContentUris.withAppendedId(photoUri, id);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(hostActivity.getContentResolver(), photoUri);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A decoded photo is cached, and when there is none a stale cached entry is removed,
			// so a deleted photo does not reappear from the cache.
			synchronized ("mMemoryCache") {
				if (bmp != null)
					putAvatarInCache(String.valueOf(contactID[0]), bmp);
				else if (avatarCache.get(String.valueOf(contactID[0])) != null) {
					avatarCache.remove(String.valueOf(contactID[0]));
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The row may have been rebound to another contact while the photo was loading.
			if (bitmap != null && contactId.equals(avatarView.getTag())) {
				// The photo is cropped to a circle whose diameter is the bitmap's width.
				Bitmap bmp = UiStyleUtils.createCircleBitmap(bitmap, bitmap.getWidth());
				avatarView.setImageBitmap(null);
				avatarView.setImageBitmap(bmp);
			}
		}

	}

	// 联系人滑动监听器
	public class ContactScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// 显示当前头部条目
			if (contacts.size() > 0) {
				currentAlphaView.setVisibility(View.VISIBLE);
				String alpha = contacts.get(firstVisibleItem).getFirstLetter();
				currentAlphaView.setText(alpha);
			} else {
				currentAlphaView.setVisibility(View.GONE);
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Removes any old entry before putting the new one, so the cache accounting drops the old
	 * bitmap's size.
	 */
	public static void putAvatarInCache(String contactId, Bitmap avatar) {
		Bitmap oldAvatar = getCachedAvatar(contactId);
		if (oldAvatar != null) {
			avatarCache.remove(contactId);
		}
		avatarCache.put(contactId, avatar);
	}

	/**
	 * Sets the title, reminder texts and contact-count hint again from the current string
	 * resources; searchEdit must already exist, which onCreate ensures.
	 */
	public void refreshTexts() {
		if (titleView != null) {
			titleView.setText(R.string.title_contact);
		}
		if (problemView != null) {
			String spe = getString(R.string.your_contact_priority_is_ban);
			problemView.setText(spe);
		}
		if (solveButton != null) {
			solveButton.setText(getString(R.string.click_to_solve));
		}
		String value = String.valueOf(contacts.size());
		searchEdit.setHint(hostActivity.getString(R.string.contacts_num, value));
	}

	/**
	 * The title bar is recolored only when the status bar is not skipped, and notifyDataSetChanged
	 * rebinds the visible rows, which recomputes their tints.
	 */
	public void applyThemeColor(int color) {
		if (insertView != null) {
			insertView.setBackgroundColor(color);
		}
		if (!UiStyleUtils.statusBarSkipped) {
			titleBar.setBackgroundColor(color);
		}

		if (alphaBar != null)
			alphaBar.refreshColor();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (solveButton != null) {
			int radius = UiStyleUtils.dpToPixel(hostActivity, 10);
			StateListDrawable draw = UiStyleUtils.createPressedRoundSelector(color, UiStyleUtils.withAlpha(color, 125),
					radius);
			ApiUtil.setViewBackground(solveButton, draw);
		}
	}

	/**
	 * The tag is set before any load so AvatarLoadTask can tell whether the row still shows this
	 * contact. A cache hit is drawn as a circle at once; a miss or a reload starts a task, and
	 * until it finishes the tinted placeholder stays.
	 */
	public void loadAvatar(String mContactId, ImageView av) {
		Bitmap bitmap = ActivityPhoneBook.getCachedAvatar(String.valueOf(mContactId));
		av.setTag(mContactId);
		if (bitmap == null || reloading) {
			new AvatarLoadTask(av).execute(mContactId); // 执行异步任务
		} else {
			Bitmap circularAvatar = UiStyleUtils.createCircleBitmap(bitmap, bitmap.getWidth());
			av.setImageBitmap(null);
			av.setImageBitmap(circularAvatar);
		}
	}

	/**
	 * Returns true only when it actually moved the list; it returns false if the list is already
	 * at the top or has not been created.
	 */
	public boolean scrollListToTop() {
		if (listView != null) {
			if (listView.getFirstVisiblePosition() != 0) {
				listView.setSelection(0);
				return true;
			}

		}
		return false;
	}

	private boolean reloading = false;

	/**
	 * Does nothing until initContactsPage has set alphaBar. The query and sort run on the calling
	 * thread, and the list swap and refresh are posted to the UI thread; reloading forces fresh
	 * photo loads until the last visible row is rebound.
	 */
	public void reloadContacts() {
		if (alphaBar != null) {
			reloading = true;
			final List<ContactInPhoneBook> loadedContacts = ContactsWrapper.getInstance().getAllContactsList(
					hostActivity);
			Collections.sort(loadedContacts);
			hostActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					contacts.clear();
					contacts = loadedContacts;
					refreshContactList();
					updateEmptyState();
				}
			});
		}
	}

	/**
	 * The first call creates the adapter, whose constructor builds the index; later calls rebuild
	 * the index and notify the list.
	 */
	private void refreshContactList() {
		if (alphaBar != null) {
			if (adapter == null) {
				adapter = new ContactAdapter(hostActivity);
				listView.setAdapter(adapter);
			} else {
				adapter.rebuildIndex();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * With zero contacts, the search box and list are hidden and the reminder panel is shown,
	 * being built the first time it is needed; otherwise the reverse.
	 */
	private void updateEmptyState() {
		if (contacts.size() <= 0) {
			searchLayout.setVisibility(View.GONE);
			contactsLayout.setVisibility(View.GONE);
			if (remindLayout == null) {
				initRemindPanel();
			}
			remindLayout.setVisibility(View.VISIBLE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			contactsLayout.setVisibility(View.VISIBLE);
			if (remindLayout != null) {
				remindLayout.setVisibility(View.GONE);
			}
		}
	}

	private View rootView;
	private boolean compactMode = false;
	private List<View> remindPages = new ArrayList<View>();

	public ActivityPhoneBook() {
		instance = this;
	}

	@TargetApi(12)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is stored here because onCreate and nearly every later method use it.
		hostActivity = (Activity) context;
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.iv_add_contact) {
			try {
				Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
				insert.putExtra(ContactsContract.Intents.Insert.PHONE, "");
				startActivityForResult(insert, REQUEST_INSERT_CONTACT);
			} catch (ActivityNotFoundException anf) {
				String msgFailCall = getString(R.string.phonebook_fail_to_calladd);
				WarningDialog.showToastWithAnim(hostActivity, msgFailCall, R.style.ToastAnim,
						Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.iv_bak) {
			Bitmap bmp = UiStyleUtils.getBlurredBottomBar(hostActivity);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmp);
			Intent i = new Intent(getActivity(), BakContactActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole view tree here rather than in onCreateView, and also sets searchEdit
		// and handler, which initContactsPage needs later.
		super.onCreate(savedInstanceState);
		themeColor = UiStyleUtils.getCurrentBaseColor(hostActivity);
		rootView = View.inflate(hostActivity, R.layout.activity_phonebook, null);
		adjustView = rootView.findViewById(R.id.v_adjust);
		adjustView.setBackgroundColor(themeColor);
		compactMode = UiStyleUtils.isHighDensity(hostActivity);
		AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		RelativeLayout rl_titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_titleBar);
		MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
		rl_titleBar.getLayoutParams().height = UiStyleUtils.dpToPixel(hostActivity, 50);
		rl_titleBar.setVisibility(View.VISIBLE);
		titleBar = rl_titleBar;
		titleView = (TextView) rl_titleBar.findViewById(R.id.tv_title);
		UiStyleUtils.applyTitleBarStyle(getActivity(), titleBar, titleView, null, null);
		insertView = rootView.findViewById(R.id.v_insert);
		// The status-bar spacer is shown, colored and sized to the status bar height only when the
		// status bar is not skipped.
		if (UiStyleUtils.statusBarSkipped) {
			insertView.setVisibility(View.GONE);
		} else {
			insertView.setVisibility(View.VISIBLE);
			insertView.setBackgroundColor(themeColor);
			insertView.getLayoutParams().height = UiStyleUtils.getStatusBarHeight(getActivity());
		}
		addContactButton = (ImageView) rl_titleBar.findViewById(R.id.iv_add_contact);
		// Title icons are dark grey when the status bar is skipped and white otherwise.
		int normalIconColor = UiStyleUtils.statusBarSkipped ? 0xFF545454 : 0xFFFFFFFF;
		StateListDrawable draw = UiStyleUtils.createIconSelector(getContext(), normalIconColor, 0x00FFFFFF,
				R.drawable.phonebook_addcontact_normal);
		addContactButton.setImageDrawable(draw);
		addContactButton.setOnClickListener(this);
		bakButton = (ImageView) titleBar.findViewById(R.id.iv_bak);
		bakButton.setOnClickListener(this);
		normalIconColor = UiStyleUtils.statusBarSkipped ? 0xFF545454 : 0xFFFFFFFF;
		draw = UiStyleUtils.createIconSelector(getContext(), normalIconColor, 0x00666666, R.drawable.phonebook_bak);
		bakButton.setImageDrawable(draw);
		searchEdit = (EditText) rootView.findViewById(R.id.et_search);
		GradientDrawable bg = UiStyleUtils.createRoundRectDrawable(0x11000000, 0xFFF7F7F7, 1, new float[] { UiStyleUtils.dpToPixel(
				hostActivity,
				5) });
		ApiUtil.setViewBackground(searchEdit, bg);
		handler = new ContactHandler(ActivityPhoneBook.this);
		searchEdit.setTextSize(compactMode ? 11 : 13);
		viewCreated = true;
	}

	@Override
	public void onDestroy() {
		// Clears the images held by every row holder and reminder page, then asks the VM to run
		// garbage collection.
		super.onDestroy();
		if (holders != null) {
			for (int i = 0; i < holders.size(); i++) {
				holders.get(i).avatar.setImageBitmap(null);
			}
		}
		if (remindPages != null) {
			for (int i = 0; i < remindPages.size(); i++) {
				ImageView contactRemindBg = (ImageView) remindPages.get(i).findViewById(R.id.iv_remind);
				contactRemindBg.setImageBitmap(null);
			}
		}

		System.gc();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long ID) {

		ContactViewHolder holder = (ContactViewHolder) v.getTag();
		String contactId = holder.contactId;
		int color = holder.tint;

		Intent detailActivity = new Intent(hostActivity, ActivityContactDetail.class);
		Bundle b = new Bundle();
		b.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
		b.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, color);
		detailActivity.putExtras(b);

		startActivityForResult(detailActivity, REQUEST_CONTACT_DETAIL);
	}

	@Override
	public void onPause() {
		super.onPause();

		HomeActivity homeActivity = (HomeActivity) getActivity();
		onPhonebookTab = (homeActivity.getCurrentPageIndex() == HomeTabType.PHONEBOOK.index);
		if (onPhonebookTab) {
			hideTitleButtons();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		HomeActivity homeActivity = (HomeActivity) getActivity();
		onPhonebookTab = (homeActivity.getCurrentPageIndex() == HomeTabType.PHONEBOOK.index);
		if (onPhonebookTab) {
			onSuccess();
		}
	}

	public void hideTitleButtons() {
		super.onFailure();

		if (addContactButton != null) {
			addContactButton.setVisibility(View.GONE);
			bakButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTACT_DETAIL) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
				intent.setComponent(new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
				hostActivity.sendBroadcast(intent);
			}
		} else if (requestCode == REQUEST_INSERT_CONTACT || requestCode == REQUEST_AUTHORITY) {
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
			hostActivity.sendBroadcast(intent);

		}
	}

	/**
	 * Runs on every onSuccess; two worker threads reload remote data, and the second then shows
	 * the announcement on the UI thread.
	 */
	public void loadAuxiliaryData() {
		listView.requestFocus();
		new Thread() {
			@Override
			public void run() {
				ActivityLauncher.reloadVipLevels(hostActivity);
			}

		}.start();

		new Thread() {
			@Override
			public void run() {
				ActivityLauncher.reloadBalance(hostActivity);
				ActivityLauncher.reloadSystemParams(hostActivity);
				hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						BaseActivity.showAnnouncement(getActivity());
						AppPreferences pref = AppPreferences.getInstance();
						pref.getBooleanOr("remind_to_click_find", false);
						pref.getBooleanOr("remind_to_click_wo", AppPreferences.IS_VERSION_14);
					}
				});

			}
		}.start();
	}

	@Override
	public void onSuccess() {
		super.onSuccess();
		if (!viewCreated || !isAdded())
			return;

		if (contactLoadState == 0) {
			contactLoadState = 1;
			initContactsPage();
			contactLoadState = 2;
		}
		loadAuxiliaryData();

		if (addContactButton != null) {
			addContactButton.setVisibility(View.VISIBLE);
			bakButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Pages come from remindPages, and instantiateItem returns the page view itself, so
	 * isViewFromObject is an identity check.
	 */
	private class RemindPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return remindPages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(remindPages.get(position));
			return remindPages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(remindPages.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Looks the key up in the static cache, which must already have been created by
	 * initContactsPage.
	 */
	public static Bitmap getCachedAvatar(String contactId) {
		return avatarCache.get(contactId);
	}

	public static ActivityPhoneBook getInstance() {
		return instance;
	}

	/**
	 * extractAlpha gives an alpha-only copy of the default avatar, and drawing it with a colored
	 * paint fills the silhouette with the tint inside the holder's buffer; the temporary alpha
	 * copy is recycled once it has been drawn.
	 */
	private void drawTintedAvatar(Bitmap avatarBuffer, ImageView avatarView, int color) {
		Canvas avatarParser = new Canvas(avatarBuffer);
		Paint colorPatcher = new Paint();
		colorPatcher.setColor(color);
		colorPatcher.setAntiAlias(true);
		colorPatcher.setFilterBitmap(true);
		colorPatcher.setDither(true);
		Matrix matrix = new Matrix();

		Bitmap alphaChanel = defaultAvatar.extractAlpha();
		avatarParser.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		avatarParser.drawBitmap(alphaChanel, matrix, colorPatcher);
		avatarView.setImageBitmap(null);
		avatarView.setImageBitmap(avatarBuffer);
		alphaChanel.recycle();
	}

}
