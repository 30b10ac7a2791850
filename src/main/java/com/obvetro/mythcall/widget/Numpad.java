package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.utils.DialPadTonePlayer;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * The dialer's keypad: keys 1-9, *, 0, # (each digit with its letters) and a delete key, typing
 * into the AddressText handed over by onAddressSelected at its cursor. Long-pressing 0 types "+",
 * long-pressing delete clears the number. Every key plays the configured key tone through the
 * shared inputRecorder (reloaded by ToneChangeReceiver when the tone setting changes).
 */
public class Numpad extends LinearLayout implements OnAddressSelectedListener, View.OnClickListener,
		View.OnLongClickListener {
	private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
	private static final String[] LETTERS = { "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "",
			"+", "" };
	private static final String DELETE = "\u232B";

	/** Plays the key tones; made with the first keypad and kept for the process. */
	public static DialPadTonePlayer inputRecorder;

	private AddressText addressText;
	private final TextView[] keyViews = new TextView[KEYS.length + 1];
	private int pressCount;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i <= KEYS.length; i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, calcKeySize(context)));
			}
			TextView key = new TextView(context);
			key.setGravity(Gravity.CENTER);
			key.setTag(i);
			key.setOnClickListener(this);
			key.setOnLongClickListener(this);
			keyViews[i] = key;
			if (i == KEYS.length) {
				row.addView(new View(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, 2));
			}
			row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		refreshTexts();
	}

	/** The height of one key, in pixels, for the screen of the context. */
	public static int calcKeySize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) Math.min(dm.widthPixels / 5f, dm.heightPixels / 13f);
	}

	/** Writes the key labels again (after a language or skin change). */
	public void refreshTexts() {
		boolean small = UiStyleUtils.isHighDensity(getContext());
		int letterColor = UiStyleUtils.withAlpha(UiStyleUtils.getCurrentBaseColor(getContext()), 150);
		for (int i = 0; i < KEYS.length; i++) {
			String letters = LETTERS[i].length() > 0 ? "<br><small><font color=\"#"
					+ Integer.toHexString(letterColor & 0xFFFFFF) + "\">" + LETTERS[i] + "</font></small>" : "";
			keyViews[i].setText(android.text.Html.fromHtml("<b>" + KEYS[i] + "</b>" + letters));
			keyViews[i].setTextSize(small ? 22 : 25);
			keyViews[i].setTextColor(0xFF333333);
		}
		keyViews[KEYS.length].setText(DELETE);
		keyViews[KEYS.length].setTextSize(small ? 20 : 23);
		keyViews[KEYS.length].setTextColor(0xFF666666);
	}

	@Override
	public void onAddressSelected(AddressText addressText, Activity activity) {
		this.addressText = addressText;
		if (inputRecorder == null) {
			inputRecorder = new DialPadTonePlayer(activity.getApplicationContext());
		}
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index == KEYS.length) {
			delete(false);
			return;
		}
		if (inputRecorder != null) {
			// Index 9 is "*" and 10 is "0" here; the tone player counts 0-9, then * as 10, # as 11.
			int toneIndex = index < 9 ? index + 1 : index == 9 ? 10 : index == 10 ? 0 : 11;
			inputRecorder.playForKey(toneIndex, pressCount++);
		}
		type(KEYS[index]);
	}

	@Override
	public boolean onLongClick(View v) {
		int index = (Integer) v.getTag();
		if (index == KEYS.length) {
			delete(true);
			return true;
		}
		if (KEYS[index].equals("0")) {
			type("+");
			return true;
		}
		return false;
	}

	private void type(String text) {
		if (addressText == null) {
			return;
		}
		Editable editable = addressText.getText();
		int start = addressText.getSelectionStart();
		int end = addressText.getSelectionEnd();
		if (start < 0 || end < 0) {
			start = end = editable.length();
		}
		editable.replace(Math.min(start, end), Math.max(start, end), text);
	}

	private void delete(boolean all) {
		if (addressText == null) {
			return;
		}
		Editable editable = addressText.getText();
		int start = addressText.getSelectionStart();
		int end = addressText.getSelectionEnd();
		if (all || start < 0) {
			editable.clear();
		} else if (start != end) {
			editable.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			editable.delete(start - 1, start);
		}
	}
}
