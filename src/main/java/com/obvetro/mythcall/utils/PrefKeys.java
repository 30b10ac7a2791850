package com.obvetro.mythcall.utils;

/**
 * SharedPrefsHelper keys. Every screen that may show CallNationalDialog skips it on the dialog's
 * own "don't remind" tick, so all those keys are that one key.
 */
public class PrefKeys {

	private static final String CALL_NATIONAL_NOT_REMIND = "call_national_not_remind";

	/** Written by CallNationalDialog. */
	public static class CallNational {
		public static final String NOT_REMIND = CALL_NATIONAL_NOT_REMIND;
	}

	public static class NationalCall {
		public static final String KEY_NOT_REMIND = CALL_NATIONAL_NOT_REMIND;
	}

	public static class NationalDialogKeys {
		public static final String NOT_REMIND = CALL_NATIONAL_NOT_REMIND;
	}

	public static class Dialer {
		public static final String REMIND_CALL_NATIONAL = CALL_NATIONAL_NOT_REMIND;
	}

	public static class DialConfirm {
		public static final String KEY_CONFIRM_DIAL = CALL_NATIONAL_NOT_REMIND;
	}

	public static class NOTICE {
		public static final String KEY = CALL_NATIONAL_NOT_REMIND;
	}

	public static class Call {
		public static final String POLICY_ACCEPTED = CALL_NATIONAL_NOT_REMIND;
	}
}
