package com.obvetro.mythcall.utils;

import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.MyApplication;

/**
 * Keeps the last balance the server returned, in FileStore's balance file.
 */
public class BalanceCache {

	public static boolean save(ReturnBalanceInfo balanceInfo) {
		return FileStore.saveBalanceInfo(MyApplication.getAppContext(), balanceInfo);
	}
}
