/*
 * Holds the status fields common to server replies and decides success from the code field;
 * subclasses call super.fromJson first and then read their own keys.
 */
package com.huawei.ita.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.huawei.ita.net.JsonModel;

/**
 * The basic object for return from server
 */
public class BaseResponse extends JsonModel {
    private String code;
    private String description;
    private String errorCode;
    private String exceptionInfo;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        this.setCode(jsonObject.optString("code"));
        this.setDescription(jsonObject.optString("description"));
        this.setErrorCode(jsonObject.optString("errorCode"));
        this.setExceptionInfo(jsonObject.optString("exceptionInfo"));
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getExceptionInfo() {
        return this.exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    /**
     * Whether the server answered with the success code.
     */
    public boolean isSuccess() {
        // Only the exact string "0000000" counts: null, "" and "0000001" all give false.
        boolean flag;
        if (TextUtils.isEmpty(this.code)) {
            flag = false;
        } else {
            flag = "0000000".equals(this.code);
        }
        return flag;
    }
}
