/*
 * Serves the "dataservice" JS bridge call by turning a page URL and a JSON parameter string into a
 * data-source request, and wrapping the reply in a result the bridge can serialize. handler finds
 * the product that owns the URL and cuts a data-service path out of the URL. It then sends a JSON
 * request with product name, version, path, parsed parameters and type "view" to the "dataSource"
 * bean. The reply or exception is mapped onto success, error code and message, which
 * DataServiceJSNativeResult renders as JSON text or a map.
 */
package com.alibaba.android.wing.data;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.exception.JSONFormatException;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.util.ErrorCode;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DataServiceHandler implements JSNativeInterface {
    @Override
    public JSNativeResult handler(JSBridgeContext context, String... arguments) {
        JSNativeResult result = null;
        // Null arguments or an empty URL give a null result, not an error result.
        if (arguments == null) {
            return result;
        }

        String locationStr = arguments[0];
        if (TextUtils.isEmpty(locationStr)) {
            return result;
        }

        // An optional second argument carries the parameters; when absent, null is passed on.
        String paramStr = arguments.length > 1 ? arguments[1] : null;
        Product product = BeanFactory.productManager.getProductByUrlString(locationStr);
        String productName = product.name;
        String version = product.version;
        int startDsIdx = locationStr.indexOf('/', (locationStr.indexOf("://") + 3));
        String ds = locationStr.substring(startDsIdx, locationStr.indexOf(".htm"));

        JSONObject request = new JSONObject();
        request.put("productName", productName);
        request.put("version", version);
        request.put("ds", ds);
        // Parameters are sent as parsed JSON, not as the raw string.
        request.put("parameter", JSON.parse(paramStr));
        request.put("type", "view");
        result = new DataServiceJSNativeResult();

        try {
            String dataResult = ((DataSource) BeanFactory.getBean("dataSource")).call(request);
            if(dataResult != null) {
                // The data source reports failure in-band with an "ERR:" prefix; the whole string,
                // prefix included, becomes the message with code 201.
                if(dataResult.startsWith("ERR:")) {
                    result.setSuccess(false);
                    result.setErrorCode(201);
                    result.setMessage(dataResult);

                } else {
                    result.setData(dataResult);
                    result.setSuccess(true);
                }
            } else {
                // A null reply is failure 201 with no message.
                result.setSuccess(false);
                result.setErrorCode(201);
            }

        } catch (UnLoginException e) {
            LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
            if(loginHelper != null) {
                loginHelper.doLogin((Activity) Setting.getContext());
            }
        } catch (JSONFormatException e) {
            WingLOG.e("DataBridge", "JSON convert error", e);
            result.setSuccess(false);
            result.setErrorCode(202);
            result.setMessage(ErrorCode.getExceptionMsg(e));
        } catch (Exception e) {
            WingLOG.e("DataBridge", "get error", e);
            result.setSuccess(false);
            result.setErrorCode(201);
            result.setMessage(ErrorCode.getExceptionMsg(e));
        }
        return result;
    }


    @Override
    public String getAPIName() {
        return "dataservice";
    }

    public static class DataServiceJSNativeResult extends JSNativeResult {
        public DataServiceJSNativeResult() {
        }

        @Override
        public String toString() {
            // Data is inserted unquoted because it is already JSON text; the message is a plain
            // string, so it goes through outputString. Data {"a":1} on success gives
            // {"data":{"a":1},"errorCode":…,"success":true}.
            StringBuilder stringBuilder = new StringBuilder("{");
            if (getData() instanceof String) {
                String value = (String) getData();
                stringBuilder.append("\"data\":").append(value).append(',');
            }

            if (getMessage() != null) {
                stringBuilder.append("\"message\":");
                outputString(stringBuilder, getMessage());
                stringBuilder.append(',');
            }

            stringBuilder.append("\"errorCode\":").append(getErrorCode()).append(',');
            stringBuilder.append("\"success\":").append(Boolean.toString(isSuccess())).append('}');


            return stringBuilder.toString();
        }

        public Map<String,Object> toMap() {
            Map<String, Object> result = new HashMap<String, Object>();

            // As in toString, data that isn't a String is left out.
            if (getData() instanceof String) {
                result.put("data", getData());
            }

            if (getMessage() != null) {
                result.put("message", getMessage());
            }

            result.put("errorCode", getErrorCode());
            // success is stored as the string "true" or "false", not as a Boolean.
            result.put("success", Boolean.toString(isSuccess()));

            return result;
        }

    }
}
