/*
 * Runs the authentication request on an AsyncTask and hands the parsed AuthResponse to an
 * InitCallback on the main thread; dispatchResult turns a failed response into a status code and
 * message for a PhoneAuthInitListener. The task keeps the callback that is set when startInit
 * runs, so setCallback must come first, and clearCallback doesn't stop delivery to a task already
 * started.
 */
package com.huawei.ita.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.huawei.ita.listener.PhoneAuthInitListener;
import com.huawei.ita.model.AuthRequest;
import com.huawei.ita.model.AuthResponse;

import java.lang.ref.WeakReference;

public class PhoneAuthInitializer {

    private InitCallback callback;

    public PhoneAuthInitializer(){}

    public void clearCallback() {
        this.callback = null;
    }

    public void startInit(final Context context, final String appId, final boolean isTestUrl) {
        new InitTask(context, appId, isTestUrl, callback).execute();
    }

    public void setCallback(InitCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends 1007 "Network error" when errorCode is null or empty, which covers the empty-reply
     * response built in doInBackground; otherwise sends 1019 with errorCode and exceptionInfo
     * joined by a colon, e.g. "E1" and "bad" give "E1:bad". The code field is not checked here.
     */
    public void dispatchResult(AuthResponse config, PhoneAuthInitListener listener) {
        if (TextUtils.isEmpty(config.getErrorCode())) {
            listener.getInitStatus(1007, "Network error");
        } else {
            listener.getInitStatus(1019,
                    config.getErrorCode() + ":" + config.getExceptionInfo() );
        }
    }

    public interface InitCallback {
        void onResult(AuthResponse result);
    }

    /**
     * Requests the app configuration from the server in the background.
     */
    private static class InitTask extends AsyncTask<Void, Void, AuthResponse> {

        /**
         * Held weakly, so the task doesn't keep the context reachable; each get() may return null
         * once the context has been collected.
         */
        private WeakReference<Context> contextRef;
        private String appId;
        private boolean isTestUrl;
        private InitCallback callback;

        private InitTask(Context context, String appId, boolean isTestUrl, InitCallback callback) {
            super();
            this.contextRef = new WeakReference<>(context);
            this.appId = appId;
            this.isTestUrl = isTestUrl;
            this.callback = callback;
        }

        @Override
        protected AuthResponse doInBackground(Void[] voids) {
            AuthRequest authRequest = new AuthRequest(this.appId, contextRef.get());
            String authUrlWithContext = authRequest.buildUrl(this.isTestUrl, contextRef.get());
            String responseStr = WsseHttpClient.sendAuthRequest(contextRef.get(), authUrlWithContext, this.appId, authRequest.toJson().toString());

            AuthResponse authResponse = new AuthResponse();

            // An empty body, which sendAuthRequest also returns on failure, yields code "" with
            // errorCode left null, so isSuccess is false and dispatchResult reports 1007.
            if (TextUtils.isEmpty(responseStr)) {
                authResponse.setCode("");
                authResponse.setDescription("");
            } else {
                authResponse.fromJsonString(responseStr);
            }

            return authResponse;

        }

        @Override
        protected void onPostExecute(AuthResponse response) {
            super.onPostExecute(response);
            // Runs on the main thread; appId and callback are cleared after delivery so the
            // finished task no longer holds them.
            this.callback.onResult(response);
            this.appId = null;
            this.callback = null;

        }
    }
}
