/*
 * Opens the download progress dialog on the main thread once the downloader reports that it has
 * started.
 */
package com.obvetro.mythcall.ui;

class DownloadStartRunnable implements Runnable
{
    final ApkDownloadCallback callback;

    DownloadStartRunnable(ApkDownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.confirmListener.handler.aboutActivity.downloadDialog.show();
    }
}
