package com.obvetro.mythcall.utils;

/**
 * Build switches of the app's restricted variants. This version is the full build: every number
 * goes through the dial-method popup (free call, callback, SIP or system), all charge packages
 * and the recharge screen are offered, and ads follow the server configuration. The reminder
 * switches only matter on the restricted dial paths and keep CallNationalDialog on there until
 * the user ticks "don't remind".
 */
public class FeatureFlags {

	/** Restricted variant: extra recharge texts, invite layout choice and remind-page dots. */
	public static boolean isEnabled() {
		return false;
	}

	/** With isEnabled(): the "me" page offers invites instead of recharge. */
	public static boolean isInviteOnly() {
		return false;
	}

	/** Endless remind pager in the dialer and the notice dialog before direct dialling. */
	public static boolean isExtendedMode() {
		return false;
	}

	/** Contact detail: no free-call entry, non-mobile numbers go to the system dialler. */
	public static boolean isRestricted() {
		return false;
	}

	/** Dialpad: domestic numbers go straight to the system dialler. */
	public static boolean isDomesticEnabled() {
		return false;
	}

	/** Contact search and dialer list: domestic numbers are dialled directly. */
	public static boolean isDirectDialEnabled() {
		return false;
	}

	/** Call-log search: domestic numbers are dialled directly. */
	public static boolean isNationalCallEnabled() {
		return false;
	}

	/** Dialer list: domestic numbers are dialled directly and the network-call label is hidden. */
	public static boolean isCallbackEnabled() {
		return false;
	}

	public static boolean isNationalRemindEnabled() {
		return true;
	}

	public static boolean isNationalDialEnabled() {
		return true;
	}

	public static boolean isNationalCallRemindEnabled() {
		return true;
	}

	public static boolean isConfirmEnabled() {
		return true;
	}

	public static boolean shouldConfirmCall() {
		return true;
	}

	/** Country 86 keeps every charge type unless this is on (then minutes packages only). */
	public static boolean isRestrictedPayment() {
		return false;
	}

	/** Recharge screen: with isFeatureTwoEnabled() the screen closes at once. */
	public static boolean isFeatureOneEnabled() {
		return false;
	}

	public static boolean isFeatureTwoEnabled() {
		return false;
	}

	/** Recharge screen: country 86 gets minutes packages only. */
	public static boolean isFeatureThreeEnabled() {
		return false;
	}

	/** Ad-free variant: with hideAdSettings() the hang-up ad setting is hidden. */
	public static boolean isAdFree() {
		return false;
	}

	public static boolean hideAdSettings() {
		return false;
	}

	/** No hang-up ad at all. */
	public static boolean isAdDisabled() {
		return false;
	}

	/** Warning dialogs without their picture and ad container. */
	public static boolean shouldHideAdViews() {
		return false;
	}

	/** Praise list on the earn-score screen. */
	public static boolean isPraiseListEnabled() {
		return true;
	}

	/** Chinese help page of the domestic builds; foreign-channel builds keep the older one. */
	public static boolean isChineseVariantEnabled() {
		return !CallLogHelper.isForeignChannel();
	}
}
