package com.obvetro.mythcall.widget;

import android.content.Context;

/** The country-code chooser of the pay screen: a CountryPickerDialog. */
public class ChoiceDialog extends CountryPickerDialog {
	public ChoiceDialog(Context context) {
		super(context);
	}
}
