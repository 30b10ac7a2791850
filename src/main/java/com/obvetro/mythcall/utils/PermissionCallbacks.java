/*
 * Runs runtime permission requests with an optional explanation dialog and delivers granted or
 * denied Runnables on the main thread. A request is registered in four static Hashtables keyed by
 * request code just before ActivityCompat.requestPermissions. The activity must forward
 * onRequestPermissionsResult and onActivityResult to the static methods here, which match the
 * stored activity, post the right callback and drop the entries. A system denial leaves the
 * entries in place and opens the app's settings page with the same code, so that screen's result
 * rechecks the stored permissions in onActivityResult.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.Hashtable;
import java.util.Map;

public class PermissionCallbacks {

    /**
     * A key here is what marks a request as pending, so neither result method ever looks at a
     * request made with a null grantedCallback.
     */
    static Map<Integer, Runnable> g_grantedCallbacks = new Hashtable<>();
    static Map<Integer, Runnable> g_deniedCallbacks = new Hashtable<>();
    /**
     * Holds the activity that made the request; results arriving at any other activity are ignored
     * and leave the entry in place.
     */
    static Map<Integer, Activity> g_requestActivities = new Hashtable<>();
    static Map<Integer, String[]> g_requestPermissions = new Hashtable<>();

    /**
     * Reached after the settings page opened from onRequestPermissionsResult returns. It rechecks
     * the stored permissions, posts one callback and clears all four entries for the code.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (g_grantedCallbacks.containsKey(requestCode)) {
            if (g_requestActivities.get(requestCode) == activity) {
                boolean granted = PermissionUtils.checkPermissions(g_requestActivities.get(requestCode), g_requestPermissions.get(requestCode));

                if (granted){
                    if (g_grantedCallbacks.containsKey(requestCode))
                        new Handler(Looper.getMainLooper()).post(g_grantedCallbacks.get(requestCode));
                } else {
                    if (g_deniedCallbacks.containsKey(requestCode)) {
                        new Handler(Looper.getMainLooper()).post(g_deniedCallbacks.get(requestCode));
                    }
                }

                if (g_grantedCallbacks.containsKey(requestCode))
                    g_grantedCallbacks.remove(requestCode);
                if (g_deniedCallbacks.containsKey(requestCode))
                    g_deniedCallbacks.remove(requestCode);
                if (g_requestActivities.containsKey(requestCode))
                    g_requestActivities.remove(requestCode);
                if (g_requestPermissions.containsKey(requestCode))
                    g_requestPermissions.remove(requestCode);
            }
        }
    }

    /**
     * Checks the permissions the system passed back. If they are granted, it posts the callback
     * and clears the entries; if not, it opens app settings and keeps the entries for
     * onActivityResult.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (g_grantedCallbacks.containsKey(requestCode)) {
            if (g_requestActivities.get(requestCode) == activity) {
                boolean granted = PermissionUtils.checkPermissions(activity, permissions);
                if (granted) {
                    if (g_grantedCallbacks.containsKey(requestCode))
                        new Handler(Looper.getMainLooper()).post(g_grantedCallbacks.get(requestCode));

                    if (g_grantedCallbacks.containsKey(requestCode))
                        g_grantedCallbacks.remove(requestCode);
                    if (g_deniedCallbacks.containsKey(requestCode))
                        g_deniedCallbacks.remove(requestCode);
                    if (g_requestActivities.containsKey(requestCode))
                        g_requestActivities.remove(requestCode);
                    if (g_requestPermissions.containsKey(requestCode))
                        g_requestPermissions.remove(requestCode);
                }else{
                    ApiUtil.openAppDetailSettings(activity,  MyApplication.getInstance().getPackageName(), MyApplication.getAppContext().getString(R.string.app_name), requestCode);
                }
            }
        }
    }

    /**
     * When every permission is already held, this posts grantedCallback and registers nothing.
     * Otherwise the rest runs on the UI thread because it may show a dialog.
     */
    public static void requestPermissionsWithRationale(final Activity activity, final int requestCode, final String[] message, final Runnable grantedCallback, final Runnable deniedCallback, final String[] permissions) {

        if(PermissionUtils.checkPermissions(activity, permissions)){
            if (grantedCallback != null)
                new Handler(Looper.getMainLooper()).post(grantedCallback);
            return;
        }

        activity.runOnUiThread(new PermissionRequestTask(message, permissions, activity, grantedCallback, requestCode, deniedCallback));
    }

    static class PermissionRequestTask implements Runnable {

        final String[] message;
        final String[] permissions;
        final Activity activity;
        final Runnable grantedCallback;
        final int requestCode;
        final Runnable deniedCallback;

        @Override
        public void run() {
            String request_message = "";
            // Builds the explanation from messages paired by index with permissions still missing,
            // skipping empty messages and ones already included, and joins them with an HTML line
            // break. Pairs past the shorter array are ignored. For example, permissions CAMERA and
            // RECORD_AUDIO with messages A and B give only B when CAMERA is held, and A then B
            // when neither is held.
            if(message != null && permissions != null){
                for(int i = 0; i < Math.min(permissions.length, message.length); i++) {
                    String msg = message[i];
                    if(TextUtils.isEmpty(msg))
                        continue;
                    if(request_message.contains(msg))
                        continue;
                    if(!PermissionUtils.checkPermissions(activity, new String[]{permissions[i]})) {
                        request_message += (request_message == "" ? "" : "<br>") + msg;
                    }
                }
            }

            // With no text to show, the system prompt is requested at once.
            if (TextUtils.isEmpty(request_message)){
                // Registration and the request happen under the same lock that OkClickListener
                // takes.
                synchronized (StringMatcher.PERMIT_ACTION) {
                    if (grantedCallback != null)
                        g_grantedCallbacks.put(requestCode, grantedCallback);
                    if (deniedCallback != null)
                        g_deniedCallbacks.put(requestCode, deniedCallback);
                    g_requestActivities.put(requestCode, activity);
                    g_requestPermissions.put(requestCode, permissions);
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            } else {
                WarningDialog warning = new WarningDialog(activity, "",
                        request_message, activity
                        .getString(R.string.warning_open), activity
                        .getString(R.string.warning_cancel));
                // message is non-null here, because non-empty text needs it; a single message is
                // shown centered.
                warning.setMessageCentered(message.length == 1);
                warning.show();
                warning.setCancelOptions(false, false,false);

                warning.setOkListener(new OkClickListener(this));

                // Cancel posts deniedCallback without registering anything, so no result handling
                // follows.
                warning.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
                    @Override
                    public void onClickCancelBtn() {
                        if(deniedCallback != null)
                            new Handler(Looper.getMainLooper()).post(deniedCallback);
                    }
                });
            }
        }

        PermissionRequestTask(String[] message, String[] permissions, Activity activity, Runnable grantedCallback, int requestCode, Runnable deniedCallback) {
            this.message = message;
            this.permissions = permissions;
            this.activity = activity;
            this.grantedCallback = grantedCallback;
            this.requestCode = requestCode;
            this.deniedCallback = deniedCallback;
        }

        /**
         * OK registers the request exactly as the no-dialog path does and then asks the system.
         */
        class OkClickListener implements WarningDialog.OnClickOkBtnListener {
            final PermissionRequestTask task;

            @Override
            public void onClickOkBtn() {
                synchronized(StringMatcher.PERMIT_ACTION){
                    if(task.grantedCallback != null)
                        g_grantedCallbacks.put(task.requestCode, task.grantedCallback);
                    if(task.deniedCallback!= null)
                        g_deniedCallbacks.put(task.requestCode, task.deniedCallback);
                    g_requestActivities.put(task.requestCode, task.activity);
                    g_requestPermissions.put(task.requestCode, task.permissions);
                    ActivityCompat.requestPermissions(task.activity, task.permissions, task.requestCode);
                }
            }

            OkClickListener(PermissionRequestTask task) {
                this.task = task;
            }
        }
    }

    public static void request(final Activity activity, final int requestCode, final String[] message, final Runnable grantedCallback, final Runnable deniedCallback, final String[] permissions) {
        requestPermissionsWithRationale(activity, requestCode, message, grantedCallback, deniedCallback, permissions);
    }
}
