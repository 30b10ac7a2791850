/*
 * Turns the downloaded and total byte counts into a whole percentage string for the download
 * dialog.
 */
package com.obvetro.mythcall.ui;

class DownloadProgressRunnable implements Runnable
{
    final ApkDownloadCallback callback;
    final long progress;
    final long max;

    @Override
    public void run()
    {
        // Float division then rounding, e.g. 512 of 2048 gives 25.0 and the text 25%; max 0 with
        // progress 0 gives NaN, which rounds to 0.
        String currentProgress = Math.round(progress * 100f / max) + "%";
        callback.confirmListener.handler.aboutActivity.downloadDialog.setProgressText(currentProgress);
    }

    DownloadProgressRunnable(ApkDownloadCallback callback, long progress, long max)
    {
        this.callback = callback;
        this.progress = progress;
        this.max = max;
    }
}
