/*
 * Receives download events for the update APK and hands each one to the main thread through the
 * activity's runOnUiThread, wrapping it in a small Runnable. The start, progress, failure and
 * success events each map to their own Runnable class. Those classes reach the activity through
 * confirmListener.handler.aboutActivity, and they use apkPath to find the file to install.
 */
package com.obvetro.mythcall.ui;

import com.obvetro.mythcall.utils.Downloader;

class ApkDownloadCallback implements Downloader.DownloadCallback
{
    final UpdateConfirmListener confirmListener;
    final String apkPath;

    ApkDownloadCallback(UpdateConfirmListener confirmListener, String apkPath)
    {
        this.confirmListener = confirmListener;
        this.apkPath = apkPath;
    }

    /**
     * The path argument is ignored; InstallApkRunnable installs from apkPath, the path
     * UpdateConfirmListener gave to the downloader.
     */
    @Override
    public void downloadSuc(String outputFilePath, final String token)
    {
        confirmListener.handler.aboutActivity.runOnUiThread(new InstallApkRunnable(this));
    }

    @Override
    public void downloadStart(long contentLength)
    {
        confirmListener.handler.aboutActivity.runOnUiThread(new DownloadStartRunnable(this));
    }

    @Override
    public void downloadProgress(long progress, final long max)
    {
        // Progress and max are copied into the runnable, so each post carries its own snapshot of
        // the values.
        confirmListener.handler.aboutActivity.runOnUiThread(new DownloadProgressRunnable(this, progress, max));
    }

    @Override
    public void downloadFail(String errorMessage, String url)
    {
        confirmListener.handler.aboutActivity.runOnUiThread(new DownloadFailRunnable(this, errorMessage));
    }
}
