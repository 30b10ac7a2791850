/*
 * Closes the progress dialog and opens the system package installer on the downloaded APK.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

class InstallApkRunnable implements Runnable
{
    final ApkDownloadCallback callback;

    @Override
    public void run()
    {
        callback.confirmListener.handler.aboutActivity.downloadDialog.dismiss();
        //保存完毕后打开apk安装界面
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name followed by .fileProvider and must match the
            // provider declared in the manifest, or getUriForFile throws.
            Uri contentUri =
                    FileProvider.getUriForFile(callback.confirmListener.handler.aboutActivity,
                            callback.confirmListener.handler.aboutActivity.getPackageName() + ".fileProvider",
                            new File(callback.apkPath));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(new File(callback.apkPath)), "application/vnd.android.package-archive");
        }
        // addFlags keeps the read-permission flag that setFlags put in place on the N+ path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callback.confirmListener.handler.aboutActivity.startActivity(intent);
    }

    InstallApkRunnable(ApkDownloadCallback callback)
    {
        this.callback = callback;
    }
}
