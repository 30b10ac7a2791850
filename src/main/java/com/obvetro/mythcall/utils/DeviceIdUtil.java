/*
 * Derives a device identifier and a country code for the default locale. getDeviceIdentifier first
 * returns a non-empty id cached in DeviceIdHolder. Without phone-state permission it gives an
 * empty string. With permission it tries getDeviceId2 on versions before Android Q, then falls
 * back to an OAID from MdidSdkHelper, blocking for up to one second.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.obvetro.mythcall.utils.DeviceIdHolder;

public class DeviceIdUtil {

	
	// 按系统默认区域的国家名查询国家编号，失败返回-1
	public static int getCountryId() {
		int countryId = -1;
		try {
			// The country name is always asked for in US English, whatever the user's language,
			// and that English name is the database lookup key.
			String country = Locale.getDefault().getDisplayCountry(Locale.US);
			CallDatabase mCallDB = new CallDatabase(MyApplication.getAppContext());
			mCallDB.open();
			countryId = mCallDB.getCountryCodeByName(country);
			mCallDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countryId;
	}

	public static String getDeviceIdentifier() {
		
		if (!TextUtils.isEmpty(DeviceIdHolder.deviceId)) {
			return DeviceIdHolder.deviceId;
		}
		String id;
		boolean hasPermission = PermissionUtils.checkPermissions(MyApplication.getAppContext(), new String[]{"android.permission.READ_PHONE_STATE"});
		if(hasPermission == false)
		{
			id = "";
		}
		else
		{
			Context context = MyApplication.getAppContext();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				id = MyApplication.getInstance().getDeviceId2();
				// This id is used only if it is longer than six characters and does not start with
				// six zeros. It is returned without being cached, so it is read again on every
				// call.
				if (!TextUtils.isEmpty(id) && id.length() > 6) {
					String pref = id.substring(0, 6);
					if (!pref.equals("000000"))
						return id;
				}
			}
			
			String oaid = fetchOaid(context);
			if (!TextUtils.isEmpty(oaid)) {
				id = "[oaid]" + oaid;
			} else {
				id = "";
			}
		}
		
		// An empty id is stored too, but the isEmpty check at the top ignores it, so a failed
		// lookup is tried again on the next call.
		DeviceIdHolder.deviceId = id;
		return id;
	}
	
	public static String fetchOaid(Context context) {
		final List<String> idList = new ArrayList<>();
		CountDownLatch countDownLatch = new CountDownLatch(1);
		MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
			@Override
			public void OnSupport(boolean mdidSupport, IdSupplier idSupplier) {
				if (idSupplier != null && idSupplier.isSupported()) {
					AppLogger.info("other", "oaid:" + idSupplier.getOAID());
					String oaid = idSupplier.getOAID();
					if (!TextUtils.isEmpty(oaid)) {
						idList.add(oaid);
					}
				}
				countDownLatch.countDown();
			}
		});
		try {
			// If the SDK answers after one second, this call does not use its OAID and returns an
			// empty string.
			countDownLatch.await(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return idList.size() > 0 ? idList.get(0) : "";
	}

}
