/*
 * Connects page JavaScript to native handlers and sends native results and events back as script.
 * Page calls come in through syncHandler, asyncHandler and uiHandler, which find a handler with
 * getBridge, first in the static apiCaches map shared by every instance and then in the web view's
 * own map. Each handler runs in a different place: the sync path waits on this instance's pool,
 * the async path uses a shared pool of five threads and answers through callJS, and the UI path
 * posts to the main thread. Outbound script always goes through runJavaScript, which runs it on
 * the Activity's UI thread. The on, off, trigger and request methods keep the web view's
 * registered event names and its queue of waiting event messages.
 */
package com.alibaba.android.wing.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.uibridge.ui.layout.WingHybridCenterScrollView;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.uc.webview.export.JavascriptInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class JSBridgeImpl implements JSBridge{
    public static final String TAG = "JSBridgeImpl";
    /**
     * Shared by every bridge instance. Async futures are keyed by their submit time in
     * milliseconds, moved on by one for each future already at that time. Puts, the sweep scan
     * and its removals synchronize on this map.
     */
    private static final Map<Long,Future<JSNativeResult>> futureCaches = new HashMap<>();
    /**
     * Shared by all bridges, so at most five async handlers run at once across every web view.
     */
    private static ExecutorService asyncExecutor = Executors.newFixedThreadPool(5);
    /**
     * Static, so a name registered through one bridge resolves for every bridge, and a later
     * registration under the same name replaces the earlier one.
     */
    private static Map<String, JSNativeInterface> apiCaches = new HashMap<>();

    /**
     * Per-instance pool used only by syncHandler, so a blocking sync handler never occupies one of
     * the shared async threads.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private WingWebView webView;

    /**
     * Only this no-arg constructor starts the sweep thread; the web-view constructor below does
     * not start it.
     */
    public JSBridgeImpl(){
        cleanAsyncFuture();
    }
    public JSBridgeImpl(WingWebView webView) {
        this.webView = webView;
    }

    @Override
    public void destroy() {
        // Once the view is cleared, every handler entry point returns null and outgoing script is
        // dropped, including UI runnables queued earlier.
        webView = null;
    }

    /**
     * Background loop that runs every 10 seconds. It drops futures that have finished and cancels
     * any future whose key is more than 30000 ms old. Keys can be a few ms later than the real
     * submit time, so such a future may live slightly longer before it is cancelled. Matches are
     * collected first and removed in a second locked block so the map is never changed while it is
     * being iterated.
     */
    private void cleanAsyncFuture(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true){
                    long now = System.currentTimeMillis();
                    List<Long> keys = new ArrayList<Long>();
                    synchronized (futureCaches){
                        for(Map.Entry<Long,Future<JSNativeResult>> entry : futureCaches.entrySet()){
                            long date = entry.getKey();
                            if(entry.getValue().isDone()){
                                keys.add(date);
                            }else if(now - date > 30000){
                                //超过30秒就认为这个调用挂了
                                keys.add(date);
                                try{
                                    entry.getValue().cancel(true);
                                }catch (Exception e){
                                    WingLOG.e(TAG,"stop the future error",e);
                                }
                            }
                        }
                    }
                    synchronized (futureCaches){
                        for(Long key : keys){
                            futureCaches.remove(key);
                        }
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        WingLOG.e(TAG,"thread sleep  error",e);
                    }
                }
            }
        });

        thread.start();
    }

    @Override
    public void callJS(int functionID, Object arg){
        if(webView == null || functionID == 0) {
            WingLOG.e(TAG,"the webview is null or functionID is 0 ");
            return;
        }
        final StringBuilder sb = new StringBuilder("_wingClient.call(");
        sb.append(functionID);
        if(null != arg){
            String json;
            if(arg instanceof  JSNativeResult)
                json = arg.toString();
            else
                json = JSON.toJSONString(arg);
            sb.append(",").append(json);
        }
        sb.append(");");

        if (WingConstants.isDebug) {
            WingLOG.d("nativeToJS", " invoker " + sb.toString());
        }

        runJavaScript(sb);

    }

    @Override
    public void runJavaScript(final StringBuilder sb) {
        if (null == webView) {
            return;
        }
        Activity activity = webView.getWingContext().getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        webView.evaluateJavascript(sb.toString(), null);
                    }
                }
            });
        }
    }

    @Override
    public void fireEvent(String eventName,String eventParam){
        String js = null;
        if (TextUtils.isEmpty(eventParam)) {
            js = String.format("window.Wing.fireDocumentEvent(%s, {});", toJsString(String.valueOf(eventName)));
        } else {
            js = String.format("window.Wing.fireDocumentEvent(%s,%s);", toJsString(String.valueOf(eventName)), eventParam);
        }

        runJavaScript(new StringBuilder(js));
    }
    @Override
    public void addNativeAPI(String apiName,JSNativeInterface api){
        if(!TextUtils.isEmpty(apiName) && null != api){
            apiCaches.put(apiName,api);
        }
    }
    @Override
    public void addNativeAPI(Class<? extends JSNativeInterface> api){
        try {
            JSNativeInterface apiInstance = api.newInstance();
            addNativeAPI(apiInstance.getAPIName(),apiInstance);
        }catch (Exception e){
            WingLOG.e(TAG,"",e);
        }
    }

    @JavascriptInterface
    public String syncHandler(final String api, final String... args){
        if(null == webView){
            return null;
        }
        JSNativeInterface instance = getBridge(api);
        if(null == instance){
            return null;
        }
        final JSBridgeContext context = new JSBridgeWebViewContext(webView);
        final JSNativeInterface finalInstance = instance;
        Future<JSNativeResult> future = threadPool.submit(new Callable<JSNativeResult>() {
            @Override
            public JSNativeResult call() throws Exception {
                JSNativeResult result = null;
                try {
                    result = finalInstance.handler(context, args);
                }catch (Exception e){
                    result = new JSNativeResult();
                    result.message = e.getMessage();
                    WingLOG.e(TAG,"",e);
                }
                return result;
            }
        });

        try {
            final JSNativeResult result = future.get(10, TimeUnit.SECONDS);
            return null == result ? null : result.toString();
        } catch (Exception e) {
            return error(api,future,e);
        }
    }

    /**
     * Cancels the future, which may interrupt a handler that is still running, and then builds a
     * result with errorCode 1. For an ExecutionException the message comes from the cause;
     * otherwise, for example after a timeout, it comes from the exception itself.
     */
    private String error(String api, Future<JSNativeResult> future, Exception e ) {
        try{
            future.cancel(true);
        }catch(Exception cancelException){
            WingLOG.e(api," cancel error:",cancelException);
        }
        JSNativeResult result = new JSNativeResult();
        result.errorCode = 1;
        //FIXME 挂/异常的时候，结果是否要怎么处理比较合适
        if (e instanceof ExecutionException) {
            result.message = (( ExecutionException ) e).getCause().getMessage();
        } else {
            result.message = e.getMessage();
        }
        WingLOG.e(TAG, api + "invoke error:", e);
        return result.toString();
    }

    @JavascriptInterface
    public String asyncHandler(final int callbackID, final String api, final String... args){
        if(null == webView){
            return null;
        }
        JSNativeInterface instance = getBridge(api);
        if(null == instance){
            return null;
        }
        final JSBridgeContext context = new JSBridgeWebViewContext(webView);
        context.setCallbackID(callbackID);
        final JSNativeInterface finalInstance = instance;
        Future<JSNativeResult> future = asyncExecutor.submit(new Callable<JSNativeResult>() {
            @Override
            public JSNativeResult call() throws Exception {
                JSNativeResult result = null;
                try {
                    long now = System.currentTimeMillis();
                    result = finalInstance.handler(context, args);
                    callJS(callbackID, result);
                    if(WingConstants.isDebug) {
                        WingLOG.d(TAG," invoke the "+api+" use: "+String.valueOf(System.currentTimeMillis() - now));
                    }
                }catch (Exception e){
                    result = new JSNativeResult();
                    result.message = e.getMessage();
                    WingLOG.e(TAG,"",e);
                    callJS(callbackID, result);
                }
                return result;
            }
        });
        // Keys use the current millisecond and are bumped until free. Two submits at 1000 ms are
        // stored under 1000 and 1001.
        synchronized (futureCaches){
            long key = System.currentTimeMillis();
            while (futureCaches.containsKey(key)) {
                key++;
            }
            futureCaches.put(key, future);
        }
        return null;
    }

    /**
     * 通过这种调用，在ui线程执行
     */
    @JavascriptInterface
    public String uiHandler(final int callbackID, String api, final String... args) {

        if(null == webView){
            return null;
        }
        final JSNativeInterface instance = getBridge(api);
        if(null == instance){
            return null;
        }
        final JSBridgeContext context = new JSBridgeWebViewContext(webView);
        context.setCallbackID(callbackID);

        if(Setting.getContext() instanceof Activity) {
            Activity activity = (Activity) Setting.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        instance.handler(context, args);
                    } catch (Exception e) {
                        WingLOG.e(TAG, "", e);
                    }
                }
            });
        }
        return null;
    }
    @Override
    public JSNativeInterface getBridge(String name){
        JSNativeInterface instance = apiCaches.get(name);
        if(null == instance){
            instance = webView != null && webView.getJsBridges() != null ? webView.getJsBridges().get(name) : null;
        }
        return instance;
    }

    /**
     * Returns the live static map, so changes made through it affect every bridge.
     */
    public Map<String, JSNativeInterface> getAllJSBridge() {
        return apiCaches;
    }

    @JavascriptInterface
    public void on(String name) {
        if (null == webView) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            WingLOG.w(TAG, "Register empty name!");
        } else {
            boolean result = webView.registerEventNameSet.add(name);
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] on: [" + name + "] register success!");
            }

            if (result) {
                for (HybridEventMessage message : webView.waitingEventQueue) {
                    if (name.equals(message.getName())) {
                        if (TextUtils.isEmpty(message.getCallback())) {
                            invokeOnHandler(message.getName(), message.getData());
                        }
                        else {
                            invokeRequestHandler(message.getName(), message.getData(), message.getCallback());
                        }
                    }
                }
            } else {
                if (WingConstants.isDebug) {
                    WingLOG.w(TAG, "[" + webView.getHybridViewModel().getUrl() + "] Event [" + name + "] register fail(Maybe duplicate)!");
                }
            }
        }
    }
    @JavascriptInterface
    public void response(String name) {
        on(name);
    }
    //#########################################################################################################################ByEventBus###########

    @Override
    public void invokeRequestHandler(String name, String data, String callbackName) {
        if (null == webView) {
            WingLOG.e(TAG, "the webview is null!");
            return;
        }
        //NOTE 假如Wing在window以其它版本的全局变量挂载，这里function名称要同步修改
        StringBuilder sb = new StringBuilder("if(typeof _wingNativeEventRequestHandler==='function')");
        sb.append("_wingNativeEventRequestHandler(");

        sb.append(toJsString(String.valueOf(name))).append(",");
        if(null != data){
            sb.append(toJsString(data));
        } else {
            sb.append("null");
        }
        sb.append(",").append(toJsString(String.valueOf(callbackName))).append(");");

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] invokeRequestHandler: " + sb.toString());
        }

        runJavaScript(sb);
    }

    @Override
    public void invokeOnHandler(String name, String data) {
        if(null == webView){
            WingLOG.e(TAG,"the webview is null!");
            return ;
        }
        //NOTE 假如Wing在window以其它版本的全局变量挂载，这里function名称要同步修改
        StringBuilder sb = new StringBuilder("if(typeof _wingNativeEventOnHandler==='function')");
        sb.append("_wingNativeEventOnHandler(");

        sb.append(toJsString(String.valueOf(name))).append(",");
        if(null != data){
            sb.append(toJsString(data));
        }else{
            sb.append("null");
        }
        sb.append(");");

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] invokeOnHandler: " + sb.toString());
        }

        runJavaScript(sb);
    }

    private static String toJsString(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('\'');
        return out.toString();
    }

    @JavascriptInterface
    public void off(String name) {
        if (null == webView) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            WingLOG.w(TAG, "Unregister empty name!");
        } else {
            boolean result = webView.registerEventNameSet.remove(name);
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] off: [" + name + "] remove success!");
            }

            if (result) {
                Iterator<HybridEventMessage> iterator = webView.waitingEventQueue.iterator();
                while(iterator.hasNext()) {
                    HybridEventMessage message = iterator.next();
                    if (name.equals(message.getName())) {
                        iterator.remove();
                    }
                }
            } else {
                if (WingConstants.isDebug) {
                    WingLOG.w(TAG, "[" + webView.getHybridViewModel().getUrl() + "] Event [" + name + "] unregister fail!");
                }
            }
        }
    }

    @JavascriptInterface
    public void trigger(String name, String dataStr) {
        if (null == webView) {
            return;
        }
        webView.getWingContext().postEventBusMessage(new HybridEventMessage(name, webView.getComponentId(), dataStr, null));

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] trigger: {" + "name: '" + name + "', dataStr: '" + dataStr + "'}");
        }
    }

    @JavascriptInterface
    public void request(String name, String dataStr, String reqId) {
        if (null == webView) {
            return;
        }
        String callbackName = "_WHCB_" + webView.getComponentId() + ":" + reqId;
        webView.registerEventNameSet.add(callbackName);
        webView.getWingContext().postEventBusMessage(new HybridEventMessage(name, webView.getComponentId(), dataStr, callbackName));

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "[" + webView.getHybridViewModel().getUrl() + "] on: {" + "name: '" + name + "', dataStr: '" + dataStr + ", reqId: '" + reqId + "'}");
        }
    }

    /**
     * 页面根据内容高度调用，刷新WebView的高度
     */
    @JavascriptInterface
    public void reflushContentHeight(int contentHeight) {
        if(null == webView || contentHeight < 0 || !webView.isShown()) {
            return;
        }
        // 滚动容器中，高度保持不变
        if (null != webView.getHybridViewModel() && WingHybridViewComponentModel.ComponentType.scroll == webView.getHybridViewModel().getType()) {
            return;
        }

        int height = ( int ) (contentHeight * Setting.getScreenDensity());

        // WebView组件 and WebView是面板中唯一可见的component
        WingHybridComponentInterface hybridView = webView;
        ViewGroup scrollContent = ( ViewGroup ) webView.getParent();
        // Stays false when the view has no parent, which turns off the minimum-height rule below.
        boolean isWebViewOnly = false;
        if (null != scrollContent) {
            isWebViewOnly = true;
            for (int i = scrollContent.getChildCount() - 1; i >= 0; i--) {
                View child = scrollContent.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child != webView) {
                    isWebViewOnly = false;
                    break;
                }
            }

            ViewParent scrollView = scrollContent.getParent();
            if(scrollView instanceof WingHybridCenterScrollView)
            {
                int originHeight =((View)scrollView).getHeight();
                // When the view is in the center area and is the only visible child, it is never
                // made shorter than the scroll view. A computed 1500 inside an 1800-high scroll
                // view becomes 1800.
                if(WingHybridLayoutAreaModel.AreaType.center.equals(hybridView.getHybridViewModel().getAreaType())
                        && isWebViewOnly &&
                        height < originHeight){
                    height = originHeight;
                }
            }
        }

        int oldHeight = webView.getHeight();
        if (height != oldHeight) {
            // The height is written into the existing layout params, and the layout request is
            // posted so it runs on the view's thread. It is skipped if a layout is already
            // pending.
            webView.getLayoutParams().height = height;
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "Resize from " + oldHeight + " to " + height);
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != webView && !webView.isLayoutRequested()) {
                        webView.requestLayout();
                    }
                }
            });
        }
    }
}
