/*
 * Dispatches a storage call from the JavaScript bridge to BeanFactory.storage and wraps the
 * outcome in a JSNativeResult. The first three params are always the method name, the product and
 * the key, and later params depend on the method. Malformed input yields null rather than a
 * result. A storage failure yields a result with success false, a message and error code 204. An
 * unrecognised method name yields a result with none of its fields set.
 */
package com.alibaba.android.wing.storage;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;

/**
 * 提供给H5调用的接口。
 * 
 */
public class StorageHandler implements JSNativeInterface {
	@Override
	public JSNativeResult handler(JSBridgeContext bctx, String... params) {
        // With fewer than three params there is no method, product and key to work with, so no
        // result object is built at all.
        if(params == null || params.length <3)
            return null;
        JSNativeResult result = new JSNativeResult();
        String method = params[0];
        String prdName = params[1];
        String key = params[2];
        // get
        if("get".equals(method)){
            // Storage.get returns null when nothing is found, so a null value is reported as a
            // failure rather than as empty data.
            String value = BeanFactory.storage.get(prdName, key);
            if(value != null){//如果存在，返回value
                result.setSuccess(true);
                result.setData(value);
            } else{
                result.setSuccess(false);
                result.setMessage("Storage.get fail.");
                result.setErrorCode(204);
            }
            return result;
        }

        // put
        if("put" .equals(method)){
            // For put, params[3] is the value and params[4] the optional expiry in seconds, and a
            // missing or null value returns null.
            if(params.length < 4 || params[3] == null){
                return null;
            }
            String value = params[3];
            long expire = 0L;
            // An absent or empty expiry leaves 0, which the Storage contract treats as no expiry.
            // A non-numeric one such as "10s" makes parseLong throw, and the call returns null.
            if(params.length > 4 && params[4] != null && params[4].length() > 0){
                try{
                    expire = Long.parseLong(params[4]);
                }catch (Exception e){
                    return null;
                }

            }

            boolean put = BeanFactory.storage.put(prdName, key, value, expire);
            result.setSuccess(put);
            if(!put){
                result.setMessage("Storage.put fail.");
                result.setErrorCode(204);
            }
            return result;
        }

        // put with check
        if("putWithCheck" .equals(method)){
            // For putWithCheck, params[3] is the expected old value and may be null, params[4] is
            // the new value, and params[5] is the optional expiry.
            if(params.length < 5 || params[4] == null){
                return null;
            }
            String oldValue = params[3];
            String newValue = params[4];
            long expire =0L;
            if(params.length > 5 && params[5] != null && params[5].length() > 0){
                try{
                    expire = Long.parseLong(params[5]);
                }catch (Exception e){
                    return null;
                }
            }
            boolean put = BeanFactory.storage.putWithCheck(prdName, key, oldValue, newValue, expire);
            result.setSuccess(put);
            if(!put){
                result.setMessage("Storage.putWithCheck fail.");
                result.setErrorCode(204);
            }
            return result;
        }

        // remove
        if("remove" .equals(method)){
            boolean removeSuccess = BeanFactory.storage.remove(prdName, key);
            result.setSuccess(removeSuccess);

            if(!removeSuccess){
                result.setMessage("Storage.remove fail.");
                result.setErrorCode(204);
            }
            return result;
        }
        // 未知方法时返回未填充的结果
        return result;
	}

    @Override
    public String getAPIName() {
        return Storage.API;
    }
}
