/*
 * Downloads files in the background, one worker thread per URL, and shows each download's progress
 * in its own notification. Callers use the static startDownload, which puts the URL in the start
 * intent; onStartCommand turns it into a string map and queues it in the static downloadTasks list
 * with its own notification id. Workers write their byte counts into their map, while a shared
 * one-second Timer posts ticks to the handler, which redraws every notification from those maps. A
 * finished download opens its file and its notification becomes tap-to-open, a failed one shows a
 * toast, and once the list is empty the timer is cancelled and the service stops itself.
 */
package com.obvetro.mythcall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WVLoadService extends Service {

    /**
     * These strings are used only as monitor objects, and string literals are interned, so each
     * name is the same lock everywhere: notification posting, the timer pair, the CURRENT and
     * TOTAL entries of a task map, and the task list.
     */
    private static final String NOTIFICATION_LOCK_KEY = "lockNoti";
    private static final String TIMER_LOCK_KEY = "lockTimer";
    private static final String FILE_SIZES_LOCK_KEY = "lockFileSizes";
    private static final String LIST_LOCK_KEY = "lockList";
    /**
     * Keys of each task map; every value is stored as a string, so byte counts and notification
     * ids are parsed back with Integer.parseInt where they are read.
     */
    private static final String TOTAL_KEY = "total";
    private static final String ERROR_MSG_KEY = "errorMsg";
    private static final String CURRENT_KEY = "current";
    private static final String PATH_KEY = "path";
    private static final String NOTIFY_ID_KEY = "notifyId";
    private static final String NAME_KEY = "name";
    public static final String URL_KEY = "url";

    /**
     * Handler message codes; STOP and COMPLETE are handled identically, and ERROR and FILE_READY
     * carry their task map in msg.obj.
     */
    public static final int MSG_PROGRESS = 0;
    public static final int MSG_COMPLETE = 1;
    public static final int MSG_STOP = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_FILE_READY = 4;
    /**
     * Static state shared by every instance of the service; downloadTasks stays null until the
     * first task arrives and is later cleared but never set back to null.
     */
    private static NotificationManager notificationManager;
    private static Timer timer;
    private static TimerTask timerTask;
    private static List<Map<String, String>> downloadTasks;
    /**
     * The first task ever added gets notification id 0 without touching this counter, and later
     * tasks get ++lastNotifyId, so ids go 0, 1, 2 for as long as the process lives.
     */
    private static int lastNotifyId = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, the main
     * thread, so toasts, notifications and stopSelf run there even when worker threads post the
     * messages.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each timer tick redraws the notification of every queued task from the counts
                // its worker last stored.
                case MSG_PROGRESS:
                    synchronized (LIST_LOCK_KEY) {
                        for (int i = 0; i < downloadTasks.size(); i++) {
                            Map<String, String> taskObj = downloadTasks.get(i);
                            String url = taskObj.get(URL_KEY);
                            String currentStr;
                            String totalStr;
                            synchronized (FILE_SIZES_LOCK_KEY) {
                                currentStr = taskObj.get(CURRENT_KEY);
                                totalStr = taskObj.get(TOTAL_KEY);
                            }
                            String notifyIdStr = taskObj.get(NOTIFY_ID_KEY);
                            // A task is skipped until its worker has stored both counts;
                            // CURRENT_KEY appears only after the first chunk is written.
                            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(currentStr) || TextUtils.isEmpty(totalStr) || TextUtils.isEmpty(notifyIdStr)) {
                                continue;
                            }
                            int current = 0;
                            int total = 0;
                            int notifyId = -1;
                            try {
                                current = Integer.parseInt(currentStr);
                                total = Integer.parseInt(totalStr);
                                notifyId = Integer.parseInt(notifyIdStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // A failed parse leaves total at 0 or notifyId at -1, and a zero total
                            // would divide by zero, so either case skips the task; for example,
                            // current 512 and total 2048 give (512 / 2048) * 100 = 25 percent.
                            if (total <= 0 || notifyId < 0) {
                                continue;
                            }
                            int percent = (int) ((1f * current / total) * 100f);
                            String appName = taskObj.get(NAME_KEY);
                            synchronized (NOTIFICATION_LOCK_KEY) {
                                // A new Notification is built on each tick and posted under the
                                // same id, replacing the one shown before.
                                Notification notification = new Notification();
                                notification.icon = R.drawable.about_appicon;
                                notification.contentView = new RemoteViews(getPackageName(), R.layout.noti_content_view);
                                notification.contentView.setTextViewText(R.id.tv_downloadedAppName, appName);
                                notification.contentView.setTextViewText(R.id.tv_downloadProcess, percent + "%");
                                notification.contentView.setProgressBar(R.id.pb_progress, current, total, false);
                                notificationManager.notify(notifyId, notification);
                            }
                        }
                    }
                    break;
                case MSG_ERROR:
                    // The error map posted by reportFailure holds only the display name and the
                    // message, which the toast joins around the load-failure string.
                    Map<String, String> taskObj = new HashMap<String, String>();
                    taskObj = (Map<String, String>) msg.obj;
                    String name = taskObj.get(NAME_KEY);
                    String errorMsg = taskObj.get(ERROR_MSG_KEY);
                    WarningDialog.showToastWithAnim(getApplicationContext(), name + getString(R.string.load_failure) + errorMsg, R.style.ToastAnim, 1);
                    break;

                case MSG_STOP:
                case MSG_COMPLETE:
                    // Clearing the list and cancelling the timer stops the progress ticks; timer
                    // and timerTask are set to null so the next download's first chunk schedules a
                    // fresh timer.
                    synchronized (LIST_LOCK_KEY) {
                        downloadTasks.clear();
                    }
                    synchronized (TIMER_LOCK_KEY) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            timerTask = null;
                        }
                    }
                    stopSelf();
                    break;
                case MSG_FILE_READY:
                    // Posted by finishDownload after the task has left the list, so the map in
                    // msg.obj is the only source for the final notification.
                    Map<String, String> taskObj1 = (Map<String, String>) msg.obj;
                    String name1 = taskObj1.get(NAME_KEY);
                    String currentStr;
                    String totalStr;
                    String notifyIdStr = taskObj1.get(NOTIFY_ID_KEY);
                    String path;
                    int current = 0;
                    int total = 0;
                    // Here notifyId defaults to 0 rather than -1, so a parse failure updates
                    // notification 0 instead of skipping.
                    int notifyId = 0;
                    synchronized (FILE_SIZES_LOCK_KEY) {
                        currentStr = taskObj1.get(CURRENT_KEY);
                        totalStr = taskObj1.get(TOTAL_KEY);
                    }
                    try {
                        current = Integer.parseInt(currentStr);
                        total = Integer.parseInt(totalStr);
                        notifyId = Integer.parseInt(notifyIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    synchronized (NOTIFICATION_LOCK_KEY) {
                        Notification notification = new Notification();
                        notification.icon = R.drawable.about_appicon;
                        path = taskObj1.get(PATH_KEY);
                        File file = new File(path);
                        Intent openFile = createOpenFileIntent(file);
                        // Unlike the progress notifications, this one gets a content intent, so
                        // tapping it opens the downloaded file with the same viewer intent that
                        // finishDownload starts.
                        notification.contentIntent = PendingIntent.getActivity(WVLoadService.this, 0, openFile, 32);
                        notification.contentView = new RemoteViews(getPackageName(), R.layout.noti_content_view);
                        notification.contentView.setTextViewText(R.id.tv_downloadedAppName, name1);
                        notification.contentView.setTextViewText(R.id.tv_downloadProcess, "100%");
                        notification.contentView.setProgressBar(R.id.pb_progress, current, total, false);
                        notificationManager.notify(notifyId, notification);
                    }
                    break;
            }
        }
    };

    /**
     * Posts an error toast, then removes the first task whose URL equals sourceUrl; if that leaves
     * the list empty it posts MSG_STOP so the timer ends and the service stops.
     */
    private void reportFailure(long downloadedBytes, long totalBytes, String sourceName, String sourceUrl, String errorMessage) {
        android.os.Message msg = handler.obtainMessage();
        Map<String, String> taskObj = new HashMap<String, String>();
        taskObj.put(NAME_KEY, sourceName);
        taskObj.put(ERROR_MSG_KEY, errorMessage);
        msg.obj = taskObj;
        msg.what = MSG_ERROR;
        handler.sendMessage(msg);

        // The emptiness check is taken inside the list lock and the stop message is sent after
        // releasing it.
        boolean listIsEmpty = false;
        synchronized (LIST_LOCK_KEY) {
            int removeIdx = -1;
            for (int i = 0; i < downloadTasks.size(); i++) {
                Map<String, String> mp = downloadTasks.get(i);
                if (sourceUrl.equals(mp.get(URL_KEY))) {
                    removeIdx = i;
                    break;
                }
            }
            if (removeIdx != -1) {
                downloadTasks.remove(removeIdx);
            }
            listIsEmpty = downloadTasks.isEmpty();
        }
        if (listIsEmpty) {
            handler.sendEmptyMessage(MSG_STOP);
        }
    }

    /**
     * Called on the worker thread after a size check passes: it starts the viewer activity at
     * once, posts MSG_FILE_READY to turn the notification into a tap-to-open entry, removes the
     * task, and posts MSG_COMPLETE if no task remains.
     */
    private void finishDownload(String downloadUrl, Map<String, String> taskObj) {
        String finalPath = taskObj.get(PATH_KEY);
        File finishedFile = new File(finalPath);
        Intent openIntent = createOpenFileIntent(finishedFile);
        startActivity(openIntent);

        android.os.Message readyMsg = handler.obtainMessage();
        readyMsg.what = MSG_FILE_READY;
        readyMsg.obj = taskObj;
        handler.sendMessage(readyMsg);

        boolean listIsEmpty = false;
        synchronized (LIST_LOCK_KEY) {
            int removeIdx = -1;
            for (int i = 0; i < downloadTasks.size(); i++) {
                Map<String, String> mp = downloadTasks.get(i);
                if (downloadUrl.equals(mp.get(URL_KEY))) {
                    removeIdx = i;
                    break;
                }
            }
            if (removeIdx != -1) {
                downloadTasks.remove(removeIdx);
            }
            listIsEmpty = downloadTasks.isEmpty();
        }
        if (listIsEmpty) {
            handler.sendEmptyMessage(MSG_COMPLETE);
        }
    }

    /** Downloads url into the download cache with a progress notification, then opens the file. */
    public static void startDownload(Context context, String url) {
        // onStartCommand reads the URL back from the extra stored under URL_KEY.
        context.startService(new Intent(context, WVLoadService.class).putExtra(URL_KEY, url));
    }

    /**
     * Returns the shared list itself, so callers see later changes and iterate it outside the list
     * lock; it is null before the first download.
     */
    public static List<Map<String, String>> getDownloadTasks() {
        synchronized (LIST_LOCK_KEY) {
            return WVLoadService.downloadTasks;
        }
    }

    private String getMimeType(File target) {
        String fileName = target.getName();
        int lastDot = fileName.lastIndexOf(".");
        String mimeType = fileName.substring(lastDot + 1, fileName.length());
        mimeType = mimeType.toLowerCase();
        if (mimeType.equals("pdf")) {
            return "application/pdf";
        }
        if (mimeType.equals("m4a") || mimeType.equals("mp3") || mimeType.equals("mid") || mimeType.equals("xmf") || mimeType.equals("ogg") || mimeType.equals("wav")) {
            return "audio/*";
        }
        if (mimeType.equals("3gp") || mimeType.equals("mp4")) {
            return "video/*";
        }
        if (mimeType.equals("jpg") || mimeType.equals("gif") || mimeType.equals("png") || mimeType.equals("jpeg") || mimeType.equals("bmp")) {
            return "image/*";
        }
        if (mimeType.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        if (mimeType.equals("pptx") || mimeType.equals("ppt")) {
            return "application/vnd.ms-powerpoint";
        }
        if (mimeType.equals("docx") || mimeType.equals("doc")) {
            return "application/vnd.ms-word";
        }
        if (mimeType.equals("xlsx") || mimeType.equals("xls")) {
            return "application/vnd.ms-excel";
        }
        return "*/*";
    }

    /**
     * Lazily fetches the NotificationManager, which the handler also relies on, then posts an
     * empty progress layout with a fixed ticker text and a content intent that opens HomeActivity.
     */
    private void showStartNotification(int notifyId) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        Intent intent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 32);

        Notification notification = new Notification();
        notification.icon = R.drawable.about_appicon;
        notification.tickerText = "开始下载";
        notification.contentView = new RemoteViews(getPackageName(), R.layout.noti_content_view);
        notification.contentIntent = pendingIntent;
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Each task gets its own thread; the same map is read by the handler on the main thread, which
     * is why CURRENT and TOTAL are written under FILE_SIZES_LOCK_KEY.
     */
    private void startDownload(final Map<String, String> currentTask) {
        new Thread() {
            @Override
            public void run() {
                String url = currentTask.get(URL_KEY);
                InputStream inputStream = null;
                FileOutputStream fo = null;
                long downloadedBytes = 0;
                long totalBytes = 0;

                try {
                    URL targetUrl = new URL(url);
                    URLConnection conn = targetUrl.openConnection();
                    // Requesting the identity encoding keeps the body uncompressed, so
                    // getContentLength can be compared with the bytes written to disk; it returns
                    // -1 when the server sends no length.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    inputStream = conn.getInputStream();

                    totalBytes = conn.getContentLength();
                    synchronized (FILE_SIZES_LOCK_KEY) {
                        currentTask.put(TOTAL_KEY, String.valueOf(totalBytes));
                    }
                    String fileName = url.lastIndexOf("/") > -1 ? url.substring(url.lastIndexOf("/")) : String.valueOf(System.currentTimeMillis());
                    File destination = FileStore.getNamedCacheFile("download", fileName, "", false);
                    if (destination != null) {
                        String path = destination.getAbsolutePath();
                        fo = new FileOutputStream(path);
                        // The path is stored before reading starts so the size check and
                        // finishDownload can find the file.
                        currentTask.put(PATH_KEY, String.valueOf(path));
                        int length = -1;
                        byte[] buffer = new byte[1024];
                        while ((length = inputStream.read(buffer)) != -1) {
                            fo.write(buffer, 0, length);
                            // The first chunk written by any worker creates the shared timer,
                            // ticking immediately and then every 1000 ms; later chunks and other
                            // workers see it non-null and reuse it.
                            synchronized (TIMER_LOCK_KEY) {
                                if (timer == null) {
                                    timer = new Timer();
                                    timerTask = new TimerTask() {

                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(MSG_PROGRESS);
                                        }
                                    };
                                    timer.schedule(timerTask, 0, 1000);
                                }
                            }
                            synchronized (FILE_SIZES_LOCK_KEY) {
                                downloadedBytes += length;
                                currentTask.put(CURRENT_KEY, String.valueOf(downloadedBytes));
                            }
                        }
                    } else {
                        String name = currentTask.get(NAME_KEY);
                        // With no cache file the task fails with a fixed storage message; the
                        // finally block still closes the input stream before the return takes
                        // effect.
                        reportFailure(downloadedBytes, totalBytes, name, url, "存储不可用");
                        return;
                    }

                } catch (Exception e) {
                    String error = e.getMessage();
                    if (e instanceof SocketTimeoutException) {
                        // A timeout is shown with a localized message; other exceptions pass their
                        // own message, which may be null.
                        error = MyApplication.getAppContext().getString(R.string.time_out_exception);
                    }
                    String name = currentTask.get(NAME_KEY);
                    reportFailure(downloadedBytes, totalBytes, name, url, error);
                    return;
                } finally {
                    try {
                        if (fo != null) {
                            fo.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String path = currentTask.get(PATH_KEY);
                String name = currentTask.get(NAME_KEY);
                long actuallyDownloaded = new File(path).length();
                // An unknown length (negative) is accepted as complete; otherwise the file on disk
                // must match exactly, so a total of 2048 with 2000 bytes on disk is reported as a
                // broken file.
                if (totalBytes < 0 || totalBytes == actuallyDownloaded) {
                    finishDownload(url, currentTask);
                } else {
                    reportFailure(downloadedBytes, totalBytes, name, url, "破损文件");
                }
            }
        }.start();
    }

    /**
     * Builds a VIEW intent for a file URI with the type from getMimeType; FLAG_ACTIVITY_NEW_TASK
     * is needed because it is started from a service context, not an activity.
     */
    public Intent createOpenFileIntent(File file) {
        Uri uri = Uri.fromFile(file);
        String mimeType = getMimeType(file);
        Intent result = new Intent("android.intent.action.VIEW");
        result.addCategory("android.intent.category.DEFAULT");
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.setDataAndType(uri, mimeType);
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no URL, so nothing is queued.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String downloadUrl = intent.getStringExtra(URL_KEY);
        Map<String, String> task = new HashMap<String, String>();
        task.put(URL_KEY, downloadUrl);
        // The title is derived like the worker's file name, so it keeps the leading slash; the URL
        // extra must be present, since lastIndexOf is called on it directly.
        String title = downloadUrl.lastIndexOf("/") > -1 ? downloadUrl.substring(downloadUrl.lastIndexOf("/")) : String.valueOf(System.currentTimeMillis());
        if (TextUtils.isEmpty(title)) {
            title = String.valueOf(System.currentTimeMillis());
        }
        task.put(NAME_KEY, title);
        addDownloadTask(task);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The first call creates the list and starts task 0 without taking the list lock; later calls
     * check for the URL under the lock, ignore it if already queued, and otherwise give it the
     * next id and start its thread.
     */
    public void addDownloadTask(Map<String, String> task) {
        if (downloadTasks == null) {
            downloadTasks = new ArrayList<Map<String, String>>();
            task.put(NOTIFY_ID_KEY, String.valueOf(0));
            downloadTasks.add(task);
            showStartNotification(0);
            startDownload(task);
        } else {
            boolean exists = false;
            int size;
            synchronized (LIST_LOCK_KEY) {
                size = downloadTasks.size();
                for (int i = 0; i < size; i++) {
                    Map<String, String> mp = downloadTasks.get(i);
                    String url = mp.get(URL_KEY);
                    if (url.equals(task.get(URL_KEY))) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // size is reused to carry the new id out of the lock, where it selects the
                    // start notification.
                    size = ++lastNotifyId;
                    task.put(NOTIFY_ID_KEY, String.valueOf(size));
                    downloadTasks.add(task);
                    startDownload(task);
                }
            }
            // The start notification is posted after the list lock is released, under the
            // notification lock.
            if (!exists) {
                synchronized (NOTIFICATION_LOCK_KEY) {
                    showStartNotification(size);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    }
}
