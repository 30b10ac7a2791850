package com.obvetro.mythcall.ui;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.DobberUtil;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.DialKeyShadow;
import com.obvetro.mythcall.widget.Numpad;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.PrefKeys;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * This is the dial screen: a call-log list with a search header, a title bar holding the typed
 * number, a per-row action bar on long press, and receivers for call state and in-app broadcasts.
 */
public class ActivityDialer extends BaseFragment implements View.OnClickListener, AddressText.AddressTextListener
{
	public static final int ITEM_LIMIT = 5;

	private static Timer autoScrollTimer;
	private RelativeLayout dialPanel;
	private TextView bottomText, titleView, addressHint, tipText, digitLabel,
		letterLabel, durationText, newContactText, hintText, addContactText;
	private DialerActionReceiver actionReceiver;
	private PhoneStateReceiver callStateReceiver;
	private AddressText addressText;
	private RotateAnimation rotateAnimation;
	private ScaleAnimation scaleAnimation;
	private DialKeyShadow dialKeyShadow;
	private ListView recentList;
	private RelativeLayout searchLayout;
	private DialerHandler uiHandler;
	private EditText numberInput;
	private Bitmap dialOutIcon, dialInIcon, defaultBitmap;
	private Drawable normalDrawable, pressedDrawable, selectedBackground, answerDrawable, muteDrawable, deleteIcon;
	private HorizontalScrollView dialpadScroll;
	private List<CallLogViewHolder> items = new ArrayList<CallLogViewHolder>();
	private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();
	private LinearLayout emptyContactLayout;
	private ListView contactList;
	private View headerView;
	private Vibrator vibrator;
	public Activity hostActivity;
	private Numpad numpad;
	private DialPagerAdapter dialPagerAdapter;
	private CallLogAdapter callLogAdapter;
	private SharedPreferences preferences;
	private TelephonyManager telephonyManager;
	private View adjustView;
	private int themeColor;
	private DialMethodPopup contactMenu;
	private Drawable defaultAvatarDrawable;
	private Bitmap avatarBitmap2, avatarBitmap;
	private boolean compactLayout = false;

	/**
	 * This adds nothing to BounceInterpolator; as an inner class, each instance holds a reference
	 * to the fragment.
	 */
	public class DefaultBounceInterpolator extends BounceInterpolator {
	}

	/**
	 * This binds the dial screen's views, builds its icons on a worker thread, and registers its
	 * broadcast receivers. hostActivity must already be set, because it is used directly from the
	 * first line.
	 */
	private void setupViews(View view)
	{
		compactLayout = UiStyleUtils.isHighDensity(hostActivity);
		themeColor = UiStyleUtils.getCurrentBaseColor(hostActivity);
		numpad = (Numpad) view.findViewById(R.id.Dialer);
		dialPanel = (RelativeLayout) view.findViewById(R.id.rl_title);
		adjustView = view.findViewById(R.id.v_adjust);
		adjustView.setBackgroundColor(themeColor);
		dialPanel.getLayoutParams().height = UiStyleUtils.dpToPixel(hostActivity, 50);
		bottomText = (TextView) dialPanel.findViewById(R.id.tv_title);
		UiStyleUtils.applyTitleBarStyle(this.getActivity(), dialPanel, bottomText, null,
				null);
		titleView = (TextView) dialPanel.findViewById(R.id.tv_progress);
		titleView.setText("");

		addressText = (AddressText) dialPanel.findViewById(R.id.addressText);
		addressText.setInputNumberChangedListener(this);
		addressText.getPaint().setFakeBoldText(true);
		numpad.onAddressSelected(addressText, hostActivity);

		searchLayout = (RelativeLayout) dialPanel.findViewById(R.id.rl_toutiao);
		// The animations are created only when the country code is "86". Outside that branch,
		// scaleAnimation and rotateAnimation stay null.
		if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
			if (!MyApplication.getInstance().getChannel().equals("小米")) {
				searchLayout.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.GONE);
			}
			final ImageView icon = (ImageView) dialPanel.findViewById(R.id.iv_remind_toutiao);
			icon.setVisibility(View.GONE);
			if (!UiStyleUtils.statusBarSkipped) {
				ApiUtil.setViewBackground(icon, UiStyleUtils.createStrokedOvalDrawable(Color.rgb(0xff, 0x3e, 0x3e), Color.WHITE, UiStyleUtils.dpToPixel(getActivity(), 1)));
			} else {
				ApiUtil.setViewBackground(icon, UiStyleUtils.createOvalDrawable(Color.rgb(0xff, 0x3e, 0x3e)));
			}


			// The view grows from half size to full size around its own centre, with a bounce,
			// over 500 ms.
			scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setInterpolator(new DefaultBounceInterpolator());
			scaleAnimation.setDuration(500);

			// The swing runs from -30° to 30° and back. With REVERSE and four repeats, that makes
			// five 125 ms passes, 625 ms in all.
			rotateAnimation = new RotateAnimation(-30f, 30f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			rotateAnimation.setDuration(125);
			rotateAnimation.setRepeatMode(Animation.REVERSE);
			rotateAnimation.setRepeatCount(4);

			DobberUtil.loadDobber(hostActivity, "", searchLayout);
		} else {
			searchLayout.setVisibility(View.GONE);
		}


		addressHint = (TextView) dialPanel.findViewById(R.id.tv_guishudi);

		// When the status bar is skipped, the title text is black; otherwise it is white over the
		// theme colour.
		if (UiStyleUtils.statusBarSkipped) {
			addressText.setTextColor(ApiUtil.getAppColor(R.color.Black));
			addressHint.setTextColor(ApiUtil.getAppColor(R.color.Black));
		} else {
			addressText.setTextColor(Color.WHITE);
			addressHint.setTextColor(Color.WHITE);
		}

		uiHandler = new DialerHandler(this);
		// 在后台线程中准备图标，完成后通知界面刷新
		new Thread() {
			@Override
			public void run()
			{
				final int iconPadding = UiStyleUtils.dpToPixel(hostActivity, 5), iconSize = UiStyleUtils.dpToPixel(hostActivity, 15);
				avatarBitmap2 = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_notification, themeColor);
				avatarBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_missed, themeColor);
				dialOutIcon = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_dialout, 0xffcccccc);
				dialInIcon = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_dialin, 0xffcccccc);
				defaultBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.searchcontact_detail, themeColor);
				pressedDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_edit);
				// Each icon is iconSize square, shifted down by iconPadding. At a density of 2,
				// that gives a 30 px icon with bounds (0, 10, 30, 40).
				pressedDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				normalDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_save);
				normalDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				selectedBackground = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_duplicate);
				selectedBackground.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				answerDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_message);
				answerDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				muteDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_protect);
				muteDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				deleteIcon = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_delete);
				deleteIcon.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				defaultAvatarDrawable = ApiUtil.getCompatDrawable(hostActivity, R.drawable.dialer_shortcut);
				defaultAvatarDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				uiHandler.sendEmptyMessage(4);
			};
		}.start();

		RelativeLayout bohaoLayout = (RelativeLayout) view.findViewById(R.id.rl_bohao);
		bohaoLayout.setOnClickListener(this);
		dialKeyShadow = (DialKeyShadow) view.findViewById(R.id.dialKeyShadow);

		hintText = (TextView) view.findViewById(R.id.tv_more_new);

		view.findViewById(R.id.rl_more).setOnClickListener(this);

		recentList = (ListView) view.findViewById(R.id.dialoldcalllist);

		headerView = View.inflate(hostActivity, R.layout.header_dialer_searchbox, null);
		numberInput = (EditText) headerView.findViewById(R.id.edit_input_number);

		final GradientDrawable inputBackground = UiStyleUtils.createRoundedRect(Color.WHITE, UiStyleUtils.dpToPixel(hostActivity, 5));
		ApiUtil.setViewBackground(numberInput, inputBackground);

		setupNoteBanner();

		showAnnouncement();

		// TYPE_NULL keeps the soft keyboard from opening. The touch listener also consumes every
		// event, so the box never takes focus or shows a cursor. Lifting the finger is turned into
		// a click, which opens the search screen.
		numberInput.setInputType(InputType.TYPE_NULL);
		numberInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});

		numberInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The blurred bar is put in the cache before startActivity, so it is already
				// stored when the search screen starts.
				final Bitmap source = UiStyleUtils.getBlurredBottomBar(hostActivity);
				BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", source);

				Intent intent = new Intent(hostActivity, SearchCalllogActivity.class);
				startActivity(intent);
				hostActivity.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			}
		});

		recentList.addHeaderView(headerView);
		recentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long id)
			{
				// The search box is added as a list header, so it takes adapter position 0 and
				// every call-log row sits one higher than its index. Subtracting one maps the tap
				// back to the row index; a long press on the header itself becomes -1.
				position = position - 1;
				/* 如果弹框已经出来，点击其他地方就消失 */
				if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE)
				{
					hideSuggestions();
				}
				else
				{
					// This locks on an interned string literal, so it shares one lock with every
					// other block in the process that synchronizes on "t9ContactsLoaded".
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							String name = getItemName(position);
							String number = getItemNumber(position);
							final int contactId = ContactsHelper.getInstance().getContactId(name, number);

							// Only -1 builds the bar with a Save button, and only values other
							// than -1 and -2 build it with Edit. A result of -2 leaves the bar
							// hidden and the long press still returns true.
							if (contactId == -1) { // 通讯录中找不到
								// 显示并构造底部编辑地址薄的tab
								dialpadScroll = (HorizontalScrollView) view
										.findViewById(R.id.in_friend);
								dialpadScroll.setVisibility(View.VISIBLE);
								final TextView editButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_edit);
								TextView duplicateButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_duplicate);
								TextView answerButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_message); // 撰写短信
								TextView muteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_protect);
								TextView deleteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_delete);
								TextView shortcutButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_shortcut); // 极速拨号

								// 保存
								editButton.setCompoundDrawables(null, normalDrawable, null, null);
								editButton.setText(R.string.save);
								duplicateButton.setCompoundDrawables(null, selectedBackground,
										null, null);
								answerButton.setCompoundDrawables(null, answerDrawable, null, null);
								muteButton.setCompoundDrawables(null, muteDrawable, null, null);
								deleteButton.setCompoundDrawables(null, deleteIcon, null, null);
								shortcutButton.setCompoundDrawables(null, defaultAvatarDrawable, null, null);

								int lastPos = recentList.getLastVisiblePosition();
								int firstPos = recentList.getFirstVisiblePosition();
								// If the pressed row is the last or second-to-last visible one,
								// the list jumps two rows down so the row stays visible above the
								// action bar. For example, with rows 3 to 9 visible and row 9
								// pressed, the selection moves to 5.
								if (lastPos == position || lastPos - 1 == position) {
									recentList.setSelection(firstPos + 2);
								}

							} else if (contactId != -2) { // 通讯录中查到
								// 显示并构建底部编辑地址薄的tab，已经存在就显示编辑
								dialpadScroll = (HorizontalScrollView) view
										.findViewById(R.id.in_friend);
								dialpadScroll.setVisibility(View.VISIBLE);
								final TextView editButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_edit);
								TextView duplicateButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_duplicate);
								TextView answerButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_message); // 撰写短信
								TextView muteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_protect);
								TextView deleteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_delete);
								TextView shortcutButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_shortcut); // 极速拨号

								// 编辑
								editButton.setCompoundDrawables(null, pressedDrawable, null, null);
								editButton.setText(R.string.edit);
								duplicateButton.setCompoundDrawables(null, selectedBackground,
										null, null);
								answerButton.setCompoundDrawables(null, answerDrawable, null, null);
								muteButton.setCompoundDrawables(null, muteDrawable, null, null);
								deleteButton.setCompoundDrawables(null, deleteIcon, null, null);
								shortcutButton.setCompoundDrawables(null, defaultAvatarDrawable, null, null);

								int lastPos = recentList.getLastVisiblePosition();
								int firstPos = recentList.getFirstVisiblePosition();
								if (lastPos == position || lastPos - 1 == position) {
									recentList.setSelection(firstPos + 2);
								}

							}
						}
					}
				}
				return true;
			}
		});
		recentList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any change of scroll state, including the start of a fling, closes the
				// suggestion bar.
				hideSuggestions();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
			}
		});
		recentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				// Same header offset as the long-press handler: adapter position minus one gives
				// the call-log row index, and a tap on the header gives -1.
				position = position - 1;
				if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE)
				{
					hideSuggestions();
				}
				else
				{
					final String number = getItemNumber(position);
					setDialerVisible(false);

					// Domestic numbers, when callback is enabled, are dialled at once or after the
					// national-call dialog. The dialog is skipped if the user chose not to be
					// reminded or national dialling is off.
					if (!StringMatcher.isInternationalNumber(number) && FeatureFlags.isCallbackEnabled())
					{
						if ((Boolean) SharedPrefsHelper.get(getActivity(), PrefKeys.NationalDialogKeys.NOT_REMIND, false)
								|| !FeatureFlags.isNationalDialEnabled())
						{
							dialNumber(getActivity(), number);
						}
						else
						{
							new CallNationalDialog(getActivity(), new CallNationalDialog.OnOkListener()
							{
								@Override
								public void onOk()
								{
									dialNumber(getActivity(), number);
								}
							}).show();
						}
					}
					else
					{
						// 首次启动尚未成功时，先进入引导页
						if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key"))
						{
							getActivity().startActivity(new Intent(getActivity(), EntryActivity.class));
							getActivity().overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
							return;
						}

						// 弹出拨号方式选择框
						if (contactMenu == null) {
							contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
						}
						contactMenu.show(view, number);
					}
				}
			}
		});
		// Returning false lets the list keep handling scrolls and item clicks, while any touch
		// still hides the dial pad.
		recentList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				setDialerVisible(false);
				return false;
			}
		});

		contactList = (ListView) view.findViewById(R.id.dial_contactlist);
		contactList.setVisibility(View.GONE);
		contactList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}

				setDialerVisible(false);
				return false;
			}
		});
		emptyContactLayout = (LinearLayout) view.findViewById(R.id.ll_stranger_menu);
		emptyContactLayout.setVisibility(View.GONE);

		tipText = (TextView) view.findViewById(R.id.tv_duanxin);
		tipText.setOnClickListener(this);

		digitLabel = (TextView) view.findViewById(R.id.tv_dial_system);
		digitLabel.setOnClickListener(this);

		letterLabel = (TextView) view.findViewById(R.id.tv_wangluozhibo);
		// The label is hidden when callback is enabled, but it still gets the click listener.
		if (FeatureFlags.isCallbackEnabled()) {
			letterLabel.setVisibility(View.GONE);
		}
		letterLabel.setOnClickListener(this);

		durationText = (TextView) view.findViewById(R.id.tv_wangluohuibo);
		durationText.setOnClickListener(this);

		newContactText = (TextView) view.findViewById(R.id.tv_xinzenglianxiren);
		newContactText.setOnClickListener(this);

		addContactText = (TextView) view.findViewById(R.id.tv_add2lianxiren);
		addContactText.setOnClickListener(this);

		actionReceiver = new DialerActionReceiver();
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.ShowUserNote");
		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao");

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED");
		filter.setPriority(0);
		// Both receivers are registered on hostActivity, so they are bound to that context and
		// must be unregistered from it.
		hostActivity.registerReceiver(actionReceiver, filter);

		vibrator = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);

		callStateReceiver = new PhoneStateReceiver();
		IntentFilter stateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		hostActivity.registerReceiver(callStateReceiver, stateFilter);

		// The callback flag is reset to false each time the views are set up.
		AppPreferences.getInstance().setBooleanObject(
				"From_Callback", false);
		updateTabStyles();
		updateTextSizes();
	}
}
