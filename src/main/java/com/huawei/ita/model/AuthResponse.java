/*
 * Parses an authentication reply: status fields through BaseResponse, then an AppConfig from the
 * data key when that key is present.
 */
package com.huawei.ita.model;

import org.json.JSONObject;

public class AuthResponse extends BaseResponse {
    private AppConfig data;

    public void setUniqueId(String uniqueId) {
    }

    public AppConfig getData() {
        return this.data;
    }

    public void setData(AppConfig data) {
        this.data = data;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        this.setUniqueId(jsonObject.optString("uniqueId"));
        // Without a data key getData stays null; with one, its value is turned back into text and
        // parsed by AppConfig.
        if (jsonObject.has("data")) {
            this.setData(new AppConfig());
            this.getData().fromJsonString(jsonObject.optString("data"));
        }
    }
}
