/*
 * Static helpers that wrap Android framework calls tied to API levels: fragment and activity
 * liveness checks, opening an app's system details screen, clipboard read and write, HTML parsing,
 * resource lookups, screen size, and permission and app-op names. Each @TargetApi marks the level
 * its call needs. The methods that return app-op names check Build.VERSION.SDK_INT at run time and
 * fall back to an empty string below 23. The short wrappers at the end only delegate to the
 * API-marked versions, and no result is cached.
 */
package com.obvetro.mythcall.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.HashMap;
import java.util.Map;

public class ApiUtil {

    /**
     * Map key under which getWindowSizeMap stores the width in pixels.
     */
    public final static String windowWidthKey = "KEY_WINDOW_WIDTH";

    /**
     * Key for the height entry in getWindowSizeMap; look it up through this constant rather than a
     * literal.
     */
    public final static String windowHeightKey = "KEY_WINDOW_HIGHT";

    /**
     * Fragment不适合使用的情况
     *
     * @return true表示下列情况之一：fragment为null，已从父类移除，未被添加到所属的Activity
     */
    public static boolean isFragmentUnusable(Fragment frag) {
        // Null must be checked first, since the later calls would throw on it; any one of the four
        // conditions makes the fragment unusable.
        if (frag == null) {
            return true;
        }

        if (frag.isDetached()) {
            return true;
        }

//,未被添加到所属的Activity   或者还正在移除的时候调用
        if (!frag.isAdded()) {
            return true;
        }

        // A fragment that is being removed can still report isAdded true, so this last check
        // catches that case.
        if (frag.isRemoving()) {
            return true;
        }

        return false;
    }


/**
 * Opens the system details page for package pn and expects a result with requestCode in a's
 * onActivityResult; if starting the activity throws, a toast naming label is shown instead.
 */
@TargetApi(9)
    public static void openAppDetailSettings(Activity a,String pn,String label,int requestCode){
        try {
                Intent it = new Intent();
                it.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The package: URI carrying the package name tells the details screen which app to
                // show.
                it.setData(Uri.fromParts("package",pn, null));
                a.startActivityForResult(it, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            WarningDialog.showToastFromApp(a.getString(R.string.apiutil_cannot_open_app_detail, label));
        }
    }

    @TargetApi(11)
    public static void copyToClipboard(final Context ctx, final String msg) {
        // Replaces the primary clip with plain text under the label "msg".
        final ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd;
        cd = ClipData.newPlainText("msg", msg);
        cm.setPrimaryClip(cd);
    }

    @TargetApi(24)
    public static Spanned parseHtml(final String source) {
        // Null or empty input returns null rather than an empty Spanned, so callers must check the
        // result.
        if (TextUtils.isEmpty(source)) {
            return null;
        } else {
            //noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    @TargetApi(23)
    public static int getAppColor(int id) {
        // Looks the color up through the application context with the one-argument getColor, so no
        // activity theme is applied.
        return MyApplication.getAppContext().getResources().getColor(id);
    }

    @TargetApi(21)
    public static Drawable getCompatDrawable(Context ctx, int id) {
        Drawable dr;
        // The test is strictly greater than 21, so level 21 itself takes the Resources path.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            dr = ctx.getDrawable(id);
        } else {
            //noinspection deprecation
            dr = ctx.getResources().getDrawable(id);
        }
        return dr;
    }

    @TargetApi(13)
    public static int getScreenWidth(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize gives the app's usable display area in pixels, which can leave out system
        // decorations.
        display.getSize(size);
        return size.x;
    }

    @TargetApi(11)
    public static String getClipboardText(final Context context) {
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Starts empty, so the result is "" rather than null when there is no clip, no item, or a
        // first item without text.
        String copy = "";
        final ClipData clipData = clipboardManager.getPrimaryClip();

        if (clipData != null && clipData.getItemCount() > 0) {
            // Only the first item is read; getText is null for items that hold only a URI or an
            // intent.
            final CharSequence txt = clipData.getItemAt(0).getText();
            if (txt != null) {
                copy = txt.toString();
            }
        }
        return copy;
    }

    @TargetApi(13)
    public static Map<String, Integer> getWindowSizeMap(Activity activity) {
        // A new map is built on each call with two entries under the key constants; for example, a
        // 1080x1920 area gives width 1080 and height 1920.
        Map<String, Integer> hashMap = new HashMap<String, Integer>();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        hashMap.put(windowWidthKey, width);
        hashMap.put(windowHeightKey, height);

        return hashMap;
    }

    @TargetApi(16)
    public static String getReadCallLogPermission() {
        return "android.permission.READ_CALL_LOG";
    }

    @TargetApi(16)
    public static String getWriteCallLogPermission() {
        return "android.permission.WRITE_CALL_LOG";
    }

    @TargetApi(19)
    public static String getInstallShortcutPermission() {
        return "com.android.launcher.permission.INSTALL_SHORTCUT";
    }

    @TargetApi(17)
    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity counts as destroyed, so callers can test it before touching the UI.
        if (activity == null) {
            return true;
        }

        // An activity can be finishing before isDestroyed turns true, so isFinishing is checked
        // first; isDestroyed itself needs API 17.
        if (activity.isFinishing()) {
            return true;
        }

        return activity.isDestroyed();
    }

    @TargetApi(16)
    public static void removeLayoutListener(ViewGroup v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The listener must be the same instance that was added, or nothing is removed.
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    @TargetApi(16)
    public static void setViewBackground(View v, Drawable drawable) {
        v.setBackground(drawable);
    }

    //获取开始位置的重力值，rtl语言一般是右边
    @SuppressLint("RtlHardcoded")
    @TargetApi(14)
    public static int getStartGravity() {
        return Gravity.START;
    }

    @TargetApi(23)
    public static String getCallPhoneAppOp() {
        // The OPSTR constants exist only from API 23, so older devices get ""; every get...AppOp
        // method below repeats this check and fallback, and callers must treat "" as no app-op.
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_CALL_PHONE;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getCameraAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_CAMERA;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getCoarseLocationAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_COARSE_LOCATION;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getFineLocationAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_FINE_LOCATION;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getReadCallLogAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_READ_CALL_LOG;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getReadContactsAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_READ_CONTACTS;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getReadExternalStorageAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getReadPhoneStateAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_READ_PHONE_STATE;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getReadSmsAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_READ_SMS;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getRecordAudioAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_RECORD_AUDIO;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getUseSipAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_USE_SIP;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getWriteCallLogAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_WRITE_CALL_LOG;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getWriteContactsAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_WRITE_CONTACTS;
        } else {
            return "";
        }
    }

    @TargetApi(23)
    public static String getWriteExternalStorageAppOp() {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
        } else {
            return "";
        }
    }

    public static int getColor(int id) {
        // These short-named wrappers only forward to the API-marked methods above.
        return getAppColor(id);
    }

    public static Drawable getDrawable(Context ctx, int id) {
        return getCompatDrawable(ctx, id);
    }

    public static void setBackground(View v, Drawable drawable) {
        setViewBackground(v, drawable);
    }

    /** The app-op paired with READ_CONTACTS in permission checks. */
    public static String getReadContactsTip() {
        // Like getReadContactsAppOp, it gives "" below API 23.
        return getReadContactsAppOp();
    }
}
