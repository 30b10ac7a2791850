/*
 * Runs the delete once the user confirms it. It removes the wallpaper's image file and its list
 * entry at the stored position, moves a lost selection to the previous entry, saves the list and
 * refreshes the grid.
 */
package com.obvetro.mythcall.ui;

import android.text.TextUtils;

import com.obvetro.mythcall.models.Wallpaper;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;

class ConfirmDeleteListener implements WarningDialog.OnClickOkBtnListener {
	final DeleteClickListener deleteListener;

	ConfirmDeleteListener(DeleteClickListener listener) {
		super();
		this.deleteListener = listener;
	}

	@Override
	public void onClickOkBtn() {
		// 删除对应的本地文件
		Wallpaper wallpaper = deleteListener.activity.wallpapers.get(deleteListener.position);
		String wallpaperPath = wallpaper.getPath();
		if(!TextUtils.isEmpty(wallpaperPath)) {
			File f = new File(wallpaperPath);
			if(f.exists()){
				f.delete();
			}
		}
		// Removes by the bind-time index, so later entries shift down by one.
		deleteListener.activity.wallpapers.remove(deleteListener.position);
		if(wallpaper.isShown()) {
			// 删除选中项后，应该有可替代选中项，取上一项
			if(deleteListener.position > 0) {
				deleteListener.activity.wallpapers.get(deleteListener.position - 1).setShown(true);
			}
		}
		// 保存
		CallWallpaperActivity.saveWallpapers(deleteListener.activity, deleteListener.activity.wallpapers);
		deleteListener.adapter.notifyDataSetChanged();
	}
}
