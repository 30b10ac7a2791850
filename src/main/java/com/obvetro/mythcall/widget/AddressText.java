/*
 * An EditText for typed numbers that by default stops the soft keyboard from opening on focus and
 * uses 26sp text. It notifies a listener only when the text, with spaces and dashes removed,
 * differs from the previous text.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.obvetro.mythcall.utils.StringMatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AddressText extends EditText {
	private String lastText;
	private boolean keyboardHidden = true;
	private InputNumberChangedListener numberChangedListener;

	public AddressText(final Context ctx, AttributeSet attr) {
		super(ctx, attr);
		setupKeyboard(true, false);
	}

	/**
	 * Calls setShowSoftInputOnFocus(false) by reflection so that focusing the field opens no soft
	 * keyboard. If the method is absent, the input type is cleared instead, and other reflection
	 * failures are only logged.
	 */
	public static void hideSoftInput(EditText editText) {
		try {
			Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
			setShowSoftInputOnFocus.setAccessible(true);
			setShowSoftInputOnFocus.invoke(editText,false);
		} catch (NoSuchMethodException e) {
			// 没有该方法时，清除输入类型以避免弹出键盘
			editText.setInputType(0);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public void setupKeyboard(boolean enableSystemKeyboard, boolean special) {
		//默认禁止系统键盘
		this.keyboardHidden = enableSystemKeyboard;
		// Passing true suppresses the keyboard and sets the text to 26sp; false changes neither,
		// so a keyboard suppressed earlier stays suppressed.
		if(keyboardHidden) {
			hideSoftInput(this);
			setTextSize(TypedValue.COMPLEX_UNIT_SP,26f);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {

		// Compares whole texts, not the changed range; the listener fires only when the two
		// normalized forms differ, and lastText is updated either way.
		String inputCharacterSequence = getText().toString();
		String lastInputCharacterSequence = lastText;
		if (!StringMatcher.removeSpacesAndDashes(inputCharacterSequence).equals(
				StringMatcher.removeSpacesAndDashes(lastInputCharacterSequence))) {
			if (numberChangedListener != null) numberChangedListener.onInputChanged(inputCharacterSequence);
		}
		lastText = inputCharacterSequence;

		super.onTextChanged(text,start,before,count);
	}

	public void setInputNumberChangedListener(InputNumberChangedListener listener) {
		numberChangedListener = listener;
	}

	public interface InputNumberChangedListener {
		void onInputChanged(String inputNumber);
	}
}
