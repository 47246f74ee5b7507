/*
 * Holds the engine's request arguments so WingNetworkAdapter can read them on a pool thread after
 * formatRequest returns. Values are stored as given, with no checks, so the maps are the caller's
 * own objects.
 */
package com.alibaba.android.wing.util.http.uc;

import com.uc.webview.export.internal.interfaces.EventHandler;
import com.uc.webview.export.internal.interfaces.IRequest;

import java.util.Map;
import java.util.concurrent.Future;

public class WingRequestAdapter implements IRequest {
    private EventHandler mEventHandler;
    private String mUrl;
    /**
     * The constructor always overwrites this default, even with null, so it never applies to an
     * object built here.
     */
    private String mMethod = "GET";
    private boolean mIsUCProxy;
    private Map<String, String> mHeaders;
    private Map<String, String> mUCHeaders;
    private Map<String, String> mUploadFileMap;
    private Map<String, byte[]> mUploadDataMap;
    private long mUploadFileTotalLen;
    private int mRequestType;
    private int mLoadType;

    private Future<Boolean> future;

    /**
     * Package-private, so only code in this package, such as WingNetworkAdapter.formatRequest, can
     * create one.
     */
    WingRequestAdapter(EventHandler e, String url, String method,
            boolean isUCProxy, Map<String, String> headers, Map<String, String> ucHeaders,
            Map<String, String> uploadFileMap, Map<String, byte[]> uploadDataMap, long uploadFileTotalLen,
            int requestType, int loadType) {
        mEventHandler = e;
        mUrl = url;
        mMethod = method;
        mIsUCProxy = isUCProxy;
        mHeaders = headers;
        mUCHeaders = ucHeaders;
        mUploadFileMap = uploadFileMap;
        mUploadDataMap = uploadDataMap;
        mUploadFileTotalLen = uploadFileTotalLen;
        mRequestType = requestType;
        mLoadType = loadType;
    }

    public void cancel() {
    }

    public void waitUntilComplete(int timeout) {
    }

    public void handleSslErrorResponse(boolean proceed) {
    }

    /**
     * Replacing the handler before sendRequest changes where results go; the queued task keeps the
     * handler that sendRequest read, so a later change does not reach it.
     */
    public void setEventHandler(EventHandler h) {
        this.mEventHandler = h;
    }

    public EventHandler getEventHandler() {
        return this.mEventHandler;
    }

    public int getRequestType() {
        return this.mRequestType;
    }

    public Map<String, String> getHeaders() {
        return this.mHeaders;
    }

    public Map<String, String> getUCHeaders() {
        return this.mUCHeaders;
    }

    @Override
    public String getUrl() {
        return this.mUrl;
    }

    public String getMethod() {
        return this.mMethod;
    }

    public boolean getIsUCProxy() {
        return this.mIsUCProxy;
    }

    public Map<String, String> getUploadFileMap() {
        return this.mUploadFileMap;
    }

    public Map<String, byte[]> getUploadDataMap() {
        return this.mUploadDataMap;
    }

    public long getUploadFileTotalLen() {
        return this.mUploadFileTotalLen;
    }

    public int getLoadtype() {
        return this.mLoadType;
    }

    /**
     * Set by WingNetworkAdapter right after queuing the transfer; the Future's value is true when
     * a response was delivered and false after an exception.
     */
    public void setFuture(Future<Boolean> future) {
        this.future = future;
    }
}
