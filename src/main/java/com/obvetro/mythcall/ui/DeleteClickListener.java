/*
 * Click handler for a wallpaper's delete icon. It carries the activity, adapter and position
 * captured at bind time. With the storage permission and app op granted, it shows a confirmation
 * dialog whose OK button runs ConfirmDeleteListener with these fields. Otherwise it requests the
 * permission, and the activity's onRequestPermissionsResult handles the reply.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.widget.WarningDialog;

class DeleteClickListener implements OnClickListener {

	final CallWallpaperActivity activity;
	final CallWallpaperActivity.WallpaperAdapter adapter;
	final int position;

	DeleteClickListener(CallWallpaperActivity activityI,
			CallWallpaperActivity.WallpaperAdapter adapterI, int positionI) {
		this.activity = activityI;
		this.adapter = adapterI;
		this.position = positionI;
	}

	@Override
	public void onClick(View arg0) {
		if(PermissionUtils.checkPermissionsAndOps(activity, 
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				new String[]{ApiUtil.getWriteExternalStorageAppOp()})){
			String cancel = activity.getString(R.string.cancel);
			String ok = activity.getString(R.string.ok);
			String message = activity.getString(R.string.sure_to_delete_this_picture);
			String title = activity.getString(R.string.hint);
			// The dialog takes the activity's themeColor so it matches the page.
			WarningDialog warningDialog = new WarningDialog(activity, title, message, ok, cancel, true, true, true, 260, activity.themeColor, true, true);
			warningDialog.show();
			
			// The OK listener is attached after show; only the OK button performs the delete.
			warningDialog.setOkListener(new ConfirmDeleteListener(this));
		}else{
			//申请权限
			ActivityCompat.requestPermissions(activity, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					CallWallpaperActivity.REQUEST_PERMISSION);
		}
	}
}
