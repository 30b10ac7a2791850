/*
 * Base for the JSON models: toJson supplies an empty object for subclasses to fill, and
 * fromJsonString parses text and passes it to fromJson, which subclasses override.
 */
package com.huawei.ita.net;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonModel {
    public JSONObject toJson() {
        return new JSONObject();
    }

    public void fromJsonString(String jsonStr) {
        // Empty or malformed text is only logged, and every field keeps its previous value.
        if (TextUtils.isEmpty(jsonStr)) {
            Log.e(getClass().getSimpleName(), "parse from object error:jsonStr is empty");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            fromJson(jsonObject);
        } catch (JSONException exception) {
            Log.e(getClass().getSimpleName(), "parse from object error:" + exception.getMessage());
        }
    }

    public void fromJson(JSONObject jsonObj) {
        if (jsonObj == null) {
            Log.e(getClass().getSimpleName(), "parse from object error:jsonObj is empty");
        }
    }
}
