/*
 * Collects a nickname, checks its length and script on the UI thread, then sends it to the server
 * on a worker thread and posts the outcome back through a Handler. submitNickName rejects bad
 * input with a toast and reopens the keyboard, or shows the loading dialog and starts
 * NickUpdateThread. The thread turns the server reply into a WHAT_SUCCESS or WHAT_FAILURE message,
 * and NickResultHandler acts on it on the main thread. onCreate must create resultHandler and
 * loadingDialog15 before the save button, the IME action or the back button are wired, because
 * submitNickName uses both. The clear button's container is shown only while the field has text.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.contacts.PinyinUtil;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册输入昵称
 */
public class SetNickAvtivity extends BaseActivity implements View.OnClickListener {
	// 消息标识
	private static final int WHAT_SUCCESS = 0;
	/**
	 * These two codes are the only contract between NickUpdateThread and NickResultHandler; the
	 * handler ignores any other value.
	 */
	private static final int WHAT_FAILURE = 1;

	// 视图
	private TextView titleView;
	private EditText nameInput;
	private Button saveButton;
	private ImageView clearButton;
	private RelativeLayout clearLayout;
	private LinearLayout backLayout;
	private TextView nameLabel;
	private TextView hintView;

	// 当前颜色
	private int themeColor;
	// 是否缩放
	private boolean isCompact = false;
	/**
	 * Created in onCreate on the main thread, so messages it receives are handled there even when
	 * the worker thread sends them.
	 */
	private NickResultHandler resultHandler;
	private LoadingDialog loadingDialog15;

	// 设置昵称
	private class NickUpdateThread extends Thread {
		/**
		 * Fixed at construction, so later edits to the field do not change what is sent or what
		 * the success message carries.
		 */
		private String nickName;

		private NickUpdateThread(String nickName) {
			this.nickName = nickName;
		}

		@Override
		public void run() {
			super.run();
			// Only the stored phone number and the new nickname are passed; the other request
			// fields are null.
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String result = ApiClient.getErrorHelper().buildRegisterRequest(
					phoneNumber, null, null, nickName, null, null);
			// obtainMessage binds the message to resultHandler, so sendMessage at the end delivers
			// it to that handler's thread.
			Message message = resultHandler.obtainMessage();
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result.trim());
					// A resultCode of "0" means success; a missing "resultCode" or "reason" key
					// throws JSONException and lands in the catch as an unparseable reply.
					if (object.getString("resultCode").equals("0")) {
						message.what = WHAT_SUCCESS;
						message.obj = nickName;
					} else {
						message.what = WHAT_FAILURE;
						message.obj = object.getString("reason");
					}
				} catch (JSONException jsone) {
					message.what = WHAT_FAILURE;
					message.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				message.what = WHAT_FAILURE;
				// A null or empty reply is treated as a connection failure rather than a parse
				// failure.
				message.obj = getString(R.string.server_connection_error);
			}
			resultHandler.sendMessage(message);
		}
	}

	// 提交用户输入
	private void submitNickName(String nick) {
		if (TextUtils.isEmpty(nick)) {
			WarningDialog.showToastWithAnim(this, getString(R.string.nick_name_hint),
					R.style.ToastAnim, 1);
			UiStyleUtils.showKeyboardDelayed(nameInput);
			return;
		}
		// The letters pattern is tried first, so any string StringMatcher accepts here never
		// reaches the Chinese check; such a name must be 4 to 10 characters, e.g. "abc" (3) is
		// rejected and "abcd" passes.
		if (StringMatcher.matchesRegex("^[a-zA-Z]*", nick)) {

			if (nick.length() > 10 || nick.length() < 4) {
				WarningDialog.showToastWithAnim(this, getString(R.string.nick_name_hint),
						R.style.ToastAnim, 1);
				UiStyleUtils.showKeyboardDelayed(nameInput);
				return;
			}
		} else if (PinyinUtil.isChinese(nick)) {

			// Chinese names must be 2 to 5 characters by String.length, e.g. a two-character name
			// passes and a six-character one is rejected.
			if (nick.length() > 5 || nick.length() < 2) {
				WarningDialog.showToastWithAnim(this, getString(R.string.nick_name_hint),
						R.style.ToastAnim, 1);
				UiStyleUtils.showKeyboardDelayed(nameInput);
				return;
			}
		} else {
			// Input that fits neither branch gets the same hint toast as a length error.
			WarningDialog.showToastWithAnim(this, getString(R.string.nick_name_hint),
					R.style.ToastAnim, 1);
			UiStyleUtils.showKeyboardDelayed(nameInput);
			return;
		}
		// Shown before the thread starts; the handler dismisses it in both outcomes.
		loadingDialog15.show();
		new NickUpdateThread(nick).start();
	}

	@Override
	public void onClick(View vw) {
		switch (vw.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.btn_save:
			String input = nameInput.getText().toString();
			submitNickName(input);
			break;
		case R.id.iv_clear:
			nameInput.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_nick);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		isCompact = UiStyleUtils.isHighDensity(this);

		resultHandler = new NickResultHandler(this);
		loadingDialog15 = new LoadingDialog(this, themeColor, true, true);

		// 初始化视图
		titleView = (TextView)findViewById(R.id.tv_title);
		RelativeLayout titleBar = (RelativeLayout)findViewById(R.id.rl_title);
		nameLabel = (TextView)findViewById(R.id.tv_name);
		nameInput = (EditText)findViewById(R.id.et_name);

		// 预填传入的昵称
		String intentName = getIntent().getStringExtra("nickName");
		// Filled before the clear-button visibility is decided below, so a prefilled name shows
		// the button at once.
		if (!TextUtils.isEmpty(intentName)) {
			nameInput.setText(intentName);
		}

		clearButton = (ImageView)findViewById(R.id.iv_clear);
		clearButton.setOnClickListener(this);
		// 改变按钮图片的颜色
		Bitmap bmpCopy = UiStyleUtils.tintResourceBitmap(this,
				R.drawable.playrecord_close, getResources()
						.getColor(R.color.White));
		clearButton.setImageBitmap(bmpCopy);

		clearLayout = (RelativeLayout)findViewById(R.id.rl_clear);
		// 改变按钮背景的颜色
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		int clearLayout_color = getResources().getColor(R.color.gray_in_enter_number_page);
		gradientDrawable.setColor(clearLayout_color);
		ApiUtil.setViewBackground(clearLayout, gradientDrawable);
		// 当edittext有内容时显示删除按钮
		if (!TextUtils.isEmpty(nameInput.getText().toString())) {

			clearLayout.setVisibility(View.VISIBLE);
		} else {
			clearLayout.setVisibility(View.GONE);
		}
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard submits the same way as the save button; returning false
				// leaves the action unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String input = nameInput.getText().toString();
					submitNickName(input);
				}
				return false;
			}

		});

		// Attached after the prefill, so that setText does not reach the watcher; the initial
		// visibility is set by the if/else above instead.
		nameInput.addTextChangedListener(new NickTextWatcher());

		saveButton = (Button)findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		int normalRadius = UiStyleUtils.dpToPixel(this, 5);
		// The normal state uses the theme colour at alpha 125 of 255 alongside the full colour,
		// with 5dp corners.
		int normalColor = UiStyleUtils.withAlpha(themeColor, 125);
		StateListDrawable acceptDrawable = UiStyleUtils.createPressedRoundSelector(
				themeColor, normalColor, normalRadius);
		ApiUtil.setViewBackground(saveButton, acceptDrawable);

		hintView = (TextView)findViewById(R.id.tv_hint);
		backLayout = (LinearLayout)findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);

		ImageView backView = (ImageView)findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, null, backView);

		// 根据是否小屏来设置页面字体大小
		nameInput.setTextSize(isCompact ? 15 : 18);
		// setTextSize(float) is in sp, so compact screens get 15 instead of 18 for the field,
		// label and button, and 10 instead of 12 for the hint.
		nameLabel.setTextSize(isCompact ? 15 : 18);
		hintView.setTextSize(isCompact ? 10 : 12);
		saveButton.setTextSize(isCompact ? 15 :18);

	}

	// 根据输入内容显示或隐藏删除按钮
	public class NickTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 当edittext有内容时显示删除按钮
			if (s.length() >= 1) {
				// Tapping the clear button sets "", which fires this callback with length 0 and
				// hides the button again.
				clearLayout.setVisibility(View.VISIBLE);
			} else {
				clearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and holding only a WeakReference, so a pending message does not keep a finished
	 * activity alive; if it has been collected the message is dropped.
	 */
	private static class NickResultHandler extends Handler {
		private WeakReference<SetNickAvtivity> activityRef;

		@Override
		public void handleMessage(Message message) {
			SetNickAvtivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (message.what) {
			case WHAT_SUCCESS:
				// Dismissed first in both branches so the dialog never outlives the request.
				activity.loadingDialog15.dismiss();
				String newName = (String) message.obj;
				// 更新balanceinfo
				ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
				if (info != null) {
					info.setNickName(newName);
					FileStore.saveBalanceInfo(activity, info);
				}
				// 发送广播让个人信息页做出相应更新
				Intent broadcastIntent = new Intent(
						"com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_NICK_NAME");
				broadcastIntent.putExtra("nickName", newName);
				activity.sendBroadcast(broadcastIntent);
				WarningDialog.showToastWithAnim(activity,
						activity.getString(R.string.congraulations_for_you_to_set_name_success),
						R.style.ToastAnim, 1);
				// On success the screen closes; on failure it stays open for another try.
				activity.finish();
				break;
			case WHAT_FAILURE:
				activity.loadingDialog15.dismiss();
				String reason = (String)message.obj;
				WarningDialog.showToastWithAnim(activity,
						activity.getString(R.string.set_name_fail, reason), R.style.ToastAnim,
						1);
				// The keyboard reopens so the user can edit the rejected name.
				UiStyleUtils.showKeyboardDelayed(activity.nameInput);
				break;
			}
		}

		/**
		 * Private: instances are made only by onCreate.
		 */
		private NickResultHandler(SetNickAvtivity activity) {
			activityRef = new WeakReference<SetNickAvtivity>(activity);
		}
	}

}
