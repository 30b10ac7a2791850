/*
 * Parses the configuration in an authentication reply's data object; getAppId exposes the parsed
 * appId.
 */
package com.huawei.ita.model;

import com.huawei.ita.net.JsonModel;

import org.json.JSONObject;

public class AppConfig extends JsonModel {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {

    }

    public void setSouthFlag(Integer southFlag) {

    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // Missing keys give "" from optString and 0 from optInt, never null.
        super.fromJson(jsonObject);
        setAppId(jsonObject.optString("appId"));
        setAppKey(jsonObject.optString("appKey"));
        setSouthFlag(jsonObject.optInt("southFlag"));
    }

    public String getAppId() {
        return this.appId;
    }
}
