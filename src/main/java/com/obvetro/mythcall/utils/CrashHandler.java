/*
 * Captures uncaught exceptions as text reports saved in a crash folder of the app's external files
 * area, then ends the process. init stores the context and the previous default handler and
 * installs this singleton. uncaughtException calls handleException, which passes
 * buildCrashReport's text to saveCrashLog, and hands the exception to the previous handler only
 * when nothing was handled. Each save first prunes day-old files and records the new file's name
 * in AppPreferences under PREF_CRASH_FILE.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.obvetro.mythcall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    private Context context;

    /**
     * Absolute path of the crash folder, shared statically; it is null until init or a successful
     * saveCrashLog sets it.
     */
    private static String crashDir;

    private CrashHandler() {
    }

    /**
     * Keeps only crash files written within the last day. Indices of stale or foreign files are
     * gathered first and deleted in a second pass. Nothing happens when storage isn't mounted or
     * the folder is missing or can't be listed.
     */
    public static void deleteOldCrashFiles(Context context){
        File crashDirExternal = FileStore.getExternalFilesSubDir(context, "crash");
        String dirPath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && crashDirExternal != null) {
            dirPath = crashDirExternal.getAbsolutePath();
        }
        if (!TextUtils.isEmpty(dirPath)) {
            File crashDirF = new File(dirPath);
            if (crashDirF.exists()) {
                File files[] = crashDirF.listFiles();
                if (files == null)
                    return;

                List<Integer> it = new ArrayList<Integer>();

                for (int i = 0; i < files.length; i++) {
                    String crashFileName = files[i].getName();
                    // Names that don't match the crash-N.txt pattern, with N as digits, are
                    // deleted outright.
                    if (!StringMatcher.matchesRegex("crash-\\d+.txt", crashFileName)) {
                        it.add(i);
                        continue;
                    }

                    // The text between the first '-' and the first '.' is read as epoch
                    // milliseconds, so crash-12345.txt gives 12345.
                    String dateStr = crashFileName.substring(crashFileName.indexOf("-") + 1, crashFileName.indexOf("."));
                    Date fileDate = new Date(Long.parseLong(dateStr));
                    Date currDate = new Date(System.currentTimeMillis());

                    if(AppLogger.daysBetween(fileDate, currDate) >= 1) {
                        it.add(i);
                    }
                }

                for (int i = 0; i < it.size(); i++) {
                    files[it.get(i).intValue()].delete();
                }
            }
        }
    }

    /**
     * Builds labelled lines for the app name, version name and code, Android release and device
     * model, and the exception message. The top-level frames follow one per line, then the full
     * printStackTrace text, which repeats those frames with the exception class and any causes.
     */
    public static String buildCrashReport(Context context, Throwable ex) {
        PackageInfo pi = getPackageInfo2(context);
        StringBuffer sb = new StringBuffer();
        sb.append("程序名称: " + context.getText(R.string.app_name) + "\n");
        sb.append("程序版本: " + pi.versionName + "(" + pi.versionCode + ")\n");
        sb.append("安卓版本: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n");
        sb.append("错误信息: " + ex.getMessage() + "\n");

        StackTraceElement[] stack = ex.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            sb.append(stack[i].toString() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        ex.printStackTrace(printWriter);

        sb.append(writer.toString());

        return sb.toString();
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * On NameNotFoundException this returns an empty PackageInfo, so the report shows null(0) as
     * the version instead of failing.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);

            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }

    /**
     * Returns the written file, or null when storage isn't mounted, the folder can't be resolved,
     * or any write step throws. The millisecond value in the file name is what deleteOldCrashFiles
     * later parses.
     */
    public static File saveCrashLog(String crashLog, Context context) {
        deleteOldCrashFiles(context);

        String fileName = "crash-" + System.currentTimeMillis() + ".txt";
        File crashDirExternal = FileStore.getExternalFilesSubDir(context, "crash");

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && crashDirExternal != null) {
            try {
                crashDir = crashDirExternal.getAbsolutePath();

                File crashDirF = new File(crashDir);
                if (!crashDirF.exists()) {
                    crashDirF.mkdir();
                }

                File crashFile = new File(crashDirF, fileName);

                FileOutputStream fos = new FileOutputStream(crashFile);
                try {
                    fos.write(crashLog.toString().getBytes());
                } finally {
                    fos.close();
                }

                AppPreferences.getInstance().setString("PREF_CRASH_FILE", fileName);

                return crashFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true once a report is built and a save is attempted, even if the save returned null.
     * Returns false when ex is null or init hasn't set the context.
     */
    public boolean handleException(Throwable ex) {
        if (ex != null && context != null) {
            String report = buildCrashReport(context, ex);
            saveCrashLog(report, context);

            String message = ex.getMessage();
            AppLogger.error("other", "handleException: " + message, ex);
            return true;
        }
        return false;
    }

    public void init(Context context) {
        this.context = context;
        File crashDirExternal = FileStore.getExternalFilesSubDir(context, "crash");
        crashDir = crashDirExternal.getAbsolutePath();

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The previous handler runs only when handleException declined, and the process then exits
     * with status 0 in every case.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
        System.exit(0);
    }

    public static String getCrashDir() {

        return crashDir;
    }

}
