/*
 * Gathers the app key, app version, package name, package signature, device model and a random
 * string into a JSON request body, and builds the endpoint URL from properties read through
 * ConfigLoader.
 */
package com.huawei.ita.model;

import android.content.Context;
import android.os.Build;

import com.huawei.ita.net.JsonModel;
import com.huawei.ita.util.AppInfoUtil;
import com.huawei.ita.util.ConfigLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest extends JsonModel {
    private String appKey;
    private String version;
    private String client;
    private String packageName;
    private String packageSign;
    private String device;
    private String randoms;

    /**
     * client is always "2" and randoms is 36 characters long; a null context makes getPackageName
     * throw, and that case stores a fixed placeholder name instead.
     */
    public AuthRequest(String appKey, Context context) {
        this.appKey = appKey;
        this.version = AppInfoUtil.getVersionName(context);
        this.client = "2";
        try {
            this.packageName = context.getPackageName();
        } catch (NullPointerException e) {
            this.packageName = "undefined package name";
        }
        this.packageSign = AppInfoUtil.getPackageSign(context);
        this.device = Build.MODEL;
        this.randoms = AppInfoUtil.randomString(36);
    }

    /**
     * Builds the account API URL from the configured server address.
     */
    public String buildUrl(boolean isTestUrl, Context context) {
        // Returns "" for a null context; otherwise the test or live base address followed directly
        // by ACCOUNT_API, e.g. base "B/" and API "auth" give "B/auth". A missing property is null,
        // which the concatenation writes as the text "null".
        String resultUrl = "";
        if (context != null) {
            String accountApi = ConfigLoader.loadProperties(context).getProperty("ACCOUNT_API");
            if (isTestUrl) {
                resultUrl = ConfigLoader.loadProperties(context).getProperty("SERVER_URL_TEST") + accountApi;
            } else {
                resultUrl = ConfigLoader.loadProperties(context).getProperty("SERVER_URL") + accountApi;
            }
        }
        return resultUrl;
    }

    @Override
    public JSONObject toJson() {
        // putOpt skips null values, so an unresolved field is left out rather than sent as null;
        // on JSONException the partly filled object is still returned.
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.putOpt("appKey", this.appKey);
            jsonObject.putOpt("version", this.version);
            jsonObject.putOpt("client", this.client);
            jsonObject.putOpt("packageName", this.packageName);
            jsonObject.putOpt("packageSign", this.packageSign);
            jsonObject.putOpt("device", this.device);
            jsonObject.putOpt("randoms", this.randoms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
