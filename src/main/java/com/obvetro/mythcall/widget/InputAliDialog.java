/*
 * Shows a dialog that collects either an Alipay account plus account holder name (when isAli is
 * true) or a postal address (when it is false), and saves the value on the server. The OK button,
 * or the keyboard's Done action, checks that the visible fields are not empty and starts a
 * SubmitThread. That thread sends the request and parses the JSON reply, then posts the outcome to
 * ResultHandler. On success, the handler updates the cached balance info and the main screen,
 * closes the dialog and calls the listener. The shared submitting flag is set when a thread starts
 * and cleared when its result is handled, so only one request runs at a time.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAliDialog {
	
	/**
	 * Built once in the constructor and never replaced, so every view lookup and every context
	 * used by the nested classes comes from this dialog.
	 */
	private Dialog dialog;
	private OnSubmitListener listener;
	private ResultHandler handler;
	/**
	 * Written by SubmitThread.start on the UI side and cleared by ResultHandler, so a new
	 * submission is refused until the previous reply has been handled.
	 */
	private boolean submitting;
	
	/**
	 * The no-argument Handler constructor binds this handler to the Looper of the thread that runs
	 * the dialog constructor. Results posted from SubmitThread are therefore handled on that
	 * thread, where touching views is allowed.
	 */
	private static class ResultHandler extends Handler {
		private static final int MSG_SUCCESS = 0;
		private static final int MSG_FAILURE = 1;
		
		private static final String KEY_IS_ALI = "isAli";
		private static final String KEY_ALI = "ali";
		private static final String KEY_NAME = "name";
		private static final String KEY_ADDRESS = "address";
		
		WeakReference<InputAliDialog> dialogRef;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InputAliDialog acceptDialog = dialogRef.get();
			// The guard drops a result only once the dialog object is gone. If the user closes the
			// dialog before the reply arrives, a success is still written to the cache, shown on
			// the main screen and passed to the listener, but no toast is shown.
			if(acceptDialog == null || acceptDialog.dialog == null) {
				return;
			}
			// The flag is cleared before the switch, so any reply, including an unknown message
			// code, allows the user to submit again.
			acceptDialog.submitting = false;
			// The showing state is read before the success branch dismisses the dialog. Reading it
			// afterwards would always give false and suppress the success toast.
			boolean isShowing = acceptDialog.dialog.isShowing();
			
			switch (msg.what) {
			case MSG_SUCCESS:
				//设置成功
				Bundle data = msg.getData();
				boolean isAli = data.getBoolean(KEY_IS_ALI);
				// Bundle.getString with a default also returns the default for a key that holds
				// null. In address mode, name and ali therefore arrive as "" rather than null, and
				// in Alipay mode address does too.
				String ali = data.getString(KEY_ALI, "");
				String name = data.getString(KEY_NAME, "");
				String address = data.getString(KEY_ADDRESS, "");
				//更新余额信息
				ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(acceptDialog.dialog.getContext());
				if(balanceInfo != null) {
					if(isAli) {
						// The cached account uses the same "name,account" form that SubmitThread
						// sends. For example, name "Li" and account "li@example" are stored as
						// "Li,li@example".
						balanceInfo.setAlipayAccount(name + "," + ali);
					} else {
						balanceInfo.setUserAddr(address);
					}
					FileStore.saveBalanceInfo(acceptDialog.dialog.getContext(), balanceInfo);
				}
				//更新主界面
				ActivityWo activityWo = ActivityWo.getInstance();
				if(activityWo != null) {
					if(isAli) {
						activityWo.setAlipayAccount(name + "," + ali);
					} else {
						activityWo.setUserAddress(address);
					}
				}
				//关闭对话框
				acceptDialog.dismiss();
				
				if(acceptDialog.listener != null) {
					acceptDialog.listener.onSubmit(name, ali, address, isAli);
				}
				
				if(isShowing) {
					WarningDialog.showToastWithAnim(acceptDialog.dialog.getContext(), acceptDialog.dialog.getContext().getString(R.string.congraulations_for_you_to_set_name_success), R.style.ToastAnim, 1);
				}
				break;
			case MSG_FAILURE:
				//设置失败
				if(!isShowing) {
					// A failure is reported only while the dialog is visible. A reply that arrives
					// after the user has closed it is dropped without notice.
					break;
				}
				// SubmitThread always puts a String here for failures: the server's reason, or a
				// local connection or parse error message.
				String strReason = (String) msg.obj;
				WarningDialog.showToastWithAnim(acceptDialog.dialog.getContext(), acceptDialog.dialog.getContext().getString(R.string.inputali_set_fail, strReason), R.style.ToastAnim, 1);
				break;
			default:
				break;
			}
		}
		
		/**
		 * A weak reference lets the dialog object be garbage-collected even while a reply message
		 * is still queued. handleMessage then sees null and ignores the reply.
		 */
		private ResultHandler(InputAliDialog acceptDialog) {
			dialogRef = new WeakReference<InputAliDialog>(acceptDialog);
		}
	}
	
	/**
	 * Safe to call repeatedly. The success handler, the close icon, the Cancel button and OK
	 * without a listener all route through this method.
	 */
	public void dismiss() {
		if(dialog != null){
			dialog.dismiss();
		}
	}
	
	/**
	 * Any exception thrown while showing is printed and swallowed, so a caller is never told that
	 * the dialog failed to appear.
	 */
	public void show() {
		try
        {
            if(dialog != null){
                dialog.show();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
	}
	
	/**
	 * The three before values pre-fill the fields of the selected mode, and values for the hidden
	 * mode are ignored. isAli decides which rows are visible and which request is sent.
	 */
	public InputAliDialog(final Context context, final String beforeName,
			final String beforeAli, final String beforeAddress, final boolean isAli) {
		
		int mainColor = UiStyleUtils.getCurrentBaseColor(context);
		// Created before any listener is wired, so the handler exists before any submission can
		// start.
		handler = new ResultHandler(InputAliDialog.this);
		
		
		dialog = new Dialog(context, R.style.MyDialog);
		// Tapping outside the dialog or pressing Back closes it just as the close icon does,
		// without submitting.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_input_ali);
		window.setWindowAnimations(R.style.DialogWindowAnim);
		
		TextView txtTitle = (TextView) window.findViewById(R.id.tv_title);
		if(isAli) {
			txtTitle.setText(R.string.inputali_ali_title);
		} else {
			txtTitle.setText(R.string.inputali_addr_title);
		}
		
		boolean isHdpi = UiStyleUtils.isHighDensity(context);
		
		RelativeLayout background2 = (RelativeLayout) window.findViewById(R.id.rl_close);
		GradientDrawable backgroundDrawable2 = new GradientDrawable();
		backgroundDrawable2.setShape(GradientDrawable.OVAL);
		backgroundDrawable2.setColor(mainColor);
		// 179 out of 255 is about 70% opacity. The same value is used for the close icon's pressed
		// colour and the Cancel button background.
		backgroundDrawable2.setAlpha(179);
		ApiUtil.setViewBackground(background2, backgroundDrawable2);
		
		ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
		Drawable selector = UiStyleUtils.createIconSelector(context, Color.WHITE, UiStyleUtils.withAlpha(mainColor, 179), R.drawable.playrecord_close);
		ivClose.setImageDrawable(selector);
		
		RelativeLayout closeButton = (RelativeLayout) window.findViewById(R.id.rl_close_click);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		final RelativeLayout aliClear = (RelativeLayout) window.findViewById(R.id.rl_clear1);
		final RelativeLayout nameClear = (RelativeLayout) window.findViewById(R.id.rl_clear2);
		final RelativeLayout addrClear = (RelativeLayout) window.findViewById(R.id.rl_clear3);
		
		final EditText aliNumber = (EditText) window.findViewById(R.id.et_alipay);
		RelativeLayout rlAliLayout = (RelativeLayout) window.findViewById(R.id.rl_alipay);
		// In address mode the account row is hidden and never wired, so its clear button and
		// watcher stay inactive.
		if(!isAli) {
			rlAliLayout.setVisibility(View.GONE);
		} else {
			rlAliLayout.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(beforeAli)) {
				aliNumber.setText(beforeAli);
			}
			aliNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// When an account was pre-filled, Next moves the cursor to the end of the
					// account text. Returning false lets the default Next handling, which moves
					// focus to the next field, still run.
					if(actionId == EditorInfo.IME_ACTION_NEXT) {
						if(!TextUtils.isEmpty(beforeAli)) {
							Window window = dialog.getWindow();
							EditText edtAli = (EditText) window.findViewById(R.id.et_alipay);
							edtAli.setSelection(edtAli.length());
						}
					}
					return false;
				}
			});
			// The initial visibility follows the pre-filled text. After that, ClearButtonWatcher
			// keeps it in step with every edit, including clearing by the button itself.
			if(!TextUtils.isEmpty(beforeAli)) {
				aliClear.setVisibility(View.VISIBLE);
			} else {
				aliClear.setVisibility(View.GONE);
			}
			
			aliClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aliNumber.setText("");
				}
			});
			aliNumber.addTextChangedListener(new ClearButtonWatcher(aliClear));
		}
		
		final EditText editNameEdit = (EditText) window.findViewById(R.id.et_name);
		RelativeLayout rlEdtNameLayout = (RelativeLayout) window.findViewById(R.id.rl_name);
		if(!isAli) {
			rlEdtNameLayout.setVisibility(View.GONE);
		} else {
			rlEdtNameLayout.setVisibility(View.VISIBLE);
		
			if(!TextUtils.isEmpty(beforeName)) {
				editNameEdit.setText(beforeName);
				editNameEdit.setSelection(beforeName.length());
			}
			editNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done on the name field runs the same check and submission as the OK button,
					// but it submits even when no listener has been set.
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						Window window = dialog.getWindow();
						EditText edtName = (EditText) window.findViewById(R.id.et_name);
						EditText edtAli = (EditText) window.findViewById(R.id.et_alipay);
						String strName = edtName.getText().toString();
						String strAli = edtAli.getText().toString();
						if(TextUtils.isEmpty(strName) || TextUtils.isEmpty(strAli)) {
							WarningDialog.showToastWithAnim(context, dialog.getContext().getString(R.string.inputali_ali_hint), R.style.ToastAnim, 1);
						} else {
							// If a submission is already running, start returns at once, and this
							// thread object is discarded without running.
							SubmitThread submitThread = new SubmitThread(strAli, strName, null, isAli);
							submitThread.start();
						}
					}
					return false;
				}
			});
			if(!TextUtils.isEmpty(beforeName)) {
				nameClear.setVisibility(View.VISIBLE);
			} else {
				nameClear.setVisibility(View.GONE);
			}
			
			nameClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					editNameEdit.setText("");
				}
			});
			editNameEdit.addTextChangedListener(new ClearButtonWatcher(nameClear));
		}
		
		final EditText addressEdit = (EditText) window.findViewById(R.id.et_address);
		RelativeLayout rlAddressEdit = (RelativeLayout) window.findViewById(R.id.rl_address);
		if(isAli) {
			rlAddressEdit.setVisibility(View.GONE);
		} else {
			rlAddressEdit.setVisibility(View.VISIBLE);
			
			if(!TextUtils.isEmpty(beforeAddress)) {
				addressEdit.setText(beforeAddress);
				addressEdit.setSelection(beforeAddress.length());
			}
			addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// This mirrors the name field's Done action for address mode. The request
					// carries only the address.
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						Window window = dialog.getWindow();
						EditText edtAddress = (EditText) window.findViewById(R.id.et_address);
						String strAddress = edtAddress.getText().toString();
						if(TextUtils.isEmpty(strAddress)) {
							WarningDialog.showToastWithAnim(context, dialog.getContext().getString(R.string.inputali_addr_hint), R.style.ToastAnim, 1);
						} else {
							SubmitThread submitThread = new SubmitThread(null, null, strAddress, isAli);
							submitThread.start();
						}
					}
					return false;
				}
			});
			if(!TextUtils.isEmpty(beforeAddress)) {
				addrClear.setVisibility(View.VISIBLE);
			} else {
				addrClear.setVisibility(View.GONE);
			}
			
			addrClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addressEdit.setText("");
				}
			});
			addressEdit.addTextChangedListener(new ClearButtonWatcher(addrClear));
		}
		
		RelativeLayout rlBtnOk = (RelativeLayout) window.findViewById(R.id.rl_ok);
		GradientDrawable backgroundHighLight = new GradientDrawable();
		// The corner radius is 5dp converted to pixels, and both the OK and Cancel backgrounds
		// share it.
		int round = UiStyleUtils.dpToPixel(context, 5);
		backgroundHighLight.setColor(mainColor);
		backgroundHighLight.setCornerRadius(round);
		ApiUtil.setViewBackground(rlBtnOk, backgroundHighLight);
		final Button btnOk = (Button) window.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a listener, OK only closes the dialog and nothing is sent. setListener
				// must be called before OK can submit.
				if(listener != null){
					Window window = dialog.getWindow();
					if(isAli){
						//先检查输入的格式
						EditText edtName = (EditText) window.findViewById(R.id.et_name);
						EditText edtAli = (EditText) window.findViewById(R.id.et_alipay);
						String strName = edtName.getText().toString();
						String strAli = edtAli.getText().toString();
						if(TextUtils.isEmpty(strName) || TextUtils.isEmpty(strAli)) {
							WarningDialog.showToastWithAnim(context, dialog.getContext().getString(R.string.inputali_ali_hint), R.style.ToastAnim, 1);
						} else {
							SubmitThread submitThread = new SubmitThread(strAli, strName, null, isAli);
							submitThread.start();
						}
					}else{
						EditText edtAddress = (EditText) window.findViewById(R.id.et_address);
						String strAddress = edtAddress.getText().toString();
						if(TextUtils.isEmpty(strAddress)) {
							WarningDialog.showToastWithAnim(context, dialog.getContext().getString(R.string.inputali_addr_hint), R.style.ToastAnim, 1);
						} else {
							SubmitThread submitThread = new SubmitThread(null, null, strAddress, isAli);
							submitThread.start();
						}
					}
				}else{
					dismiss();
				}
			}
		});
		
		RelativeLayout rlBtnCancel = (RelativeLayout) window.findViewById(R.id.rl_cancel);
		GradientDrawable backgroundNotHightlight = new GradientDrawable();
		backgroundNotHightlight.setColor(mainColor);
		backgroundNotHightlight.setCornerRadius(round);
		// Cancel uses the main colour at about 70% opacity, while OK uses it fully opaque, so OK
		// stands out as the primary action.
		backgroundNotHightlight.setAlpha(179);
		ApiUtil.setViewBackground(rlBtnCancel, backgroundNotHightlight);
		final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		//count title textsize
		txtTitle.setTextSize(isHdpi ? 14 : 17);
		//count content textsize
		editNameEdit.setTextSize(isHdpi ? 13 : 15);
		aliNumber.setTextSize(isHdpi ? 13 : 15);
        addressEdit.setTextSize(isHdpi ? 13 : 15);
		//count button textsize
		btnOk.setTextSize(isHdpi ? 14 : 16);
		btnCancel.setTextSize(isHdpi ? 14 : 16);
		
		LinearLayout llParent = (LinearLayout) window.findViewById(R.id.ll_parent);
		FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) llParent.getLayoutParams();
		int widthPixel = UiStyleUtils.getScreenWidth(context);
		
		if(isHdpi) {
			// High-density screens get a narrower dialog. On a screen 1080 pixels wide, the width
			// is (int) 766.8 = 766 pixels here, or (int) 874.8 = 874 pixels for other screens.
			parentParams.width = (int) (widthPixel * 0.71);
		} else {
			parentParams.width = (int) (widthPixel * 0.81);
		}
		//close button
		if(isHdpi) {
			// The close circle shrinks from 23dp to 18dp on high-density screens, and its top and
			// right margins grow from 10dp to 13dp.
			RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) background2.getLayoutParams();
			closeParams.height = UiStyleUtils.dpToPixel(context, 18);
			closeParams.width = UiStyleUtils.dpToPixel(context, 18);
			closeParams.topMargin = UiStyleUtils.dpToPixel(context, 13);
			closeParams.rightMargin = UiStyleUtils.dpToPixel(context, 13);
			background2.setLayoutParams(closeParams);
		} else {
			RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) background2.getLayoutParams();
			closeParams.height = UiStyleUtils.dpToPixel(context, 23);
			closeParams.width = UiStyleUtils.dpToPixel(context, 23);
			closeParams.topMargin = UiStyleUtils.dpToPixel(context, 10);
			closeParams.rightMargin = UiStyleUtils.dpToPixel(context, 10);
			background2.setLayoutParams(closeParams);
		}
		//button
		LinearLayout linearLayout = (LinearLayout) window.findViewById(R.id.ll_buttons);
		if(isHdpi) {
			LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			btnParams.bottomMargin = UiStyleUtils.dpToPixel(context, 10);
			linearLayout.setLayoutParams(btnParams);
		} else {
			LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			btnParams.bottomMargin = UiStyleUtils.dpToPixel(context, 15);
			linearLayout.setLayoutParams(btnParams);
		}
		
		// The OK margins (8/23dp or 6/20dp) mirror the Cancel margins set below, which swap left
		// and right.
		if(isHdpi) {
			int left = UiStyleUtils.dpToPixel(context, 8);
			int right = UiStyleUtils.dpToPixel(context, 23);
			LinearLayout.LayoutParams highLightParams = (LinearLayout.LayoutParams) rlBtnOk.getLayoutParams();
			highLightParams.setMargins(left, 0, right, 0);
			rlBtnOk.setLayoutParams(highLightParams);
		} else {
			int left = UiStyleUtils.dpToPixel(context, 6);
			int right = UiStyleUtils.dpToPixel(context, 20);
			LinearLayout.LayoutParams highLightParams = (LinearLayout.LayoutParams) rlBtnOk.getLayoutParams();
			highLightParams.setMargins(left, 0, right, 0);
			rlBtnOk.setLayoutParams(highLightParams);
		}
		
		if(isHdpi) {
			int left = UiStyleUtils.dpToPixel(context, 23);
			int right = UiStyleUtils.dpToPixel(context, 8);
			LinearLayout.LayoutParams notHighLightParams = (LinearLayout.LayoutParams) rlBtnCancel.getLayoutParams();
			notHighLightParams.setMargins(left, 0, right, 0);
		} else {
			int left = UiStyleUtils.dpToPixel(context, 20);
			int right = UiStyleUtils.dpToPixel(context, 6);
			LinearLayout.LayoutParams notHighLightParams = (LinearLayout.LayoutParams) rlBtnCancel.getLayoutParams();
			notHighLightParams.setMargins(left, 0, right, 0);
		}
		
		// The keyboard opens on the first visible input, which is the account field in Alipay mode
		// or the address field otherwise.
		if(isAli) {
			UiStyleUtils.showKeyboardDelayed(aliNumber);
		} else {
			UiStyleUtils.showKeyboardDelayed(addressEdit);
		}
	}
	
	public void setListener(OnSubmitListener listener) {
		this.listener = listener;
	}

	/**
	 * Each submission uses a new thread that holds its own copy of the inputs. Fields that do not
	 * belong to the current mode are null.
	 */
	private class SubmitThread extends Thread {
		
		private String account;
		private String userName;
		private String address;
		private boolean useAlipay;
		
		public SubmitThread(String account, String userName, String address, boolean useAlipay) {
			this.account = account;
			this.userName = userName;
			this.address = address;
			this.useAlipay = useAlipay;
		}
		
		/**
		 * This overrides start rather than run, so the busy check happens on the calling thread
		 * before any work begins.
		 */
		@Override
		public synchronized void start() {
			if(submitting) {
				return;
			}
			submitting = true;
			super.start();
		}
		
		@Override
		public void run() {
			super.run();
			AppPreferences appPreferences = AppPreferences.getInstance();
			String mobile = appPreferences.getPhoneNumber();
			// In Alipay mode, the address is sent as null and the account as "name,account". In
			// address mode, only the address is sent. The phone number from preferences identifies
			// the user.
			String responseStr = ApiClient.getErrorHelper().buildRegisterRequest(mobile, useAlipay ? null : address, null, null, null, useAlipay ? (userName + "," + account) : null);
			Message message = handler.obtainMessage();
			// A null or empty reply counts as a connection failure.
			if(!TextUtils.isEmpty(responseStr)) {
				responseStr = responseStr.trim();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseStr);
					// Only a resultCode of "0" counts as success. Any other code needs a "reason"
					// field. If that field is missing, getString throws, and the catch block
					// reports the reply as unreadable.
					String resultCode = jsonObject.getString("resultCode");
					if(resultCode.equals("0")) {
						message.what = ResultHandler.MSG_SUCCESS;
						Bundle bundle = new Bundle();
						bundle.putBoolean(ResultHandler.KEY_IS_ALI, useAlipay);
						bundle.putString(ResultHandler.KEY_NAME, userName);
						bundle.putString(ResultHandler.KEY_ALI, account);
						bundle.putString(ResultHandler.KEY_ADDRESS, address);
						message.setData(bundle);
					} else {
						String reason = jsonObject.getString("reason");
						message.what = ResultHandler.MSG_FAILURE;
						message.obj = reason;
					}
				} catch (JSONException e) {
					message.what = ResultHandler.MSG_FAILURE;
					// A reply that is not valid JSON, or lacks a required field, is reported with
					// a local message instead of the server's reason.
					message.obj = dialog.getContext().getString(R.string.server_data_cannot_resolve);
				}
			} else {
				message.what = ResultHandler.MSG_FAILURE;
				message.obj = dialog.getContext().getString(R.string.server_connection_error);
			}
			
			// The message is sent even when the dialog is closed, so the submitting flag is still
			// cleared once the reply is handled.
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Ties a clear button's visibility to whether its field contains any text. One instance is
	 * attached to each visible input.
	 */
	private class ClearButtonWatcher implements TextWatcher {
		
		private RelativeLayout clearButton;
		
		public ClearButtonWatcher(RelativeLayout button) {
			this.clearButton = button;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Window window = dialog.getWindow();
			// After the clear button sets the text to "", the length is 0, so the button hides
			// itself. Typing one character shows it again.
			if(s == null || s.length() < 1) {
				clearButton.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Called on the handler's thread after a successful save, once the dialog has been dismissed.
	 * Values not used by the current mode arrive as "".
	 */
	public interface OnSubmitListener{
		void onSubmit(String updatedName, String updatedAli, String updatedAddress, boolean isAli);
	}
	
}
