/*
 * Contract between the runtime and the host's data backend: a global init, a per-product init that
 * fills the product's data-service config cache, and call. call takes one JSON request, returns
 * the raw reply text and reports login and JSON failures as checked exceptions.
 */
package com.alibaba.android.wing.data.source;

import com.alibaba.android.wing.exception.JSONFormatException;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.fastjson.JSONObject;

/**
 * The data backend behind pages' data services, supplied by the host as bean {@code dataSource}.
 */
public interface DataSource {

    void init();

    /** Fills {@code product.dsConfigCache} with the product's data-service configs. */
    void init(Product product);

    /**
     * Calls a data service. {@code request} holds productName, version, ds, parameter, type and
     * optionally postData.
     *
     * @return the JSON reply, {@code "ERR:..."} on a service error, or null
     * @throws UnLoginException   when the service needs a signed-in user
     * @throws JSONFormatException when the request or reply is not valid JSON
     */
    String call(JSONObject request) throws UnLoginException, JSONFormatException;
}
