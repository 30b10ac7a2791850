/*
 * Wraps a one-key phone-number login SDK behind a process-wide singleton. Setting and page-control
 * calls are forwarded directly to the SDK, and SDK callbacks are translated into the app's own
 * listener interfaces with readable descriptions. Initialization has two stages: init first
 * fetches configuration from a server through PhoneAuthInitializer, and only a successful response
 * with a code starts the SDK's init with the returned app id. Descriptions come from
 * AuthStatusMessages, except for a few codes given fixed text; the SDK's own message is passed
 * through only for login code 1000.
 */
package com.huawei.ita;

import android.content.Context;
import android.text.TextUtils;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.huawei.ita.status.AuthStatusMessages;
import com.huawei.ita.listener.GetPrePhoneInfoListener;
import com.huawei.ita.listener.PhoneAuthInitListener;
import com.huawei.ita.listener.ShowAuthPageListener;
import com.huawei.ita.listener.StartLoginListener;
import com.huawei.ita.model.AuthResponse;
import com.huawei.ita.net.PhoneAuthInitializer;

public class ItaPhoneAuthManager {

    private ItaPhoneAuthManager() {
    }

    public static ItaPhoneAuthManager getInstance() {
        // The holder class is initialized on the first getInstance call, and JVM class
        // initialization makes that creation thread-safe without locking.
        return SingletonHolder.instance;
    }

    public void finishAuthActivity() {
        OneKeyLoginManager.getInstance().finishAuthActivity();
    }

    public void getIEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getIEnable(openFlag);
    }

    public void getImEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getImEnable(openFlag);
    }

    public void getMaEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getMaEnable(openFlag);
    }

    public void getOaidEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getOaidEnable(openFlag);
    }

    public String getOperatorType(Context context) {
        return OneKeyLoginManager.getInstance().getOperatorType(context);
    }

    public void getPrePhoneInfo(GetPrePhoneInfoListener listener) {
        // The SDK's msg is dropped; notifyPrePhoneInfo builds the description from the code alone.
        OneKeyLoginManager.getInstance().getPhoneInfo((code, msg) -> notifyPrePhoneInfo(listener, code, msg));
    }

    public void getSiEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getSiEnable(openFlag);
    }

    public void getSinbEnable(boolean openFlag) {
        OneKeyLoginManager.getInstance().getSinbEnable(openFlag);
    }

    public void init(Context context, String serverUrl, boolean isDebug, PhoneAuthInitListener listener) {
        // A new initializer is created per init call; the callback captures it so
        // handleConfigResult can dispatch results through it and clear it.
        final PhoneAuthInitializer initializer = new PhoneAuthInitializer();
        // The SDK's own init result later arrives here and is described by code alone, ignoring
        // msg.
        InitListener initListener = (code, msg) -> notifyInitStatus(listener, code, msg);
        initializer.setCallback((AuthResponse result) ->
                handleConfigResult(context, initListener, listener, initializer, result));
        // startInit runs only after the callback is set, so the server result can reach
        // handleConfigResult.
        initializer.startInit(context, serverUrl, isDebug);
    }

    public void removeAllListener() {
        OneKeyLoginManager.getInstance().removeAllListener();
    }

    public void setAuthThemeConfig(ItaUIConfig configPortrait, ItaUIConfig configLandscape) {
        // A null config for either orientation is passed to the SDK as null; otherwise its wrapped
        // SDK config is passed.
        OneKeyLoginManager.getInstance()
                .setAuthThemeConfig(configPortrait == null ? null : configPortrait.getShanYanUIConfig(),
                        configLandscape == null ? null : configLandscape.getShanYanUIConfig());
    }

    public void showAuthPage(boolean timeoutFlag, ShowAuthPageListener listener, StartLoginListener authListener) {
        OneKeyLoginManager.getInstance().openLoginAuth(timeoutFlag,
                (code, msg) -> notifyShowAuthStatus(listener, code, msg),
                (code, msg) -> notifyStartLoginStatus(authListener, code, msg));
    }

    private static void handleConfigResult(Context context, InitListener initListener,
            PhoneAuthInitListener listener, PhoneAuthInitializer initializer, AuthResponse result) {
        // There are three outcomes. A non-empty successful code starts SDK init, and its final
        // status later reaches listener via initListener. A non-empty failing code is reported at
        // once with the parsed status and the server's description. An empty code is handed to
        // dispatchResult.
        if (!TextUtils.isEmpty(result.getCode())) {
            if (result.isSuccess()) {
                OneKeyLoginManager.getInstance().init(context, result.getData().getAppId(), initListener);
            } else {
                int status = AuthStatusMessages.parseCode(result.getCode());
                String description = result.getDescription();
                listener.getInitStatus(status, description);
            }
        } else {
            initializer.dispatchResult(result, listener);
        }
        // Runs after every branch, so the initializer drops this callback after its single result.
        initializer.clearCallback();
    }

    private static void notifyInitStatus(PhoneAuthInitListener listener, int code, String msg) {
        String description = AuthStatusMessages.getMessage(code);
        listener.getInitStatus(code, description);
    }

    private static void notifyPrePhoneInfo(GetPrePhoneInfoListener listener, int code, String msg) {
        String description;
        // Codes 1022 and 1023 get fixed texts; for example, 1023 reports "User preLogin failed",
        // and any other code is looked up.
        if (code == 1022) {
            description = "User preLogin success";
        } else if (code == 1023) {
            description = "User preLogin failed";
        } else {
            description = AuthStatusMessages.getMessage(code);
        }
        listener.getPhoneInfoStatus(code, description);
    }

    private static void notifyShowAuthStatus(ShowAuthPageListener listener, int code, String msg) {
        String description;
        // Code 1000 means the authorization page was shown; other codes are looked up.
        if (code == 1000) {
            description = "Authorization page successfully pulled up";
        } else {
            description = AuthStatusMessages.getMessage(code);
        }
        listener.getShowAuthStatus(code, description);
    }

    private static void notifyStartLoginStatus(StartLoginListener listener, int code, String msg) {
        String description;
        // Only on 1000 does the SDK's msg reach the listener unchanged; any other code replaces
        // msg with the looked-up description.
        if (code != 1000) {
            description = AuthStatusMessages.getMessage(code);
        } else {
            description = msg;
        }
        listener.getStartLoginStatus(code, description);
    }

    private static class SingletonHolder {
        private static final ItaPhoneAuthManager instance = new ItaPhoneAuthManager();
    }
}
