/*
 * Checks for a newer client version each time the service is started. A background thread fetches
 * update info, decides from its JSON flags whether the user should be told, and if so stores the
 * response and broadcasts ACTION_UPDATE. The thread then stops the service.
 */
package com.obvetro.mythcall.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BroadcastKeys;

import org.json.JSONObject;

/**
 * 版本更新service
 */

public class UpdateService extends Service {

    /**
     * Field names of the update response. This file reads only the coerce, remind and version-code
     * fields.
     */
    public static final String KEY_CLIENT_URL = "clientUrl", KEY_CLIENT_VERSION_CODE = "clientVersionCode", KEY_NOTES = "notes", KEY_CLIENT_COERCE = "clientCoerce", KEY_REMIND = "remind";

    /**
     * 开始版本更新检查
     */
    private void startUpdateCheck() {
        new Thread("startUpdate") {
            public void run() {
                try {
                    String returnInString = ApiClient.getErrorHelper().requestUpdateInfo();
                    JSONObject obj = new JSONObject(returnInString);
                    boolean coerce = obj.optBoolean(KEY_CLIENT_COERCE, false);
                    boolean remind = obj.optBoolean(KEY_REMIND, false);
                    String VersionCodeLocal = AppPreferences.getInstance().getStringWithDefault("");
                    String VersionCodeServe = obj.optString(KEY_CLIENT_VERSION_CODE, "");
                    // Coerce always triggers a notice. Remind triggers one only when the server
                    // version differs from the stored one, e.g. remind set with both versions "12"
                    // does nothing.
                    if (coerce || (remind && !VersionCodeLocal.equals(VersionCodeServe))) {
                        // Clears the handled flag and saves the raw JSON, so the update details
                        // stay in preferences after the broadcast.
                        AppPreferences.getInstance().setBooleanObject("KEY_BOL_UPDATE_HANDLED", Boolean.FALSE);
                        AppPreferences.getInstance().setString("updateInfo", returnInString);
                        Intent intent = new Intent(BroadcastKeys.ACTION_UPDATE);
                        sendBroadcast(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached both after success and after any caught exception, so the service stops
                // in either case.
                stopSelf();
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUpdateCheck();
        return super.onStartCommand(intent, flags, startId);
    }
}
