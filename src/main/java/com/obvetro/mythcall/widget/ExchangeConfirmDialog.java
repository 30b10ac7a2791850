/*
 * Builds the dialog's views in code in the constructor, then waits for OK. submit checks the
 * inputs, closes the dialog, runs the request on a ThreadManager worker and hands the outcome back
 * to the UI thread. A null failure reason marks success, which onExchanged turns into a lowered
 * cached score, broadcasts and a toast; any other reason goes into a failure toast. The cached
 * balance in FileStore is read here for the preset address and rewritten after a successful
 * exchange.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;

import org.json.JSONObject;

/**
 * Confirms the exchange of one score-shop good: shows its type and cost, asks for the phone number
 * it goes to (own number preset) and, when the good needs one, the delivery address (the cached
 * one preset). OK sends Activity_exchangeGood.do; on resultCode "0" the cost is taken off the
 * cached score and the score (and, for call minutes, the minutes) change is broadcast.
 */
public class ExchangeConfirmDialog {
	/**
	 * The goodType value whose success also sends the minutes broadcast.
	 */
	private static final int TYPE_CALL_MINUTES = 1;

	private final Activity activity;
	private final Good good;
	private final Dialog dialog;
	private final EditText phoneEdit;
	private final EditText addressEdit;

	public ExchangeConfirmDialog(Activity activity, Good good, String goodTypeDes) {
		this.activity = activity;
		this.good = good;
		int color = UiStyleUtils.getCurrentBaseColor(activity);
		int pad = UiStyleUtils.dpToPixel(activity, 15);
		dialog = new Dialog(activity, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(UiStyleUtils.dpToPixel(activity, 10));
		root.setBackground(bg);

		TextView title = new TextView(activity);
		title.setText(R.string.exchange);
		title.setTextSize(18);
		title.setTextColor(Color.BLACK);
		title.getPaint().setFakeBoldText(true);
		root.addView(title);
		TextView info = new TextView(activity);
		info.setText(activity.getString(R.string.goodtype, goodTypeDes) + "\n"
				+ activity.getString(R.string.cosume_coin, String.valueOf(good.getCostScore())));
		info.setTextColor(0xFF333333);
		info.setPadding(0, pad / 2, 0, pad / 2);
		root.addView(info);

		phoneEdit = new EditText(activity);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setText(AppPreferences.getInstance().getPhoneNumber());
		root.addView(phoneEdit);
		addressEdit = new EditText(activity);
		addressEdit.setHint(R.string.please_set_address);
		// With no cached balance or an empty address, the field starts empty and only its hint
		// shows.
		ReturnBalanceInfo balance = FileStore.loadBalanceInfo(activity);
		if (balance != null && !TextUtils.isEmpty(balance.getUserAddr())) {
			addressEdit.setText(balance.getUserAddr());
		}
		// The field exists either way so submit can read it; it is shown and required only when
		// the good's flag is 1, but its text is sent in every case.
		addressEdit.setVisibility(good.getIsAddressRequired() == 1 ? View.VISIBLE : View.GONE);
		root.addView(addressEdit);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setPadding(0, pad / 2, 0, 0);
		// Cancel takes the skin colour at alpha 179, about 70%, beside the full-colour OK.
		Button cancel = addButton(buttons, activity.getString(R.string.cancel), UiStyleUtils.withAlpha(color, 179));
		Button ok = addButton(buttons, activity.getString(R.string.exchange), color);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		root.addView(buttons);
		dialog.setContentView(root);
		// The window is 4/5 of the screen wide and as tall as its content.
		dialog.getWindow().setLayout(UiStyleUtils.getScreenWidth(activity) * 4 / 5,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private Button addButton(LinearLayout parent, String text, int color) {
		Button button = new Button(activity);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(UiStyleUtils.dpToPixel(activity, 5));
		button.setBackground(bg);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiStyleUtils.dpToPixel(activity, 40), 1);
		int margin = UiStyleUtils.dpToPixel(activity, 6);
		lp.setMargins(margin, 0, margin, 0);
		parent.addView(button, lp);
		return button;
	}

	public void show() {
		dialog.show();
	}

	private void submit() {
		final String phone = phoneEdit.getText().toString().trim();
		final String address = addressEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.phone_number_wrong), R.style.ToastAnim, 1);
			return;
		}
		if (good.getIsAddressRequired() == 1 && TextUtils.isEmpty(address)) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.please_set_address), R.style.ToastAnim, 1);
			return;
		}
		// Dismissed before the request starts, so this dialog cannot send it a second time.
		dialog.dismiss();
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread with phone, good id and address; the server's text
				// comes back, and null or empty counts as a connection error below.
				String response = ApiClient.getErrorHelper().buildHeader(phone, String.valueOf(good.getGoodId()), address);
				String reason = null;
				if (TextUtils.isEmpty(response)) {
					reason = activity.getString(R.string.server_connection_error);
				} else {
					try {
						JSONObject json = new JSONObject(response.trim());
						// A missing resultCode or non-JSON text throws and is reported as
						// unreadable data; any code but "0" takes the server's reason, which
						// optString gives as empty text when absent.
						if (!"0".equals(json.getString("resultCode"))) {
							reason = json.optString("reason");
						}
					} catch (Exception e) {
						reason = activity.getString(R.string.server_data_cannot_resolve);
					}
				}
				// reason stays null only for resultCode "0", so null carries success to the UI
				// thread.
				final String failReason = reason;
				// Toasts, cache writes and broadcasts happen on the UI thread.
				ThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failReason == null) {
							onExchanged();
						} else {
							WarningDialog.showToastWithAnim(activity, activity.getString(R.string.exchange_fail, failReason),
									R.style.ToastAnim, 1);
						}
					}
				});
			}
		});
	}

	private void onExchanged() {
		String cost = String.valueOf(good.getCostScore());
		// Read again from FileStore so the cached score at success time is the one lowered.
		ReturnBalanceInfo balance = FileStore.loadBalanceInfo(activity);
		if (balance != null) {
			try {
				// Example: cached score "500" and cost 120 store "380"; a null or non-numeric
				// score throws NumberFormatException and the cache is left unchanged.
				balance.setScore(String.valueOf(Integer.parseInt(balance.getScore()) - good.getCostScore()));
				FileStore.saveBalanceInfo(activity, balance);
			} catch (NumberFormatException e) {
				// no cached score to update
			}
		}
		// Sent even when no cached balance exists; the cost travels as a string extra.
		Intent scoreIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.ScoreChange.EXCHANGE");
		scoreIntent.putExtra("costScore", cost);
		activity.sendBroadcast(scoreIntent);
		// Only call-minute goods also broadcast the gained minutes, taken from the good's value.
		if (good.getGoodType() == TYPE_CALL_MINUTES) {
			Intent minutesIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.EXCHANGE");
			minutesIntent.putExtra("reward", good.getGoodValue());
			activity.sendBroadcast(minutesIntent);
		}
		WarningDialog.showToastWithAnim(activity, activity.getString(R.string.exchange_success), R.style.ToastAnim, 1);
	}
}
