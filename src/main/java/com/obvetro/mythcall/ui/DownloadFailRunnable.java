/*
 * Shows a toast made of the load_failure string followed by the downloader's error message, then
 * closes the download progress dialog.
 */
package com.obvetro.mythcall.ui;

import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.widget.WarningDialog;

class DownloadFailRunnable implements Runnable
{
    final ApkDownloadCallback callback;
    final String errorMessage;

    @Override
    public void run()
    {
        // The error text is appended directly after the localized prefix, with no separator added.
        WarningDialog.showToastWithAnim(callback.confirmListener.handler.aboutActivity, callback.confirmListener.handler.aboutActivity.getString(R.string.load_failure)
                + errorMessage, R.style.ToastAnim, Toast.LENGTH_LONG);
        // downloadDialog was created by UpdateHandler together with updateDialog, before any
        // download could start.
        callback.confirmListener.handler.aboutActivity.downloadDialog.dismiss();
    }

    DownloadFailRunnable(ApkDownloadCallback callback, String errorMessage)
    {
        this.callback = callback;
        this.errorMessage = errorMessage;
    }
}
