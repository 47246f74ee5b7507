/*
 * Mutable result that a native API fills in through its public fields or setters; toString then
 * serializes it for the JS side.
 */
package com.alibaba.android.wing.jsbridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Result of a native API call. {@link #toString()} is the JSON that JS receives:
 * {@code {"success":bool,"errorCode":int,"message":str,"data":any}}, null members left out.
 */
public class JSNativeResult {
    public boolean success;
    public Object data;
    public String message;
    public int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Appends {@code value} to {@code sb} as a quoted, escaped JSON string.
     */
    protected static void outputString(StringBuilder sb, String value) {
        // fastjson adds the quotes and escapes quotes, backslashes and control characters, so the
        // value can sit inside generated JSON or script.
        sb.append(JSON.toJSONString(value));
    }

    @Override
    public String toString() {
        // An ordered JSONObject keeps the keys in insertion order. success and errorCode are
        // primitives and always appear, so a bare success gives {"success":true,"errorCode":0}.
        JSONObject json = new JSONObject(true);
        json.put("success", success);
        json.put("errorCode", errorCode);
        json.put("message", message);
        json.put("data", data);
        return json.toJSONString();
    }
}
