package com.obvetro.mythcall.utils;

import android.content.Context;
import android.util.SparseIntArray;

import com.obvetro.mythcall.models.ReturnBalanceInfo;

/**
 * Balance and VIP level data cached by FileStore.
 */
public class BalanceUtils {

	public static ReturnBalanceInfo getBalanceInfo(Context context) {
		return FileStore.loadBalanceInfo(context);
	}

	/** VIP level to the total pay amount it needs, in ascending level order. */
	public static SparseIntArray getLevelAmounts(Context context) {
		return FileStore.loadVipTotalPayAmounts(context);
	}

	public static int getMaxLevel(SparseIntArray levelAmounts) {
		return FileStore.lastKey(levelAmounts);
	}
}
