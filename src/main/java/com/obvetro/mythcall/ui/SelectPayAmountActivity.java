/*
 * Runs the pay screen. The user picks a sell package and enters a target phone number with a
 * country code, typed or picked from contacts, and the screen then handles whatever payment result
 * comes back. onCreate builds and sizes the views and derives vipLevel and amountGap from the
 * cached balance. It then starts PreloadTask, which loads the cached packages and available
 * activities on a worker thread and hands them to updateAvailableActivities. That method posts
 * UiUpdateTask to the UI thread, which dismisses the loading dialog and attaches or refreshes the
 * list. onActivityResult branches on four request codes: a contact change, a pay_result payment
 * return, a contact pick, and a PayPal confirmation that PaypalVerifyTask checks with the server.
 * Every nested helper class keeps a reference to the activity and reads or writes its
 * package-private fields directly.
 */
package com.obvetro.mythcall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.SellPackage;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BalanceUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.ResUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.AlertDialog;
import com.obvetro.mythcall.widget.ChoiceDialog;
import com.obvetro.mythcall.widget.CountryPickerDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.SlidingPanel;
import com.obvetro.mythcall.widget.WarningDialog;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPayAmountActivity extends BaseActivity implements View.OnClickListener
{
	private RelativeLayout headerLayout;
	TextView countryCodeView;
	private TextView titleView;
	private TextView exchangeCodeView;
	private TextView chargeButton;
	private TextView contactNameView;
	private ImageView contactPickButton;
	EditText phoneEdit;
	LoadingDialog loadingDialog;
	private LinearLayout backButton;
	private ScrollListener scrollListener;

	SlidingPanel slidingPanel;
	TextView balanceView;
	LinearLayout amountLayout;
	ListView amountList;
	private TextView tipView;
	TextView rateView;

	/**
	 * Level state with sentinels: vipLevel is -2 when the balance info or level table is
	 * unavailable, and otherwise holds the parsed level.
	 */
	int vipLevel;
	/**
	 * Amount still to pay to reach the next level. It is -2 when the level data is unavailable and
	 * -1 at the top level. For example, a next-level threshold of 100 with 60 already paid gives
	 * 40.
	 */
	int amountGap;
	private ChargeReceiver chargeReceiver;
	private Bitmap screenshot;// 截屏
	Bitmap adBitmap;
	int styleId;
	boolean isTablet = false;

	AvailableActivities availableActivities;
	ListAdapter listAdapter;

	/**
	 * Replaced as a whole by PreloadTask. ListAdapter reads it by position on every call, so rows
	 * follow whichever list is assigned last.
	 */
	List<SellPackage> packages = new ArrayList<SellPackage>();
	String pendingText = "";

	// store the last pause time
	protected long lastPauseTime;

	// if needs refresh when resume
	protected boolean needsRefresh;

	FinalActivity.PayAmountAdapter amountAdapter;

	/**
	 * Stays null until a row is tapped in ListAdapter. It is read when a pay_result success
	 * arrives and when PaypalVerifyTask sends the package id.
	 */
	SellPackage selectedPackage;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	static SelectPayAmountActivity instance;
	/**
	 * Production PayPal configuration, shared by every instance and handed to PayPalService in
	 * onCreate.
	 */
	static PayPalConfiguration payPalConfig = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
			.clientId("YOUR_PAYPAL_CLIENT_ID").merchantName("Example Merchant")
			.merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
			.merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));

	public Bitmap getAdBitmap()
	{
		return adBitmap;
	}

	public static SelectPayAmountActivity getInstance()
	{
		return instance;
	}

	public Bitmap getScreenshot()
	{
		return screenshot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2130903083);
		instance = this;
		listAdapter = new ListAdapter(this);

		// The receiver is registered on the application context. onDestroy must unregister it on
		// that same context, and it does.
		chargeReceiver = new ChargeReceiver(this);
		IntentFilter filter = new IntentFilter("com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE");
		getApplicationContext().registerReceiver(chargeReceiver, filter);
		styleId = UiStyleUtils.getThemeColor(this);
		isTablet = UiStyleUtils.isHighDensity(this);
		headerLayout = (RelativeLayout) findViewById(R.id.headerlayout);

		// The title bar is 35dp high when the density check matches the dimension resource, and
		// 50dp otherwise.
		if (UiStyleUtils.matchesDensity(this, ResUtils.getDimension(2131427394)))
		{
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
			layoutParam.height = UiStyleUtils.dpToPixel(this, 35.0F);
		}
		else
		{
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
			layoutParam.height = UiStyleUtils.dpToPixel(this, 50.0F);
		}

		titleView = (TextView) findViewById(R.id.title);
		exchangeCodeView = (TextView) findViewById(R.id.exchangecode);
		exchangeCodeView.setOnClickListener(this);

		// ColorStateList takes the first state entry that matches, so pressed (red) must come
		// before not-pressed (gray).
		int[][] states = new int[][]
		{
				{ android.R.attr.state_pressed },
				{ -android.R.attr.state_pressed }
		};

		int[] colors = new int[]
		{ 0xffff0000, 0xff666666 };
		ColorStateList colorStateList = new ColorStateList(states, colors);
		exchangeCodeView.setTextColor(colorStateList);

		balanceView = (TextView) findViewById(R.id.balancetextview);
		amountLayout = (LinearLayout) findViewById(R.id.balancelayout);

		chargeButton = (TextView) findViewById(R.id.chargereward);
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");

		// Country code "86" shows the VIP button and hides the rate view. Every other code does
		// the reverse (see the block at 192).
		if (countryCode.equals("86"))
		{
			ColorStateList csl = UiStyleUtils.createColorStateList(styleId, 0);
			chargeButton.setTextColor(csl);
			chargeButton.setOnClickListener(new VipClickListener(this));
			chargeButton.setVisibility(View.VISIBLE);
		}
		else
		{
			chargeButton.setVisibility(View.GONE);
		}

		amountList = (ListView) findViewById(R.id.amountlist);

		scrollListener = new ScrollListener(this);
		amountList.setOnScrollListener(scrollListener);

		rateView = (TextView) findViewById(R.id.ratetextview);

		if (countryCode.equals("86"))
		{
			rateView.setVisibility(View.GONE);
		}
		else
		{
			rateView.setText(2131297048);
			rateView.setVisibility(View.VISIBLE);
			ColorStateList csl = UiStyleUtils.createColorStateList(Color.BLACK, UiStyleUtils.withTranslucentAlpha(Color.BLACK));
			rateView.setTextColor(csl);
			rateView.setOnClickListener(this);
		}

		backButton = (LinearLayout) findViewById(R.id.backlayout);
		backButton.setOnClickListener(this);
		ImageView backImage = (ImageView) findViewById(R.id.backimage);

		UiStyleUtils.applyTitleBarStyle(this, headerLayout, titleView, exchangeCodeView, backImage);

		// The dialog is shown before the preload thread starts, and UiUpdateTask dismisses it once
		// data arrives.
		loadingDialog = new LoadingDialog(this, styleId, true, true);
		loadingDialog.show();

		PreloadTask preloadTask = new PreloadTask(this);
		preloadTask.start();

		tipView = (TextView) findViewById(R.id.info);
		countryCodeView = (TextView) findViewById(R.id.countrycode);
		countryCodeView.setText("+" + countryCode);
		countryCodeView.setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.phoneedit);

		// The cursor stays hidden until the field is tapped (onClick), and ScrollListener hides it
		// again when the list scrolls.
		phoneEdit.setCursorVisible(false);
		phoneEdit.setOnClickListener(this);

		String phoneText = AppPreferences.getInstance().getPhoneNumber();
		phoneEdit.setText(phoneText);

		contactNameView = (TextView) findViewById(R.id.nametextview);
		contactNameView.setText("");

		contactPickButton = (ImageView) findViewById(R.id.pickcontact);
		contactPickButton.setOnClickListener(this);
		int pickId = 2130837669;
		int pickColor = 0xff959595;
		Bitmap pickBtnImg = UiStyleUtils.getTintedBitmap(this, pickId, pickColor);
		contactPickButton.setImageBitmap(pickBtnImg);

		ReturnBalanceInfo balanceInfo = BalanceUtils.getBalanceInfo(this);
		String levelStr = balanceInfo.getVipLevel();
		SparseIntArray levelAmounts = BalanceUtils.getLevelAmounts(this);
		String paidAmountStr = balanceInfo.getTotalPayAmount();

		// An empty level, an empty level table or an empty paid total marks both values as unknown
		// (-2). VipClickListener refuses to open in that case, and the pay_result branch skips the
		// level-up check.
		if (levelStr.equals("") || levelAmounts.size() <= 0 || paidAmountStr.equals(""))
		{
			vipLevel = -2;
			amountGap = -2;
		}
		else
		{
			vipLevel = Integer.parseInt(levelStr);
			int totalPaidAmount = Integer.parseInt(paidAmountStr);
			int maxLevel = BalanceUtils.getMaxLevel(levelAmounts);

			// Below the top level, the gap is the next level's threshold minus the total paid. At
			// or above the top level there is no next level, so -1 is stored.
			if (vipLevel < maxLevel)
			{
				amountGap = levelAmounts.get(vipLevel + 1) - totalPaidAmount;
			}
			else
			{
				amountGap = -1;
			}
		}

		// Text sizes shrink in proportion once the stored font scale passes 1.125. For example, on
		// a phone with scale 2.0, countryCodeSize becomes 16/2*1.125 = 9 and tipSize becomes
		// 15/2*1.125 = 8.4375, truncated to 8.
		float density = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		double standardDensity = 1.125;
		int countryCodeSize = isTablet ? 14 : 16;
		int tipSize = isTablet ? 13 : 15;
		int infoSize = isTablet ? 12 : 14;

		// 字体缩放超过标准值时，按比例缩小字号
		if (density > standardDensity)
		{
			countryCodeSize = (int) ((countryCodeSize / density) * standardDensity);
			tipSize = (int) ((tipSize / density) * standardDensity);
			infoSize = (int) ((infoSize / density) * standardDensity);
		}

		// PayPalService is started with the shared configuration so that a later PaymentActivity,
		// whose result arrives as request code 4, can use it.
		Intent intent = new Intent(this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
		startService(intent);

		// The country code keeps a fixed size of 15 or 18. Only the other views use the scaled
		// sizes.
		countryCodeView.setTextSize(isTablet ? 15 : 18);
		tipView.setTextSize(countryCodeSize);
		phoneEdit.setTextSize(countryCodeSize);
		contactNameView.setTextSize(countryCodeSize);
		chargeButton.setTextSize(tipSize);
		balanceView.setTextSize(tipSize);
		rateView.setTextSize(tipSize);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The ad bitmap is recycled on every return to the screen, so getAdBitmap may then hand
		// out a recycled bitmap.
		if (adBitmap != null && !adBitmap.isRecycled())
		{
			adBitmap.recycle();
			System.gc();
		}

		// 判断resume时是否需要刷新数据
		if (needsRefresh)
		{

			// Cleared at once so the refresh runs only once per rating trip that RateClickListener
			// arms.
			needsRefresh = false;

			// lastPauseTime is the moment RateClickListener opened the market page. A gap over
			// 8000 ms reloads the activities through ResumeRefreshTask; a shorter gap only shows a
			// tip.
			long reseumTime = System.currentTimeMillis();

			// if the pause is longer than 8 sec, then refresh the available activities
			if (reseumTime - lastPauseTime > 8 * 1000)
			{
				loadingDialog.show();
				ResumeRefreshTask resumeTask = new ResumeRefreshTask(this);
				resumeTask.start();
			}
			else
			{
				String toastMsg = getString(2131297605);
				AlertDialog.showTip(toastMsg);
			}
		}

	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{

		case R.id.backlayout:
			onBackPressed();
			break;

		case R.id.countrycode:
			// The screenshot is taken once and reused by later dialogs through getScreenshot.
			// onDestroy recycles it.
			if (screenshot == null)
				screenshot = UiStyleUtils.takeScreenshot(this);

			ChoiceDialog choicedialog = new ChoiceDialog(this);
			choicedialog.show();

			// PaymentDialogListener writes the chosen country code into countryCodeView.
			choicedialog.setListener(new PaymentDialogListener(this));

			break;

		case R.id.pickcontact:
			phoneEdit.setCursorVisible(false);
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Request code 3 is handled by the contact branch of onActivityResult.
			startActivityForResult(intent, 3);
			break;

		case R.id.phoneedit:

			phoneEdit.setCursorVisible(true);
			break;

		case R.id.ratetextview:

			// availableActivities is assigned only by UiUpdateTask. When getCanCommentGetMin is 1,
			// a dialog comes first, and its OK button (RateClickListener) opens the market and
			// arms the resume refresh. Otherwise the market opens directly and no refresh is
			// armed.
			if (availableActivities.getCanCommentGetMin() == 1)
			{
				String rateStr = getString(2131296786);
				String messageStr = getString(2131297499);
				String powerStr = getString(2131297645);
				String title = getString(2131297497);
				AlertDialog alert = new AlertDialog(this, title, powerStr, messageStr, rateStr, true, true, true, 260, styleId, true, true);
				alert.setListener(new RateClickListener(this));
				alert.show();
			}
			else
			{
				try
				{
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent intentRate = new Intent(Intent.ACTION_VIEW, uri);
					intentRate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentRate);
				}
				catch (Exception e)
				{
					String toast = getString(2131297068);
					AlertDialog.showToast(this, toast, 2131492867, 1);
				}
			}
			break;

		case R.id.exchangecode:
			Intent intentExchange = new Intent(this, ExchangeCodeActivity.class);
			startActivity(intentExchange);
			break;

		}
	}

	@Override
	public void onBackPressed()
	{
		// An open sliding panel is closed first, so back only finishes the screen when no panel is
		// showing.
		if (slidingPanel != null && slidingPanel.isShowing())
		{

			slidingPanel.hide();
		}
		else
		{

			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
		case 1:
			// Request code 1 only rebroadcasts CONTACT_INFO_CHANGED for other listeners.
			sendBroadcast(new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED"));
			break;

		case 2:// 微信等支付的返回码
			if (resultCode == RESULT_OK)
			{
				String result = intent.getExtras().getString("pay_result");
				String errorMsg = intent.getExtras().getString("error_msg"); // 错误码
				String extraMsg = intent.getExtras().getString("extra_msg"); // 错误信息

				if (result.equals("success"))
				{
					// 1.发送充值成功的广播
					// 通知首页刷新
					Intent chargeSuccessIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess");
					// This is true unless the level data was unknown (-2). Combined with amountGap
					// != -1 below, the level-up check runs only below the top level with known
					// data.
					boolean isLevelNoTopLevel = (amountGap == -2) ? false : true;

					// 同时满足条件可以升层:
					// A.未到达顶层
					// B.支付前层数获取成功
					// C.支付的数量>=升层必须购买数量
					// D.支付手机号是自己
					if (amountGap != -1 && isLevelNoTopLevel)
					{
						// Example: amountGap 40 and a package payAmount of 50 passes. If the
						// number paid for is also the user's own, the broadcast carries
						// key_hasLevelImproved, and level 0 additionally stores pref_choose_tc_key
						// "1".
						if (Integer.parseInt(selectedPackage.getPayAmount()) >= amountGap)
						{
							if (phoneEdit.getText().toString().equals(AppPreferences.getInstance().getPhoneNumber()))
							{
								chargeSuccessIntent.putExtra("key_hasLevelImproved", true);

								// 如果当前是未购买的就确定为购买过
								if (vipLevel == 0)
									AppPreferences.getInstance().putString("pref_choose_tc_key", "1");
							}
						}
					}

					// The broadcast goes out whether or not the level-up extra was added.
					sendBroadcast(chargeSuccessIntent);

					// 2.finish the pay screen and go to the home screen
					Intent resultIntent = new Intent(this, TabHomeActivity.class);
					// CLEAR_TOP brings an existing home activity forward and drops the activities
					// above it, then this screen finishes.
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(resultIntent);
					finish();

				}
				else
				{
					// show error msg
					String cancelCause = "";

					// The cause text is chosen in order: a "cancel" result first, then the
					// wx_app_not_installed error code, then a generic cause.
					if (result.equals("cancel"))
					{
						cancelCause = getString(2131297434);
					}
					else if (errorMsg.equals("wx_app_not_installed"))
					{
						cancelCause = getString(2131297441);
					}
					else
					{
						cancelCause = getString(2131296784);
					}

					String title = getString(2131296779);
					String message = getString(2131297436, cancelCause);
					String okText = getString(2131296776);
					String cancelText = getString(2131296778);

					AlertDialog alert = new AlertDialog(this, title, message, okText, cancelText, true, false, true, 260, styleId, true, true);
					alert.show();
					// The raw result, error and extra strings are joined and handed to
					// PayFailLogTask, which runs them on its own thread.
					String errorMsgExtra = "result:" + result + ",errorMsg:" + errorMsg + ",extraMsg:" + extraMsg;
					PayFailLogTask logTask = new PayFailLogTask(this, errorMsgExtra);
					logTask.start();
				}
			}

			break;

		case 3:
			if (resultCode != RESULT_OK)
			{
				break;
			}

			boolean hasData = false;
			Uri phoneUri = intent.getData();
			// The picked contact URI is queried and only its first row is read by readContact.
			Cursor cursor = getContentResolver().query(phoneUri, null, null, null, null);

			if (cursor != null)
			{

				try
				{
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						readContact(cursor);
						hasData = true;
					}
				}
				catch (Exception e)
				{
					String title = getString(2131296779);
					String message = getString(2131297188);
					String okText = getString(2131296849);
					String cancelText = getString(2131296778);

					AlertDialog alert = new AlertDialog(this, title, message, okText, cancelText, true, true, true, 260, styleId, true, true);
					alert.setListener(new ContactErrorListener(this));
					alert.show();
					break;
				}
				finally
				{
					cursor.close();
				}
			}

			// This is reached when the cursor was null or empty, and it shows the same permission
			// dialog.
			if (hasData == false)
			{
				String title = getString(2131296779);
				String message = getString(2131297188);
				String okText = getString(2131296849);
				String cancelText = getString(2131296778);

				AlertDialog alert = new AlertDialog(this, title, message, okText, cancelText, true, true, true, 260, styleId, true, true);
				alert.setListener(new ContactErrorListener(this));
				alert.show();
			}

			break;

		case 4:
			String str = "";
			String errorStr = "";
			if (resultCode == RESULT_OK)
			{
				if (intent == null)
				{
					str = getString(2131297436, "empty intent");
					errorStr = "empty intent";
				}
				else
				{
					// Each missing piece of the PayPal confirmation (intent, confirmation,
					// response, id) sets its own message and log reason. Only a non-empty payment
					// id starts PaypalVerifyTask and leaves str empty, so no dialog is shown here
					// on that path.
					PaymentConfirmation confirm = intent.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirm == null)
					{
						str = getString(2131297436, "empty PaymentConfirmation");
						errorStr = "empty PaymentConfirmation";
					}
					else
					{
						JSONObject jobj = confirm.toJSONObject();
						JSONObject rspnobj = jobj.optJSONObject("response");

						if (rspnobj == null)
						{
							str = getString(2131297436, "empty response");
							errorStr = "empty response";
						}
						else
						{
							String payId = rspnobj.optString("id");
							if (TextUtils.isEmpty(payId))
							{
								str = getString(2131297436, "empty id");
								errorStr = "empty id";
							}
							else
							{
								PaypalVerifyTask task = new PaypalVerifyTask(this, payId);
								task.start();
							}
						}
					}
				}

			}
			else if (resultCode == RESULT_CANCELED)
			{
				str = getString(2131297436, getString(2131297434));
				errorStr = "canceled";
			}
			else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID)
			{
				str = getString(2131297436, getString(2131297435));
				errorStr = "wrong param";
			}

			if (!TextUtils.isEmpty(str))
			{
				String title = getString(2131296779);
				String okText = getString(2131296776);
				String cancelText = getString(2131296778);

				AlertDialog alert = new AlertDialog(this, title, str, okText, cancelText, true, false, true, 260, styleId, true, true);
				alert.show();

				// The failure is also reported to StatService as a Paypal_Pay_Fail event whose
				// "fail" value is the displayed country code, the number and the reason.
				Properties props = new Properties();
				String countryCode = countryCodeView.getText().toString();
				String phone = phoneEdit.getText().toString();
				props.setProperty("fail", countryCode + phone + ":" + errorStr);
				StatService.trackCustomKVEvent(this, "Paypal_Pay_Fail", props);
			}

			break;
		}
	}

	/**
	 * 读取所选联系人的号码和姓名，填入输入框
	 */
	private void readContact(Cursor cursor)
	{
		// Phones are read only when the contact reports having a phone number. All of that
		// contact's phone rows are then queried by contact id.
		int phoneCount = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		if (phoneCount > 0)
		{
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);

			if (phoneCursor.moveToFirst())
			{

				String np = "";
				// Every number is normalized and joined with commas, so two numbers a and b fill
				// the field as "a,b". The name shown comes from the last row with a non-empty
				// display name.
				while (!phoneCursor.isAfterLast())
				{
					String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (!TextUtils.isEmpty(contactName))
						contactNameView.setText("(" + contactName + ")");

					phoneNumber = StringMatcher.normalizePhone(phoneNumber);

					if (!TextUtils.isEmpty(np))
					{

						np = np + "," + phoneNumber;
					}
					else
					{

						np = phoneNumber;
					}

					phoneCursor.moveToNext();
				}

				phoneEdit.setText(np);

				if (!phoneCursor.isClosed())
				{
					phoneCursor.close();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (chargeReceiver != null)
		{
			// Unregistered on the application context to match the registration in onCreate.
			// Nulling the field keeps a second onDestroy from unregistering twice.
			getApplicationContext().unregisterReceiver(chargeReceiver);
			chargeReceiver = null;
		}

		if (screenshot != null && !screenshot.isRecycled())
		{
			screenshot.recycle();
			System.gc();
		}

		// Clears the static reference so getInstance no longer returns a destroyed activity.
		if (instance != null)
		{
			instance = null;
		}

	}

	/**
	 * Called from worker threads (PreloadTask, ResumeRefreshTask) and from ChargeReceiver. All
	 * view work is therefore posted to the UI thread through UiUpdateTask.
	 */
	public void updateAvailableActivities(AvailableActivities availactiveties)
	{

		runOnUiThread(new UiUpdateTask(this, availactiveties));
	}

	/**
	 * Always fills the bundle with the same eight keys and returns "" when no JSON error occurs.
	 * When a JSONException occurs, it returns a formatted message with e.getMessage() as its
	 * argument, and keys not yet read keep "".
	 */
	public static String parseAdInfo(JSONObject jo_rp, Bundle bundle, String adSrcConfig)
	{
		String thumbnail_pic_s = "";
		// 根据接口字段取值
		String url = "";// 点击url
		String addTitle = "";
		String author_name = "";
		String adName = "";
		String clickReportUrl = "", showReportUrl = "";// 广告跳转链接和广告显示链接

		String adSrc = "";// 用户存储广告来源
		String retStr = "";

		try
		{
			// A non-null "ads" object in jo_rp wins. Here get and getString throw JSONException on
			// a missing key, which ends the read early.
			if (jo_rp != null && !jo_rp.isNull("ads"))// 从服务器取广告信息
			{
				JSONObject jo_ads = jo_rp.getJSONObject("ads");
				if (!jo_ads.isNull("title"))
				{
					addTitle = (String) jo_ads.get("title");
				}
				else
				{
					addTitle = "";
				}
				// 图片网路地址
				thumbnail_pic_s = (String) jo_ads.get("thumbnail_pic_s");

				url = (String) jo_ads.get("url");
				author_name = (String) jo_ads.get("author_name");
				adName = jo_ads.getString("adName");
				clickReportUrl = jo_ads.optString("clickReportUrl");
				showReportUrl = jo_ads.optString("showReportUrl");
				adSrc = jo_ads.optString("adChannel");
			}
			else if (!TextUtils.isEmpty(adSrcConfig) && adSrcConfig.equals("news"))
			{
				String phoneNO = AppPreferences.getInstance().getPhoneNumber();

				// 从新闻接口取数据
				String strsina = ApiClient.getInstance().getNewsAd(phoneNO);

				if (TextUtils.isEmpty(strsina) == false)
				{
					JSONObject adSinamobj = new JSONObject(strsina);

					String resultCode = adSinamobj.optString("resultCode");
					// Any resultCode other than "0" leaves every field empty.
					if (resultCode.equals("0"))
					{// 获取信息成功
						JSONObject jo_ads = adSinamobj.getJSONObject("ads");
						if (!jo_ads.isNull("title"))
						{
							addTitle = jo_ads.optString("title");
						}
						else
						{
							addTitle = "";
						}

						thumbnail_pic_s = jo_ads.optString("thumbnail_pic_s");
						url = jo_ads.optString("url");

						author_name = jo_ads.optString("author_name");
						adName = jo_ads.optString("adName");
						clickReportUrl = jo_ads.optString("clickReportUrl");
						showReportUrl = jo_ads.optString("showReportUrl");
						adSrc = jo_ads.optString("adChannel");
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			retStr = MyApplication.getInstance().getString(2131296767, e.getMessage());
		}

		bundle.putString("addTitle", addTitle);
		bundle.putString("imgUrl", thumbnail_pic_s);
		bundle.putString("addUrl", url);
		bundle.putString("author_name", author_name);
		bundle.putString("adName", adName);

		bundle.putString("clickReportUrl", clickReportUrl);
		bundle.putString("showReportUrl", showReportUrl);

		bundle.putString("adChannel", adSrc);

		return retStr;
	}

	/** The sell packages; tapping one selects it for the payment. */
	static class ListAdapter extends BaseAdapter
	{
		private final SelectPayAmountActivity activity;

		ListAdapter(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public int getCount()
		{
			return activity.packages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return activity.packages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is reused only when it is a TextView. Any other type gets a fresh
			// one.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
			final SellPackage sellPackage = activity.packages.get(position);
			view.setText(sellPackage.getDescription());
			// Selection is compared by identity with the package object stored on tap. After a
			// reload, no row matches the previously selected package object.
			view.setSelected(sellPackage == activity.selectedPackage);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.selectedPackage = sellPackage;
					// Redrawing every row moves the highlight off the previously selected package.
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/** Scrolling the packages ends the number editing. */
	static class ScrollListener implements AbsListView.OnScrollListener
	{
		private final SelectPayAmountActivity activity;

		ScrollListener(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Any non-idle scroll state (touch scroll or fling) hides the number field's cursor.
			if (scrollState != SCROLL_STATE_IDLE)
			{
				activity.phoneEdit.setCursorVisible(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	}

	/** A new day's available activities (AvailableActivitiesChange.DAYCHANGE). */
	static class ChargeReceiver extends BroadcastReceiver
	{
		private final SelectPayAmountActivity activity;

		ChargeReceiver(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The serializable "availableActivities" extra is passed on as is, and UiUpdateTask
			// stores whatever arrives.
			activity.updateAvailableActivities((AvailableActivities) intent.getSerializableExtra("availableActivities"));
		}
	}

	/** Loads the cached sell packages and available activities, then shows them. */
	static class PreloadTask extends Thread
	{
		private final SelectPayAmountActivity activity;

		PreloadTask(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// The list is replaced before the UI update is posted, so UiUpdateTask attaches an
			// adapter over the loaded packages.
			activity.packages = FileStore.loadSellPackages(activity);
			activity.updateAvailableActivities(FileStore.loadAvailableActivities(activity));
		}
	}

	/** Back from rating after a while: the available activities are fetched again. */
	static class ResumeRefreshTask extends Thread
	{
		private final SelectPayAmountActivity activity;

		ResumeRefreshTask(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// The reload flag is set before the reload call, and the store is read only after that
			// call returns.
			AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_AVAILABLEACTIVITIES, true);
			ActivityLauncher.reloadAvailableActivities(activity);
			activity.updateAvailableActivities(FileStore.loadAvailableActivities(activity));
		}
	}

	static class UiUpdateTask implements Runnable
	{
		private final SelectPayAmountActivity activity;
		private final AvailableActivities availableActivities;

		UiUpdateTask(SelectPayAmountActivity activity, AvailableActivities availableActivities)
		{
			this.activity = activity;
			this.availableActivities = availableActivities;
		}

		@Override
		public void run()
		{
			// Runs on the UI thread. The balance text is re-read from BalanceUtils on every
			// update, not taken from the activities.
			activity.availableActivities = availableActivities;
			activity.loadingDialog.dismiss();
			activity.balanceView.setText(BalanceUtils.getBalanceInfo(activity).getBalanceMinutes());
			// The adapter is attached on the first update only. Later updates just notify it,
			// which re-reads activity.packages.
			if (activity.amountList.getAdapter() == null)
			{
				activity.amountList.setAdapter(activity.listAdapter);
			}
			else
			{
				activity.listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** The VIP button: the level page with this account's level and pay thresholds. */
	static class VipClickListener implements View.OnClickListener
	{
		private final SelectPayAmountActivity activity;

		VipClickListener(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			SparseIntArray amounts = BalanceUtils.getLevelAmounts(activity);
			// vipLevel below 0 covers the -2 "unknown" sentinel. That case, or an empty level
			// table, shows a network error tip instead of opening the level page.
			if (activity.vipLevel < 0 || amounts.size() <= 0)
			{
				AlertDialog.showTip(activity.getString(R.string.network_error));
				return;
			}
			Intent intent = new Intent(activity, ImproveLevelActivity.class);
			intent.putExtra(ImproveLevelActivity.EXTRA_CURRENT_LEVEL, activity.vipLevel);
			intent.putExtra(ImproveLevelActivity.EXTRA_MAX_LEVEL, BalanceUtils.getMaxLevel(amounts));
			intent.putExtra(ImproveLevelActivity.EXTRA_TOTAL_PAY_AMOUNT,
					Integer.parseInt(BalanceUtils.getBalanceInfo(activity).getTotalPayAmount()));
			// Begin and end are the thresholds of the current and next level, e.g. amounts.get(2)
			// and amounts.get(3) for level 2. At the top level, SparseIntArray.get returns 0 for
			// the missing next key.
			intent.putExtra(ImproveLevelActivity.EXTRA_BEGIN, amounts.get(activity.vipLevel));
			intent.putExtra(ImproveLevelActivity.EXTRA_END, amounts.get(activity.vipLevel + 1));
			activity.startActivity(intent);
		}
	}

	/** The chosen country code goes before the number. */
	static class PaymentDialogListener implements CountryPickerDialog.OnCountrySelectedListener
	{
		private final SelectPayAmountActivity activity;

		PaymentDialogListener(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCountrySelected(Map<String, String> countryInfo)
		{
			// The "country_code" value replaces the shown code. PaypalVerifyTask later strips it
			// back to digits.
			activity.countryCodeView.setText("+" + countryInfo.get("country_code"));
		}
	}

	/**
	 * "Rate" opens the market page; the return refreshes the comment reward (onResume, when the
	 * rating took longer than 8 seconds).
	 */
	static class RateClickListener implements WarningDialog.OnClickOkBtnListener
	{
		private final SelectPayAmountActivity activity;

		RateClickListener(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClickOkBtn()
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				// The refresh is armed only after startActivity succeeds. lastPauseTime records
				// the launch time for onResume's 8-second check.
				activity.needsRefresh = true;
				activity.lastPauseTime = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				AlertDialog.showToast(activity, activity.getString(2131297068), 2131492867, 1);
			}
		}
	}

	/** The contact could not be read: the app settings, where the contacts permission is granted. */
	static class ContactErrorListener implements WarningDialog.OnClickOkBtnListener
	{
		private final SelectPayAmountActivity activity;

		ContactErrorListener(SelectPayAmountActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClickOkBtn()
		{
			// Opens the app's detail settings page, passing its package and app name, so the user
			// can change the permission there.
			ApiUtil.openAppDetailSettings(activity, activity.getPackageName(), activity.getString(R.string.app_name), -1);
		}
	}

	/** Reports a failed payment to the server (Account_setOrderStatusFailed). */
	static class PayFailLogTask extends Thread
	{
		private final String reason;

		PayFailLogTask(SelectPayAmountActivity activity, String reason)
		{
			this.reason = reason;
		}

		@Override
		public void run()
		{
			// Runs off the UI thread and hands the joined reason to the error helper with an empty
			// first argument.
			ApiClient.getErrorHelper().saveCredential("", reason);
		}
	}

	/** Has the server confirm a PayPal payment for the selected package (Account_paypalResultNotify). */
	static class PaypalVerifyTask extends Thread
	{
		private final SelectPayAmountActivity activity;
		private final String payId;

		PaypalVerifyTask(SelectPayAmountActivity activity, String payId)
		{
			this.activity = activity;
			this.payId = payId;
		}

		@Override
		public void run()
		{
			String phone = activity.phoneEdit.getText().toString();
			String countryCode = StringMatcher.digitsOnly(activity.countryCodeView.getText().toString());
			// Numbers outside "86" get an international prefix. For example, "+44" gives digits
			// "44", and the phone is sent as "0044" followed by the number.
			if (!countryCode.equals("86"))
			{
				phone = "00" + countryCode + phone;
			}
			String reason = ApiClient.getErrorHelper().buildUrlWithParams(phone, payId, activity.selectedPackage.getPackageId());
			try
			{
				JSONObject ret = new JSONObject(reason);
				// A resultCode of "0" means success and leaves the reason empty. Otherwise the
				// server's reason is kept. Any parse error or missing key becomes the connection
				// error string.
				reason = ret.getString("resultCode").equals("0") ? "" : ret.getString("reason");
			}
			catch (Exception e)
			{
				reason = activity.getString(R.string.server_connection_error);
			}
			final String cause = reason;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// An empty cause broadcasts ChargeSuccess and closes the screen. Any other
					// cause is shown in the pay-failure dialog.
					if (TextUtils.isEmpty(cause))
					{
						activity.sendBroadcast(new Intent("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess"));
						activity.finish();
					}
					else
					{
						new AlertDialog(activity, activity.getString(2131296779), activity.getString(2131297436, cause),
								activity.getString(2131296776), activity.getString(2131296778), true, false, true, 260,
								activity.styleId, true, true).show();
					}
				}
			});
		}
	}
}
