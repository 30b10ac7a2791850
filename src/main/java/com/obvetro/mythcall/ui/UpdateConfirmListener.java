/*
 * Handles a tap on the update prompt's OK button: closes the dialog and starts downloading the APK
 * from apkUrl into the app's external apps directory.
 */
package com.obvetro.mythcall.ui;

import android.os.Message;

import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.widget.WarningDialog;

class UpdateConfirmListener implements WarningDialog.OnClickOkBtnListener
{
    final UpdateHandler handler;
    final String apkUrl;
    final Message message;

    @Override
    public void onClickOkBtn()
    {
        handler.aboutActivity.updateDialog.dismiss();
        // The file name is the app label joined to the installed version name, e.g. label Label
        // and version 1.0 give apps/Label1.0.apk.
        String outputFilePath = FileStore.getExternalFilesSubDir(handler.aboutActivity, "apps").getPath()+"/"+MyApplication.getInstance().getAppLabel()+
                MyApplication.getInstance().getVersionName()+".apk";
        // The same path goes to the downloader and to the callback, so the installer opens exactly
        // the file that was written.
        Downloader.getInstance().downloadAsync(apkUrl, outputFilePath, new ApkDownloadCallback(this, outputFilePath));
    }

    UpdateConfirmListener(UpdateHandler handler, String apkUrl, Message message)
    {
        this.handler = handler;
        this.apkUrl = apkUrl;
        this.message = message;
    }
}
