/*
 * Downloads APK files in the background and opens the package installer for each one that passes a
 * size check, while a single status-bar notification shows combined progress. Each start command
 * becomes a task map in a shared static queue. Every non-duplicate task gets its own thread, which
 * streams the file into the app's "apps" folder and adds to static byte counters. A one-second
 * timer posts progress messages to the handler, which redraws the notification from the queue and
 * the counters. Finished or failed tasks leave the queue, and once it is empty the handler cancels
 * the notification and timer and stops the service.
 */
package com.obvetro.mythcall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.RecommendActivity;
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

/**
 * 下载软件的service
 *
 */
public class LoadingService extends Service {

    // 发送消息的"what"常量（下载状态downloadState也使用相同的取值）
    public static final int MSG_UPDATE_PROGRESS = 0, MSG_DOWNLOAD_DONE = 1, MSG_ALL_DONE = 2;
    /**
     * Private message code. onDownloadError sends it with a map of the app name and error text,
     * and no code here stores it in downloadState.
     */
    private static final int MSG_FAILED = 3;

    // 传递数据的key
    public static final String KEY_APP_NAME = "appName", KEY_PACK_NAME = "packName", KEY_URL = "url";

    private static final String NULL_KEY = null;
    // 点击下载按钮后，一个消息通知
    private static NotificationManager notificationManager;
    private static Notification notification;

    // 文件的大小总和，以及已下载大小
    private static int totalSize, downloadedSize;

    // 计时器（计时器为1s，即1s刷新一次下载进度）
    private static Timer progressTimer;
    private static TimerTask progressTask;

    /**
     * Starts at -1 before any task exists. The timer posts progress only while this equals
     * MSG_UPDATE_PROGRESS, and the finish paths set it to MSG_DOWNLOAD_DONE or MSG_ALL_DONE so the
     * timer stops posting.
     */
    public static int downloadState = -1;

    // 下载列表
    private static List<Map<String, String>> downloadQueue;

    /**
     * Uses the looper of the thread that creates the service. Download threads and the timer never
     * touch the notification themselves; they send message codes here instead.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    StringBuffer appNames = new StringBuffer();
                    // Equal string literals are interned, so every block locking the same literal
                    // shares one monitor. "lockList" guards the queue across the handler,
                    // addDownloadTask and both finish paths.
                    synchronized ("lockList") {
                        for (int i = 0; i < downloadQueue.size(); i++) {
                            // Appends a comma after every name except the last, so a queue of A,
                            // B, C yields "A,B,C". A single task gets no comma.
                            if (downloadQueue.size() > 1 && i != downloadQueue.size() - 1) {// 有多个任务
                                appNames.append(downloadQueue.get(i).get(KEY_APP_NAME) + ",");
                            } else {
                                appNames.append(downloadQueue.get(i).get(KEY_APP_NAME));
                            }
                        }
                    }
                    int progress = 0, size = 0, total = 0;
                    synchronized ("lockFileSizes") {
                        // Computes the percentage from the global counters, e.g. 512 bytes of 2048
                        // gives 25. The values are copied under the lock so the bar and the text
                        // agree.
                        progress = (int) (downloadedSize * 1.0f / totalSize * 100);
                        size = downloadedSize;
                        total = totalSize;
                    }
                    // 更新进程
                    synchronized ("lockNoti") {
                        // 初始化notification
                        if (notificationManager == null) {
                            // Recreates the notification when an earlier finish message has
                            // cleared it.
                            initNotification();
                        }
                        if (notification.contentView != null) {
                            notification.contentView.setTextViewText(R.id.tv_downloadedAppName, appNames);

                            notification.contentView.setTextViewText(R.id.tv_downloadProcess, progress + "%");
                            // 显示进度条
                            notification.contentView.setProgressBar(R.id.pb_progress, total, size, false);
                            // Reposts under id 0, the same id that initNotification and the cancel
                            // calls use, so the one notification is updated in place.
                            notificationManager.notify(0, notification);
                        }
                    }
                    break;
                // Posted by onDownloadSuccess when the last queued task completes. It resets the
                // counters so a later batch starts from zero, then removes the notification and
                // the timer.
                case MSG_DOWNLOAD_DONE:
                    synchronized ("lockFileSizes") {
                        downloadedSize = 0;
                        totalSize = 0;
                    }
                    synchronized ("lockNoti") {
                        // 下载完毕后，取消通知
                        if (notificationManager != null) {
                            notificationManager.cancel(0);
                            notificationManager = null;
                            notification = null;
                        }
                    }
                    //计时器结束
                    synchronized ("lockTimer") {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                            progressTask = null;
                        }
                    }
                    // 终止service
                    stopSelf();
                    break;
                // Posted by onDownloadError when the failed task was the last one in the queue.
                // The cleanup matches MSG_DOWNLOAD_DONE.
                case MSG_ALL_DONE:
                    synchronized ("lockFileSizes") {
                        downloadedSize = 0;
                        totalSize = 0;
                    }
                    synchronized ("lockNoti") {
                        // 下载结束后，取消通知
                        if (notificationManager != null) {
                            notificationManager.cancel(0);
                            notificationManager = null;
                            notification = null;
                        }
                    }
                    //计时器结束
                    synchronized ("lockTimer") {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                            progressTask = null;
                        }
                    }
                    // 终止service
                    stopSelf();
                    break;
                case MSG_FAILED://在下载过程中发生异常
                    Map<String, String> map = new HashMap<>();
                    // The map comes from onDownloadError and carries the app name and the error
                    // text shown in the long toast.
                    map = (Map<String, String>) msg.obj;
                    String appName = map.get(KEY_APP_NAME);
                    String errorMsg = map.get("errorMsg");
                    WarningDialog.showToastWithAnim(getApplicationContext(), appName + getString(R.string.load_failure) + errorMsg, R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
            }
        }
    };

    // 生命周期
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 接收数据，准备下载
        if (intent != null) {
            // Each start command carries one app. A null intent adds no task.
            String extraAppName = intent.getStringExtra(KEY_APP_NAME);
            String extraPackName = intent.getStringExtra(KEY_PACK_NAME);
            String extraUrl = intent.getStringExtra(KEY_URL);
            Map<String, String> map = new HashMap<>();
            map.put(KEY_APP_NAME, extraAppName);
            map.put(KEY_PACK_NAME, extraPackName);
            map.put(KEY_URL, extraUrl);
            addDownloadTask(map);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 得到服务的使用者进行交互的对象，没介入应用返回null
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens the installer for the file path. From Android 7.0, a plain file URI cannot be shared
     * with another app, so the file goes through a FileProvider whose authority is the package
     * name plus ".fileProvider", with a temporary read grant. Older versions use the file URI
     * directly. NEW_TASK is needed because a service has no activity task to start into.
     */
    public void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //判断版本是否在7.0以上7.0需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri =
                    FileProvider.getUriForFile(this, getPackageName()+".fileProvider", new File(filePath));
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        }

        this.startActivity(intent);
    }


    // 开始下载新软件
    public void addDownloadTask(Map<String, String> appInfo) {
        // The queue is created once and never set back to null here. Only the first task in the
        // process takes this branch; later ones go through the duplicate check below, even after
        // the queue has emptied.
        if (downloadQueue == null) {// 创建下载任务队列
            downloadQueue = new ArrayList<>();
            downloadQueue.add(appInfo);
            downloadState = MSG_UPDATE_PROGRESS;
            initNotification();
            // 开始下载
            startDownload(appInfo);
        } else {// 队列非空，说明已有下载任务正在执行，将下载信息存入下载列表
            // 初始化notification
            synchronized ("lockNoti") {
                if (notificationManager == null) {
                    initNotification();
                }
            }
            // 将新任务加入下载列表
            synchronized ("lockList") {
                boolean repetition = false;
                // 代表包含重复项，即相同的应用已添加到下载列表中，不能重复添加
                for (int i = 0; i < downloadQueue.size(); i++) {
                    Map<String, String> map = downloadQueue.get(i);
                    // Tasks are matched by package name, so a second request for an app already in
                    // the queue is dropped without any message.
                    if (map.get(KEY_PACK_NAME).equals(appInfo.get(KEY_PACK_NAME))) {
                        repetition = true;
                        break;
                    }
                }
                if (!repetition) {
                    downloadQueue.add(appInfo);
                    synchronized ("lockState") {
                        // Resets the state to progress in case a previous finish left it at a done
                        // value, so the timer resumes posting.
                        downloadState = MSG_UPDATE_PROGRESS;
                    }
                    // 开始下载
                    startDownload(appInfo);
                }
            }
        }
    }

    // 初始化notification消息通知
    private void initNotification() {
        // Tapping the notification opens RecommendActivity.
        Intent notificationIntent = new Intent(this, RecommendActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 32);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and above require a channel. Its id is the package name plus "0", and creating
        // the same channel again on later calls does no harm.
        if (Build.VERSION.SDK_INT < 26) {
            notification = new Notification();
        } else {
            //8.0&更新后的通知处理
            String CHANNEL_ONE_ID = getPackageName() + "0";
            String CHANNEL_ONE_NAME = "消息推送";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, CHANNEL_ONE_ID)
                    .build();
        }
        // 设置通知图标
        notification.icon = R.drawable.about_logo;
        // 设置在通知栏里显示的提示信息
        notification.tickerText = "开始下载";
        // The custom layout holds the app-name text, the percentage text and the progress bar that
        // the handler fills in.
        notification.contentView = new RemoteViews(getPackageName(), R.layout.noti_content_view);
        notification.contentIntent = contentIntent;
        // 开始显示通知信息
        notificationManager.notify(0, notification);
    }

    // 下载软件
    private void startDownload(final Map<String, String> task) {
        // Uses one thread per task. Its local totalSize and downloadedSize shadow the static
        // fields, which it reaches through the class name.
        new Thread() {
            public void run() {
                final String packName = task.get(KEY_PACK_NAME);
                String url = task.get(KEY_URL);
                final String appName = task.get(KEY_APP_NAME);

                FileOutputStream fileOutputStream = null;
                InputStream inputStream = null;
                int len;
                // 文件成功校验旗标
                boolean checkTag = false;
                long totalSize = 0;
                long downloadedSize = 0;
                try {
                    // Both names pass through appsFile, so a package or app name that resolves
                    // outside the apps folder throws before any connection is made. The second
                    // name is the one onDownloadSuccess later renames to.
                    File targetFile = appsFile(packName + ".apk");
                    appsFile(appName + "[" + packName + "].apk");
                    URL url2 = new URL(url);

                    // 解决Http header Content-Encoding: gzip 造成文件总大小获取不正确，从而导致文件被损坏的问题
                    // 此法用来防止服务器采用gzip等方式压缩文件发回，从而使contentLength返回-1
                    URLConnection urlConnection = url2.openConnection();
                    // Without identity encoding, a compressed response can report a length of -1.
                    // That length is later compared with the saved file, so an unknown length
                    // makes the check fail.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");  //这样不用进行压缩
                    // 打开连接，此步就代表已连接
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    totalSize = urlConnection.getContentLength();
                    // 修改文件下载状态
                    synchronized ("lockState") {
                        downloadState = MSG_UPDATE_PROGRESS;
                    }
                    synchronized ("lockFileSizes") {
                        // Adds this file's length to the shared total, so the notification shows
                        // all running downloads as one bar.
                        LoadingService.totalSize += totalSize;
                    }
                    // 获取文件句柄，根据apkName保存文件
                    fileOutputStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[1024];
                    while ((len = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        // 这里启动定时器，刷新界面通知的文本信息
                        synchronized ("lockTimer") {
                            // The first chunk read by any thread starts the shared timer. It fires
                            // at once and then every 1000 ms until a finish message cancels it.
                            if (progressTimer == null) {
                                progressTimer = new Timer();
                                progressTask = new TimerTask() {
                                    public void run() {
                                        synchronized ("lockState") {
                                            if (downloadState == MSG_UPDATE_PROGRESS) {
                                                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                                            }
                                        }
                                    }
                                };
                                // 定时器的计划执行
                                progressTimer.schedule(progressTask, 0, 1000);
                            }
                        }
                        synchronized ("lockFileSizes") {
                            // The shared and per-task counters grow together. The per-task count
                            // lets onDownloadError subtract exactly this task's bytes.
                            LoadingService.downloadedSize += len;
                            downloadedSize += len;
                        }
                    }
                } catch (Exception e) {
                    // 发生异常后，删除对应任务
                    String msg = e.getMessage();
                    // Timeouts get a localized message; other failures report the exception's own
                    // message.
                    if (e instanceof SocketTimeoutException) {
                        msg = MyApplication.getAppContext().getString(R.string.time_out_exception);
                    }

                    onDownloadError(downloadedSize, totalSize, packName, appName, msg);
                    // Returns so that the size check is skipped. The finally block still closes
                    // both streams.
                    return;
                } finally {
                    // 关闭输入输出流
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        fileOutputStream = null;
                        inputStream = null;
                    }
                }
                // 对下载完毕的文件进行校验,校验成功则设置checkTag为true,反之为false
                File apkFile = new File(FileStore.getExternalFilesSubDir(LoadingService.this, "apps") + "/" + packName + ".apk");
                // The download counts as complete only when the saved length equals the server
                // length, e.g. 2048 reported and 2048 on disk. A truncated stream fails here
                // rather than in the catch.
                checkTag = totalSize == apkFile.length();
                // 文件下载成功后，进入安装流程，否则在下载队列中删除该任务
                if (checkTag) {
                    onDownloadSuccess(packName, appName, apkFile);
                } else {//文件不完整
                    onDownloadError(downloadedSize, totalSize, packName, appName, "破损文件");
                }
            }
        }.start();
    }

    /**
     * Builds a path in the apps folder and rejects any name whose canonical path is not strictly
     * inside it. For example, "../x.apk" resolves to the parent folder and throws IOException. The
     * folder itself is also rejected, because the trailing separator is required.
     */
    private File appsFile(String fileName) throws IOException {
        String base = String.valueOf(FileStore.getExternalFilesSubDir(LoadingService.this, "apps"));
        File dir = new File(base).getCanonicalFile();
        File file = new File(base + "/" + fileName);
        if (!file.getCanonicalPath().startsWith(dir.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * 功能：文件下载发生错误时的处理
     */
    private void onDownloadError(long currentSize, long totalSize, String packName, String appName, String errorMsg) {
        // 将该下载任务从队列中移除,同时刷新通知
        Message msg = handler.obtainMessage();
        // The failure toast is queued first; the counters and the queue are updated afterwards.
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_NAME, appName);
        map.put("errorMsg", errorMsg);
        msg.obj = map;
        msg.what = MSG_FAILED;
        handler.sendMessage(msg);
        synchronized ("lockFileSizes") {
            // Removes this task's share from the global counters. For example, with tasks of 1000
            // and 2000 bytes and 400 bytes read of the failed one, the total falls from 3000 to
            // 2000 and the downloaded count drops by 400.
            LoadingService.downloadedSize -= currentSize;
            LoadingService.totalSize -= totalSize;
        }
        // 下载出错，从下载列表中移除该任务
        boolean shouldFinish = false;
        synchronized ("lockList") {
            int index = -1;
            for (int i = 0; i < downloadQueue.size(); i++) {
                Map<String, String> map1 = downloadQueue.get(i);
                // Removes only the first entry with this package name. addDownloadTask admits no
                // duplicates, so that entry is the task's own.
                if (packName.equals(map1.get(KEY_PACK_NAME))) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                downloadQueue.remove(index);
            }
            shouldFinish = downloadQueue.isEmpty();
        }
        if (shouldFinish) {
            synchronized ("lockState") {
                // The state and the message are set under the same lock the timer checks, so the
                // timer posts no new progress message once the done state is set.
                downloadState = MSG_ALL_DONE;
                handler.sendEmptyMessage(MSG_ALL_DONE);
            }
        }
    }

    /**
     * @功能：下载成功时的处理
     */
    private void onDownloadSuccess(String packName, String appName, File apkFile) {
        // 更改文件名
        apkFile.renameTo(new File(FileStore.getExternalFilesSubDir(LoadingService.this, "apps") + "/" + appName + "[" + packName + "].apk"));
        // 文件校验成功后，安装该程序
        boolean canInstall = true;
        // From Android 8.0, the app needs the user's permission to install unknown apps. Without
        // it, the user is sent to that settings screen and no install is started for this file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //兼容8.0
            canInstall = getPackageManager().canRequestPackageInstalls();
        }
        if (canInstall) {
            // Uses the renamed path: the app name followed by the package name in brackets.
            installApk(FileStore.getExternalFilesSubDir(LoadingService.this, "apps") + "/" + appName + "[" + packName + "].apk");
        } else {
            //跳转到设置管理中心未知来源管理开启安装
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // 将该下载任务从队列中移除
        boolean shouldFinish = false;
        // Same removal as in onDownloadError, but an empty queue ends with MSG_DOWNLOAD_DONE
        // instead.
        synchronized ("lockList") {
            int index = -1;
            for (int i = 0; i < downloadQueue.size(); i++) {
                Map<String, String> map = downloadQueue.get(i);
                if (packName.equals(map.get(KEY_PACK_NAME))) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                downloadQueue.remove(index);
            }
            shouldFinish = downloadQueue.isEmpty();
        }
        if (shouldFinish) {
            synchronized ("lockState") {
                downloadState = MSG_DOWNLOAD_DONE;
                handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
            }
        }
    }

    public static List<Map<String, String>> getDownloadQueue() {
        // Returns the live list rather than a copy; it is null until the first task is added.
        synchronized ("lockList") {
            return downloadQueue;
        }
    }
}
