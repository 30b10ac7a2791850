/*
 * Lets the user change the password. The old password typed in is checked against the one in
 * AppPreferences, and the new one is validated. If both pass, the change is sent from a background
 * thread through ApiClient. That thread reports to ResetPswHandler, which on success stores the
 * new password and two flags in AppPreferences and closes the screen. On failure it shows the
 * error and reopens the keyboard on the new-password field. Both fields start readable, each with
 * an eye toggle and a clear button that is shown only while the field has text. A change can be
 * submitted from the button or from the keyboard's Done action on the new-password field.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnDialogDismissListener;

import java.lang.ref.WeakReference;

public class ModifyPSWActivity extends BaseActivity implements OnClickListener {
	private LinearLayout backLayout;
	private TextView titleView;
	private RelativeLayout titleLayout;
	
	//原密码输入框
	private EditText originPswInput;
	//新密码输入框
	private EditText newPswInput;
	
	/**
	 * The clear buttons are shown and hidden by OriginPswWatcher and NewPswWatcher as the text
	 * changes.
	 */
	private RelativeLayout originClearLayout;
	private RelativeLayout newClearLayout;
	
	/**
	 * Tapping either area switches its field between masked and readable text in onClick.
	 */
	private RelativeLayout originPerspectLayout;
	private RelativeLayout newPerspectLayout;
	
	/**
	 * Each eye icon shows the theme-tinted eyeBitmap while its field is readable. It shows the
	 * plain setpsw_perspect drawable while the field is masked.
	 */
	private ImageView originEyeView;
	private ImageView newEyeView;
	
	//眼睛图标
	private Bitmap eyeBitmap;
	
	//提交修改按钮
	private Button submitButton;
	
	/**
	 * Receives the result of the background request on the main thread.
	 */
	private ResetPswHandler resetHandler;
	/**
	 * Shown before the request thread starts and dismissed only by ResetPswHandler.
	 */
	private LoadingDialog loadingDialog9;
	
	/**
	 * Values of msg.what sent by the request thread to ResetPswHandler.
	 */
	protected static final int STATE_SUCCESS=0;
	protected static final int STATE_FAILURE=1;
	
	private int themeColor;
	private boolean compactLayout=false;
	/**
	 * true means the field currently shows plain text. onClick reads these flags to decide which
	 * way to toggle.
	 */
	private boolean originPswVisible=false;;
	private boolean newPswVisible=false;;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_psw);
		themeColor=UiStyleUtils.getCurrentBaseColor(this);
		compactLayout=UiStyleUtils.isHighDensity(this);
		
		titleLayout=(RelativeLayout) this.findViewById(R.id.rl_title);
		// The title bar is 35dp high when the status bar color was applied and 50dp otherwise.
		if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))){
			LayoutParams currentParams=(LayoutParams) titleLayout.getLayoutParams();
			currentParams.height=UiStyleUtils.dpToPixel(this, 35);
		}else {
			LayoutParams currentParams=(LayoutParams) titleLayout.getLayoutParams();
			currentParams.height=UiStyleUtils.dpToPixel(this, 50);
		}
		
		titleView=(TextView) this.findViewById(R.id.tv_title);
		titleView.setText(R.string.modify_password);
		backLayout=(LinearLayout) this.findViewById(R.id.ll_back);
		backLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ImageView back=(ImageView) this.findViewById(R.id.iv_back);
		
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, back);
		
		originClearLayout=(RelativeLayout) findViewById(R.id.rl_clear1);
		newClearLayout=(RelativeLayout) findViewById(R.id.rl_clear2);
		
		originClearLayout.setOnClickListener(this);
		newClearLayout.setOnClickListener(this);
		
		originPswInput=(EditText) this.findViewById(R.id.et_enter_origin_psw);
		originPswInput.addTextChangedListener(new OriginPswWatcher());
		newPswInput=(EditText) this.findViewById(R.id.et_enter_new_psw);
		newPswInput.addTextChangedListener(new NewPswWatcher());
		// Done triggers the same checks as the submit button. Returning false lets the default
		// editor action handling continue.
		newPswInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE){
					attemptChangePassword();
				}
				return false;
			}
		});
		
		originPerspectLayout=(RelativeLayout) this.findViewById(R.id.rl_perspect1);
		newPerspectLayout=(RelativeLayout) this.findViewById(R.id.rl_perspect2);
		originPerspectLayout.setOnClickListener(this);
		newPerspectLayout.setOnClickListener(this);
		
		originEyeView=(ImageView) this.findViewById(R.id.iv_perspect1);
		newEyeView=(ImageView) this.findViewById(R.id.iv_perspect2);
		
		int color=themeColor;
		eyeBitmap=UiStyleUtils.tintResourceBitmap(this, R.drawable.setpsw_perspect, color);
		// Both fields start readable, and the matching flags are set to true. If a flag disagreed
		// with its field, the first eye tap would have no visible effect.
		newPswInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		newPswVisible=true;
		originEyeView.setImageBitmap(eyeBitmap);
		originPswInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		originPswVisible=true;
		newEyeView.setImageBitmap(eyeBitmap);
		
		submitButton=(Button) this.findViewById(R.id.btn_submit);
		// The submit button uses the theme color normally and a translucent theme color while
		// pressed, with 5dp rounded corners.
		int pressedBgColor=UiStyleUtils.withTranslucentAlpha(themeColor);
		int round=UiStyleUtils.dpToPixel(this, 5);
		StateListDrawable btnDrawable=UiStyleUtils.createPressedRoundSelector(themeColor, pressedBgColor, round);
		
		ApiUtil.setViewBackground(submitButton, btnDrawable);
		
		submitButton.setOnClickListener(this);
		
		resetHandler=new ResetPswHandler(this);
		
		loadingDialog9=new LoadingDialog(this, themeColor, true, true);
		
		originPswInput.setTypeface(Typeface.SANS_SERIF);
		newPswInput.setTypeface(Typeface.SANS_SERIF);
		
		originPswInput.setTextSize(compactLayout?15:18);
		newPswInput.setTextSize(compactLayout?15:18);
		submitButton.setTextSize(compactLayout?15:18);
	}
	
	private static class ResetPswHandler extends Handler{
		WeakReference<ModifyPSWActivity> activityRef;
		private ResetPswHandler(ModifyPSWActivity activity){
			activityRef=new WeakReference<ModifyPSWActivity>(activity);
		}
		
		public void handleMessage(android.os.Message msg) {
			ModifyPSWActivity activity=activityRef.get();
			// gone is computed once, before the switch. Every UI step below is skipped when it is
			// set.
			boolean gone=ApiUtil.isActivityDestroyed(activity);
			switch (msg.what) {
			case STATE_SUCCESS:
				// Stores the password that was sent with the request.
				String password=(String)msg.obj;
				// The preferences are written before the gone check, so the stored password is
				// updated even if the screen has already closed.
				AppPreferences.getInstance().setPassword(password);
				AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", Boolean.TRUE);
				AppPreferences.getInstance().setBooleanObject("has_logined_background", Boolean.FALSE);
				if(gone){
					break;
				}
				activity.loadingDialog9.dismiss();
				WarningDialog.showToastWithAnim(activity, activity.getString(R.string.resetpassword_success), R.style.ToastAnim, 1);
				activity.finish();
				break;
			case STATE_FAILURE:
				if(gone){
					break;
				}
				activity.loadingDialog9.dismiss();
				// obj holds the AppException message set by the request thread. It is shown as a
				// toast, and the keyboard returns to the new-password field.
				String error=(String)msg.obj;
				WarningDialog.showToastWithAnim(activity, error, R.style.ToastAnim, 1);
				UiStyleUtils.showKeyboardDelayed(activity.newPswInput);
				break;

			default:
				break;
			}
			
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_clear1:
			originPswInput.setText("");
			originPswInput.requestFocus();
			break;
		case R.id.rl_clear2:
			newPswInput.setText("");
			newPswInput.requestFocus();
			break;
		case R.id.btn_submit:
			attemptChangePassword();
			break;
		case R.id.rl_perspect1:
			// The caret position is read before the transformation method is swapped and restored
			// afterwards, so the cursor stays where the user left it.
			int selection1 = originPswInput.getSelectionStart();
			if (originPswVisible) {
				// 切换为不可见密码，并恢复光标位置
				originPswInput
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				originPswVisible = false;
				originEyeView.setImageDrawable(ApiUtil.getCompatDrawable(this, R.drawable.setpsw_perspect));
			} else {
				// 切换为可见密码
				originPswInput
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				originPswVisible = true;
				originEyeView.setImageBitmap(eyeBitmap);
			}
			originPswInput.setSelection(selection1);
			break;
		case R.id.rl_perspect2:
			int selection2 = newPswInput.getSelectionStart();
			if (newPswVisible) {
				// 切换为不可见密码，并恢复光标位置
				newPswInput
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				newPswVisible = false;
				newEyeView.setImageDrawable(ApiUtil.getCompatDrawable(this, R.drawable.setpsw_perspect));
			} else {
				// 切换为可见密码
				newPswInput
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				newPswVisible = true;
				newEyeView.setImageBitmap(eyeBitmap);
			}
			newPswInput.setSelection(selection2);
			break;
		default:
			break;
		}
	}
	
	private void attemptChangePassword(){
		// Checks run in this order: wrong old password, empty new password, invalid new password,
		// new same as old. Only the first failing check shows a dialog, clears the field
		// concerned, and reopens its keyboard once the dialog is dismissed. The request is sent
		// only when all four checks pass.
		String originPassword=AppPreferences.getInstance().getPassword();
		if(!originPassword.equals(originPswInput.getText().toString())){
			String yes=getString(R.string.ok);
			String no=getString(R.string.cancel);
			String content=getString(R.string.modify_psw_failure_for_wrong_origin_psw);
			String title=getString(R.string.hint);
			WarningDialog dialog=new WarningDialog(this, title, content, yes, no, true, false,true, 260, themeColor, true, true);
			dialog.show();
			originPswInput.setText("");
			// The old-password field is made focusable again before focus is requested, so the
			// user can retype at once.
			originPswInput.setFocusable(true);
			originPswInput.setFocusableInTouchMode(true);
			originPswInput.requestFocus();
			dialog.setOnDialogDismissListener(new OnDialogDismissListener() {
				public void onDialogDismiss() {
					UiStyleUtils.showKeyboardDelayed(originPswInput);
				}
			});
			return;
		}
			final String newPassword=newPswInput.getText().toString();
			
			if(TextUtils.isEmpty(newPassword)){
				String yes=getString(R.string.ok);
				String no=getString(R.string.cancel);
				String content=getString(R.string.please_input_new_password);
				String title=getString(R.string.hint);
				WarningDialog dialog=new WarningDialog(this, title, content, yes, no, true, false,true, 260, themeColor, true, true);
				dialog.show();
				newPswInput.setText("");
				dialog.setOnDialogDismissListener(new OnDialogDismissListener() {
					public void onDialogDismiss() {
						UiStyleUtils.showKeyboardDelayed(newPswInput);
					}
				});
				
			}else if(!StringMatcher.isValidPassword(newPassword)){
				String yes=getString(R.string.ok);
				String no=getString(R.string.cancel);
				String content=getString(R.string.psw_should_be_digital_or_letter);
				String title=getString(R.string.hint);
				WarningDialog dialog=new WarningDialog(this, title, content, yes, no, true, false,true, 260, themeColor, true, true);
				dialog.show();
				newPswInput.setText("");
				dialog.setOnDialogDismissListener(new OnDialogDismissListener() {
					public void onDialogDismiss() {
						UiStyleUtils.showKeyboardDelayed(newPswInput);
					}
				});
				
			}else {
				// The new password is compared with the stored one. Submitting an unchanged
				// password is refused locally, without a request.
				if(originPassword.equals(newPassword)){
					String yes=getString(R.string.ok);
					String no=getString(R.string.cancel);
					String content=getString(R.string.new_is_same_with_old);
					String title=getString(R.string.hint);
					WarningDialog dialog=new WarningDialog(this, title, content, yes, no, true, false,true, 260, themeColor, true, true);
					dialog.show();
					newPswInput.setText("");
					dialog.setOnDialogDismissListener(new OnDialogDismissListener() {
						public void onDialogDismiss() {
							UiStyleUtils.showKeyboardDelayed(newPswInput);
						}
					});
					
				}else {
					// Shown before the thread starts, so the user cannot tell the request is
					// running only from the button.
					loadingDialog9.show();
					
					new Thread("ModifyPSWActivity--findPSW"){
						@Override
						public void run() {
							// The message is obtained once and sent exactly once, by either the
							// success branch or the failure branch.
							Message msg=resetHandler.obtainMessage();
							String phonenumber=AppPreferences.getInstance().getPhoneNumber();
							String countryCode=AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
							String fullNumber="";
							// Any country code other than "86" is prefixed with "00" and placed
							// before the number. For example, code "44" with number "7000" gives
							// "00447000". With "86", the bare number is used.
							if(!countryCode.equals("86")){
								fullNumber="00"+countryCode+phonenumber;
							}else {
								fullNumber=phonenumber;
							}
							try {
								// Failure is signalled only by AppException. Its message becomes
								// the toast text in the handler.
								ApiClient.getErrorHelper().saveLocal(fullNumber, newPassword);
								//修改成功
								msg.what=STATE_SUCCESS;
								msg.obj=newPassword;
							} catch (AppException e) {
								msg.what=STATE_FAILURE;
								msg.obj=e.getMessage();
							}
							resetHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		
	}
	
	/**
	 * 原始输入框监听
	 *
	 */
	public class OriginPswWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear button is visible only while the field holds at least one character.
			// Clearing the field hides it again through this same callback.
			if(s==null||s.length()<1){
				originClearLayout.setVisibility(View.GONE);
			}else {
				originClearLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 新密码输入框监听
	 *
	 */
	public class NewPswWatcher implements TextWatcher{

		public void afterTextChanged(Editable s) {
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Same rule as for the old-password field, applied to the new-password clear button.
			if(s==null||s.length()<1){
				newClearLayout.setVisibility(View.GONE);
			}else {
				newClearLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
