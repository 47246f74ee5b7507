/*
 * Renders pages by sending requests to a V8 JavaScript engine that runs on its own thread, then
 * waiting for the HTML the script calls back with. render() picks the engine with the lowest load
 * score, registers a one-slot result queue in RESULT_MAP under a fresh key, puts {key, param} on
 * that engine's inThreadQueue and blocks for up to TIMEOUT seconds. The script hands the HTML back
 * through _wingNative.processRenderResult or processNavigateResult, which fill that queue.
 * RUN_TIME_COUNT tracks whether the engines are starting or ready; init() and reset() start fresh
 * engine threads, and a failed render calls reset() to replace them. Each engine thread loads
 * render.js from the wing cache, exposes native methods to the script, then loops over its queue.
 * Blocking data-service calls and script loads run on V8_EXECUTOR_SERVICE and return their results
 * as Runnables on that queue, and DS_CACHE keeps data-service responses keyed by the request JSON.
 */
package com.alibaba.android.wing.product;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.data.DSConfig;
import com.alibaba.android.wing.data.DataServiceHandler;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.exception.JSONFormatException;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.util.ErrorCode;
import com.alibaba.android.wing.util.J2V8Utils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.V8Map;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JavascriptRender {
    /**
     * Returned unchanged to scripts that call _wingNative.getWingJsUrl.
     */
    public static final String JS_BRIDGE_LOCATION = "wz://wing.android.js";
    /**
     * Seconds that render() waits for the script's result before it gives up and restarts the
     * engines.
     */
    private static final int TIMEOUT = 15;
    private static final String TAG = "JavascriptRender";
    /**
     * Maps a render key to the one-slot queue its caller is waiting on. An entry exists only while
     * that render() call is running, so a result that arrives after the caller has removed its key
     * finds no queue and is only logged.
     */
    private static final ConcurrentMap<Integer, BlockingQueue<String>> RESULT_MAP = new ConcurrentHashMap<Integer, BlockingQueue<String>>();
    /**
     * Size is counted in bytes of key plus value, so the limit is 524288 bytes. For example, a
     * 100-byte key with a 900-byte body counts as 1000, and LruCache evicts least recently used
     * entries once the total passes the limit.
     */
    public static final LruCache<String, String> DS_CACHE = new LruCache<String, String>(1024 * 512) {
        @Override
        protected int sizeOf(String key, String value) {
            // getBytes() uses the platform default charset, so the counted size can differ from
            // the character count for non-ASCII text.
            return key.getBytes().length + value.getBytes().length;
        }
    };
    /**
     * Number of engines. The executor, the runnable slots, the score slots and the counter's start
     * values are all sized from it.
     */
    private static final int AVAILABLE_PROCESSORS;

    /**
     * Runs the blocking work requested by scripts, such as data-service calls and script loads.
     * Its threads never touch a runtime; they only post Runnables back to the owning engine's
     * queue.
     */
    private static final ExecutorService V8_EXECUTOR_SERVICE;
    /**
     * Slot i holds the runnable of engine i. reset() swaps in a new one and retires the previous
     * one.
     */
    private static final AtomicReferenceArray<V8RenderRunnable> V8_RUNNABLE_ARRAY;
    /**
     * Load score per engine. render() adds a reservation before it sends a request and settles it
     * to the real elapsed milliseconds afterwards, so the lowest score marks the least-used
     * engine.
     */
    private static final AtomicReferenceArray<Long> V8_SCORE_ARRAY;

    static {
        // Fixed at one engine, so render() always chooses index 0, and the counter moves from -2
        // through -1 to 0.
        AVAILABLE_PROCESSORS = 1;
        V8_EXECUTOR_SERVICE = Executors.newFixedThreadPool(AVAILABLE_PROCESSORS);
        V8_RUNNABLE_ARRAY = new AtomicReferenceArray<V8RenderRunnable>(AVAILABLE_PROCESSORS);
        V8_SCORE_ARRAY = new AtomicReferenceArray<Long>(AVAILABLE_PROCESSORS);
        // Every score starts at zero, so the first request can go to any engine; the scan picks
        // the lowest index.
        for (int i = 0; i < AVAILABLE_PROCESSORS; i++) {
            V8_SCORE_ARRAY.set(i, 0L);
        }
    }

    /** The counter's value when the engines were never started, or an engine gave up. */
    private static final int NEVER_INITIALISED = -AVAILABLE_PROCESSORS - 1;
    /**
     * Lifecycle counter, NEVER_INITIALISED at first and after an engine gives up;
     * reset() sets -AVAILABLE_PROCESSORS, and each engine thread adds one when ready. With one
     * engine the states are -2, -1, then 0.
     */
    private static final AtomicInteger RUN_TIME_COUNT = new AtomicInteger(NEVER_INITIALISED);
    /**
     * Hands out render keys. A reset does not restart it, so a render never reuses the key of one
     * still waiting.
     */
    private static final AtomicInteger RENDER_KEY = new AtomicInteger();

    /**
     * Returns the HTML for a request, or null when the engines are not ready, the request could
     * not be queued, no non-empty result came back in time, or an error occurred. A Map param
     * becomes a page render and a String param becomes a navigate call in the engine loop. Every
     * null after a request was sent also triggers reset().
     */
    public static String render(ProductURL url, Object param) {
        long startTime = SystemClock.uptimeMillis();
        String result;
        // While engines are starting or have never run, it returns at once without sending
        // anything and without calling reset().
        if (RUN_TIME_COUNT.get() < 0) {
            return null;
        }
        // Keys are unique and increase from 0.
        int key = RENDER_KEY.getAndIncrement();
        // Used only in monitor log lines; when url is null the param's toString() stands in.
        String pageUrl = url != null ? url.getRawUrl() : param.toString();
        int v8Index = -1;
        // The reservation equals TIMEOUT in milliseconds. Example: score 0 becomes 15000 on
        // dispatch; if the wait then takes 1200 ms, the finally block adds 1200 - 15000 = -13800,
        // leaving 1200.
        long startScore = 15000, useScore;
        Long currentScore;
        try {
            // Capacity one, because each key gets one result; a second offer for the same key
            // returns false and is logged by the callback.
            ArrayBlockingQueue<String> arrayBlockingQueue = new ArrayBlockingQueue<String>(1);
            // Registered before the request is queued, so the script's callback can always find
            // the queue while this call waits.
            RESULT_MAP.put(key, arrayBlockingQueue);
            Long minScore;
            // Scans for the lowest score, then tries to add the reservation with compareAndSet. If
            // another render changed that slot in between, the exchange fails and the scan
            // repeats. compareAndSet compares Long references, which matches here because minScore
            // is the object just read from the array.
            do {
                minScore = Long.MAX_VALUE;/* > 获取权重最小的V8 */
                for (int i = 0; i < AVAILABLE_PROCESSORS; i++) {
                    Long score = V8_SCORE_ARRAY.get(i);
                    if (score < minScore) {
                        v8Index = i;
                        minScore = score;
                    }
                }
            } while (!V8_SCORE_ARRAY.compareAndSet(v8Index, minScore, minScore + startScore));
            // The request goes to the chosen engine's queue; its thread is the only consumer.
            V8RenderRunnable v8RenderRunnable = V8_RUNNABLE_ARRAY.get(v8Index);
            BlockingQueue<Object> renderQueue = v8RenderRunnable.inThreadQueue;
            boolean offered = renderQueue.offer(new Object[]{key, param});
            long cost = SystemClock.uptimeMillis() - startTime;
            if (WingConstants.allowMonitor) {
                MonitorUtil.log("Get V8 Lock on: [" + pageUrl + "] with key [" + key + "] Use " + cost);
            }
            if (offered) {
                startTime = SystemClock.uptimeMillis();
                // poll returns null once TIMEOUT seconds pass; an interrupt throws and is caught
                // below.
                result = arrayBlockingQueue.poll(TIMEOUT, TimeUnit.SECONDS);
                if (WingConstants.isDebug) {
                    WingLOG.i(TAG, "V8 Get result [" + result + "] from Key [" + key + "]!");
                }
                // Null and empty strings both count as failure and fall through to reset().
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        } catch (Throwable e) {
            // Catches interrupts and any other error; both paths end in reset() below.
            WingLOG.e(TAG, "Timeout when send V8 Render request!", e);
        } finally {
            // Runs on every path, including the early return of a result, so the reservation is
            // always settled and the key always removed.
            long endTime = SystemClock.uptimeMillis();
            // The time is measured from after the offer when the offer succeeded, and from the
            // start of the call otherwise.
            useScore = (endTime - startTime) - startScore;
            // Same retry loop as the reservation: re-reads the slot until compareAndSet applies
            // the adjustment without a concurrent change being lost.
            do {
                currentScore = V8_SCORE_ARRAY.get(v8Index);
            } while (!V8_SCORE_ARRAY.compareAndSet(v8Index, currentScore, currentScore + useScore));
            if (WingConstants.allowMonitor) {
                MonitorUtil.log("Render: [" + pageUrl + "] with key [" + key + "] Use " + (endTime - startTime));
            }
            // After removal, a late processRenderResult for this key only logs that it found no
            // queue.
            RESULT_MAP.remove(key);
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, "V8 Key [" + key + "] has been removed!");
            }
        }
        // Offer failed, no result in time or an error occurred: restart the V8 engines
        reset();
        return null;
    }

    /**
     * Starts a fresh set of engine threads and retires the old ones. It does nothing while engines
     * are starting (counter from -AVAILABLE_PROCESSORS to -1) and acts when the counter is
     * never-initialised or ready. With one engine: -2 or 0 becomes -1, and the new thread raises
     * it to 0 once render.js has run.
     */
    public static synchronized void reset() {
        int cur = RUN_TIME_COUNT.get();
        if (cur >= -AVAILABLE_PROCESSORS && cur < 0) {
            return;
        }
        // Set before the threads start, so render() returns null until every new engine has
        // reported ready.
        RUN_TIME_COUNT.set(-AVAILABLE_PROCESSORS);
        for (int i = 0; i < AVAILABLE_PROCESSORS; i++) {
            /*线程初始化完成后是主动调用 RUN_TIME_COUNT.incrementAndGet() 来标记结束输入日志的*/
            V8RenderRunnable v8RenderRunnable = new V8RenderRunnable();
            // Threads are numbered from 1, so they are named "V8RenderRunnable-1" and so on.
            Thread v8Thread = new Thread(v8RenderRunnable, "V8RenderRunnable-" + (i + 1));
            v8Thread.start();
            // getAndSet installs the new engine and returns the one it replaces, which is retired
            // below; the slot's score starts again at zero.
            v8RenderRunnable = V8_RUNNABLE_ARRAY.getAndSet(i, v8RenderRunnable);
            V8_SCORE_ARRAY.set(i, 0L);
            if (v8RenderRunnable != null) {
                BlockingQueue<Object> renderQueue = v8RenderRunnable.inThreadQueue;
                try {
                    // Requests still queued for the old engine are dropped, so their render()
                    // callers receive nothing and return null after TIMEOUT.
                    renderQueue.clear();
                    // The -1 marker tells the old loop to release its runtime once its queue has
                    // been idle for one poll period. An interrupt during this offer ends the loop,
                    // so any later slots keep their current engines.
                    renderQueue.offer(-1, 15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public static synchronized void init() {
        // Runs only from the never-initialised state; once engines are starting or ready it does
        // nothing.
        if (RUN_TIME_COUNT.get() > NEVER_INITIALISED) {
            return;
        }
        // Engines start only when a product named "wing" exists; otherwise the counter stays
        // never-initialised and render() keeps returning null.
        Product wingProduct = BeanFactory.productManager.getProductByName("wing");
        if (wingProduct != null) {
            reset();
        }
    }

    /**
     * Builds and runs a wingRender.render call whose first argument is an object literal made from
     * params, with a callback that returns the HTML under the key. Example: {view:"list", id:"7"}
     * with key 12 produces wingRender.render({"id":"7","action":"list"}, function(html)
     * {_wingNative.processRenderResult(12, html)}); the pair order follows the map's iteration
     * order. Errors are only logged, so the waiting render() then times out.
     */
    private static void doV8Render(V8 v8, int key, Map<String, String> params) {
        String threadName = Thread.currentThread().getName();
        try {
            // Renames "view" to "action" in the caller's map itself, so the map is changed for
            // anyone else holding it.
            String action = params.remove("view");
            if (!TextUtils.isEmpty(action)) {
                params.put("action", action);
            }
            StringBuilder sb = new StringBuilder("wingRender.render({");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                // Null and empty values are left out of the literal entirely.
                if (!TextUtils.isEmpty(value)) {
                    sb.append(toScriptString(entry.getKey())).append(':');
                    // Values starting with { or [ are parsed and written back as JSON, so they
                    // reach the script as objects or arrays instead of strings.
                    if ('{' == value.charAt(0) || '[' == value.charAt(0)) {
                        sb.append(JSON.toJSONString(JSON.parse(value), SerializerFeature.BrowserCompatible));
                    } else {
                        sb.append(toScriptString(value));
                    }
                    sb.append(',');
                }
            }
            // Drops the last character, which is the comma after the last pair whenever at least
            // one pair was written.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("}, function(html) {_wingNative.processRenderResult(" + key + ", html)})");
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, "V8 in [" + threadName + "] execute script: " + sb.toString().substring(sb.length() - 100));
            }
            // Runs synchronously on the engine thread, but the HTML usually comes later, once the
            // script invokes the callback, through processRenderResult.
            v8.executeVoidScript(sb.toString());
        } catch (Throwable e) {
            WingLOG.e(TAG, "V8 in [" + threadName + "] renderPage error!", e);
        }
    }

    /**
     * True once every engine has reported ready; while the counter is negative render() returns
     * null.
     */
    public static boolean isHasInit() {
        return RUN_TIME_COUNT.get() >= 0;
    }

    /**
     * Quotes and escapes the text as a JSON string, which is also a valid JavaScript string
     * literal for the generated scripts.
     */
    private static String toScriptString(String value) {
        return JSON.toJSONString(value, SerializerFeature.BrowserCompatible);
    }

    /**
     * One V8 runtime with its own thread, and the runtime is used only on that thread. Tasks on
     * V8_EXECUTOR_SERVICE never touch it; they post Runnables to inThreadQueue instead.
     * The queue carries Object[]{key, param} requests, Runnables and the -1 shutdown marker.
     */
    private static class V8RenderRunnable implements Runnable {
        /**
         * Unbounded, and drained only by this engine's thread. It carries render requests,
         * Runnables from executor tasks and the -1 retirement marker.
         */
        private final BlockingQueue<Object> inThreadQueue = new LinkedBlockingQueue<Object>();

        @Override
        public void run() {
            // Captured for the log lines written by the callbacks registered below.
            final String currentThreadName = Thread.currentThread().getName();
            // The engine cannot run without render.js in the wing cache; if it is absent the else
            // branch at the end puts the counter back to never-initialised.
            CacheItem cacheItem = BeanFactory.wingCache.get("wz://wing/port/render.js");
            if (cacheItem != null) {
                final V8 v8;
                try {
                    // The global alias makes the global object reachable as _wingNative, so each
                    // method registered below is called from script as _wingNative.<name>.
                    v8 = V8.createV8Runtime("_wingNative");
                } catch (Throwable e) {
                    WingLOG.e(TAG, "V8 init fail!", e);
                    // A failed start puts the counter back to never-initialised, so render()
                    // returns null and the next reset() tries again.
                    RUN_TIME_COUNT.set(NEVER_INITIALISED);
                    return;
                }
                // Holds JavaScript callbacks that wait for work on the executor. Each one is
                // removed and released after it is called, and any still held when the engine
                // retires are released then.
                final V8Map<Boolean> releaseMap = new V8Map<Boolean>();
                v8.registerJavaMethod(new JavaCallback() {
                    @Override
                    public Object invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke getProductRoot [" + parameters.toString() + "]");
                        }
                        return "wz://" + parameters.getString(0);
                    }
                }, "getProductRoot");
                v8.registerJavaMethod(new JavaCallback() {
                    @Override
                    public Object invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke getWingJsUrl(" + parameters.toString() + ")");
                        }
                        return JS_BRIDGE_LOCATION;
                    }
                }, "getWingJsUrl");
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke asyncDataService(" + parameters.toString() + ")");
                        }
                        // With fewer than two arguments it returns without scheduling anything, so
                        // no callback is ever made.
                        if (parameters.length() < 2) {
                            return;
                        }
                        final V8Object urlObject = parameters.getObject(0);
                        final String productName = urlObject.getString("productName");

                        String action = urlObject.getString("action");
                        // Data-service name as package.module.action, with "view" when no action
                        // is given; for example package "a", module "b" and no action give
                        // "a.b.view".
                        final String ds = urlObject.getString("package") + '.' + urlObject.getString("module") + '.' + (action == null ? "view" : action);
                        urlObject.release();
                        V8Object optionsObject = parameters.getObject(1);
                        // Arguments are copied into Java objects, and the V8 handles released,
                        // before any work leaves the engine thread.
                        final Map<String, String> optionsMap = J2V8Utils.toMap(optionsObject);
                        final JSONObject options = (JSONObject) JSON.toJSON(optionsMap);
                        optionsObject.release();
                        // The callback handle is kept alive until the result is delivered, and
                        // recorded in releaseMap so it can still be released if the engine retires
                        // first.
                        final V8Function callback = (V8Function) parameters.getObject(2);
                        releaseMap.put(callback, true);
                        // The lookup and data-service call run on the executor; every outcome
                        // comes back to the engine as a Runnable on inThreadQueue, because only
                        // the engine thread may call into v8.
                        V8_EXECUTOR_SERVICE.execute(new Runnable() {
                            @Override
                            public void run() {
                                long startTime = SystemClock.uptimeMillis();
                                // Collects the failure code and message when no usable response is
                                // produced.
                                final DataServiceHandler.DataServiceJSNativeResult jsNativeResult = new DataServiceHandler.DataServiceJSNativeResult();
                                final String cachedBody;
                                Product product = BeanFactory.productManager.getProductByName(productName);
                                final String version = product.version;
                                JSONObject jsonObject = new JSONObject();
                                // The config is looked up by productName.ds, and clearParams runs
                                // on the options before they become part of the cache key, so the
                                // key reflects the options after clearing.
                                DSConfig dsConfig = (DSConfig) product.dsConfigCache.get(productName + "." + ds);
                                if (dsConfig != null) {
                                    dsConfig.clearParams(options);
                                }
                                jsonObject.put("productName", productName);
                                jsonObject.put("version", version);
                                jsonObject.put("ds", ds);
                                jsonObject.put("parameter", options);
                                jsonObject.put("type", "view");
                                // The full request serialized as JSON is the cache key, so
                                // requests with the same product, version, data service and
                                // options share an entry.
                                String dsKey = jsonObject.toJSONString();
                                if (WingConstants.allowMonitor) {
                                    MonitorUtil.log("V8 from [" + currentThreadName + "] Prepare DS_CACHE Key:" + dsKey + "  Use " + (SystemClock.uptimeMillis() - startTime) + "ms");
                                }
                                // On a cache hit the body is parsed here and the callback runs on
                                // the engine thread with null as its first argument and the parsed
                                // object as its second.
                                if ((cachedBody = JavascriptRender.DS_CACHE.get(dsKey)) != null) {
                                    final JSONObject cacheResult = JSON.parseObject(cachedBody);
                                    inThreadQueue.offer(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    V8Array cacheArray = new V8Array(v8);
                                                    cacheArray.pushNull();
                                                    V8Object jsonObject = J2V8Utils.toV8Object(v8, cacheResult);
                                                    cacheArray.push(jsonObject);
                                                    // The temporary handles and the callback are
                                                    // released after the call, since V8 handles are not
                                                    // freed automatically, and the callback leaves
                                                    // releaseMap.
                                                    callback.call(null, cacheArray);
                                                    jsonObject.release();
                                                    cacheArray.release();
                                                    releaseMap.remove(callback);
                                                    callback.release();
                                                }
                                            });
                                    return;
                                }
                                // The try covers the data-source call, so login, JSON and other
                                // failures become an error result for the script instead of ending
                                // the executor task.
                                try {
                                    String responseBody = JavascriptRender.DS_CACHE.get(dsKey);
                                    if (responseBody != null) {
                                        final JSONObject cacheResult = JSON.parseObject(responseBody);
                                        inThreadQueue.offer(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        V8Array cacheArray = new V8Array(v8);
                                                        cacheArray.pushNull();
                                                        V8Object jsonObject = J2V8Utils.toV8Object(v8, cacheResult);
                                                        cacheArray.push(jsonObject);
                                                        callback.call(null, cacheArray);
                                                        jsonObject.release();
                                                        cacheArray.release();
                                                        releaseMap.remove(callback);
                                                        callback.release();
                                                    }
                                                });
                                        return;
                                    }
                                    startTime = SystemClock.uptimeMillis();
                                    // With no dataSource bean, responseBody stays null and the
                                    // script gets error code 201.
                                    DataSource dataSource = BeanFactory.getBean("dataSource");
                                    if (dataSource != null) {
                                        responseBody = dataSource.call(jsonObject);
                                    }
                                    if (!TextUtils.isEmpty(responseBody) && !responseBody.startsWith("ERR:")) {
                                        // An error response is not cached, so a repeated call
                                        // asks the data source again instead of parsing it.
                                        JavascriptRender.DS_CACHE.put(dsKey, responseBody);
                                    }
                                    if (WingConstants.allowMonitor) {
                                        MonitorUtil.log("V8 from [" + currentThreadName + "] END Call DS:" + dsKey + " Use " + (SystemClock.uptimeMillis() - startTime) + "ms");
                                    }
                                    // A body starting with "ERR:" becomes a failure with code 201
                                    // and the body as the message; a null body becomes code 201
                                    // with no message.
                                    if (responseBody != null) {
                                        if (!responseBody.startsWith("ERR:")) {
                                            // A successful body is delivered the same way as a
                                            // cache hit: null first, then the parsed object.
                                            final JSONObject cacheResult = JSON.parseObject(responseBody);
                                            inThreadQueue.offer(new Runnable() {
                                                @Override
                                                public void run() {
                                                    V8Array cacheArray = new V8Array(v8);
                                                    cacheArray.pushNull();
                                                    V8Object jsonObject = J2V8Utils.toV8Object(v8, cacheResult);
                                                    cacheArray.push(jsonObject);
                                                    callback.call(null, cacheArray);
                                                    jsonObject.release();
                                                    cacheArray.release();
                                                    releaseMap.remove(callback);
                                                    callback.release();
                                                }
                                            });
                                            return;
                                        } else {
                                            jsNativeResult.setSuccess(false);
                                            jsNativeResult.setErrorCode(201);
                                            jsNativeResult.setMessage(responseBody);
                                        }
                                    } else {
                                        jsNativeResult.setSuccess(false);
                                        jsNativeResult.setErrorCode(201);
                                    }
                                } catch (UnLoginException e) {
                                    LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
                                    if (loginHelper != null) {
                                        loginHelper.doLogin((Activity) Setting.getContext());
                                    }
                                    jsNativeResult.setSuccess(false);
                                    jsNativeResult.setErrorCode(201);
                                    jsNativeResult.setMessage(ErrorCode.getExceptionMsg(e));
                                } catch (JSONFormatException e) {
                                    WingLOG.e(TAG, "JSON convert error", e);
                                    jsNativeResult.setSuccess(false);
                                    jsNativeResult.setErrorCode(202);
                                    jsNativeResult.setMessage(ErrorCode.getExceptionMsg(e));
                                } catch (Throwable e) {
                                    WingLOG.e(TAG, "get error", e);
                                    jsNativeResult.setSuccess(false);
                                    jsNativeResult.setErrorCode(201);
                                    jsNativeResult.setMessage(ErrorCode.getExceptionMsg(e));
                                }
                                // Reached only on failure paths; the callback's second argument is
                                // the result map holding the success flag, error code and message.
                                inThreadQueue.offer(new Runnable() {
                                    @Override
                                    public void run() {
                                        V8Array cacheArray = new V8Array(v8);
                                        cacheArray.pushNull();
                                        V8Object jsonObject = J2V8Utils.toV8Object(v8, jsNativeResult.toMap());
                                        cacheArray.push(jsonObject);
                                        callback.call(null, cacheArray);
                                        jsonObject.release();
                                        cacheArray.release();
                                        releaseMap.remove(callback);
                                        callback.release();
                                    }
                                });
                            }
                        });
                    }
                }, "asyncDataService");
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke rewrite(" + parameters.toString() + ")");
                        }
                        // Forwards a rewrite as message code 300 with the action and URL in its
                        // data; when no wing context is set the message is dropped.
                        Message msg = Message.obtain();
                        msg.what = 300;
                        Bundle data = new Bundle();
                        data.putString("ACTION", parameters.getString(0));
                        data.putString("URL", parameters.getString(1));
                        msg.setData(data);
                        WingContextImpl wingContext =  Setting.getWingContext();
                        if (wingContext != null) {
                            wingContext.sendMessage(msg);
                        }
                    }

                }, "rewrite");
                // If the package lookup fails, versionName stays null, and StringBuilder writes it
                // as the text null inside the quotes.
                String packageName = WingContainer.applicationContext.getPackageName(),
                        versionName = null;
                try {
                    versionName = WingContainer.applicationContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (Throwable ignored) {
                }
                // Runs before render.js, so the script can read _wingNative.device as soon as it
                // loads.
                v8.executeVoidScript(
                        new StringBuilder("_wingNative.device={\"platform\":\"Android\",\"version\":\"")
                                .append(Build.VERSION.RELEASE).append("\",\"app\":{\"id\":\"")
                                .append(packageName).append("\",\"version\":\"")
                                .append(versionName).append("\",\"wingVersion\":\"")
                                .append(Setting.WING_CLIENT_VERSION).append("\"}}")
                                .toString());
                // Script console output is written at error level, so it appears in logs whatever
                // the debug settings.
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        String logMsg = parameters.getString(0);
                        WingLOG.e(TAG, "V8 in [" + currentThreadName + "] console log: " + logMsg);
                    }
                }, "consoleLog");
                // Loads a script by URL, given either as a string or as an object with a url
                // field, then runs it and calls the optional function in the second argument with
                // no arguments. If the script is not in the wing cache nothing is posted, so that
                // function is never called and stays in releaseMap until the engine retires.
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        String url;
                        if (parameters.getType(0) == V8Value.STRING) {
                            url = parameters.getString(0);
                        } else {
                            V8Object param = parameters.getObject(0);
                            url = param.getString("url");
                            param.release();
                        }
                        final V8Object secondParam = parameters.getObject(1);
                        // A second argument that is not a function is ignored, and the script then
                        // runs without a completion call.
                        final V8Function callBack = secondParam instanceof V8Function ? (V8Function) secondParam : null;
                        if (callBack != null) {
                            releaseMap.put(callBack, true);
                        }
                        final String scriptUrl = url;
                        final V8Function function = callBack;

                        // Load the script off the V8 thread, then execute it on the V8 thread
                        V8_EXECUTOR_SERVICE.execute(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem jsCache = BeanFactory.wingCache.get(scriptUrl);
                                if (jsCache != null) {
                                    long start = SystemClock.uptimeMillis();
                                    final String fileContent = jsCache.getCacheAsString();
                                    if (WingConstants.isDebug) {
                                        WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke asyncWingRequire file [" + scriptUrl + "] use " + (SystemClock.uptimeMillis() - start) + "ms");
                                    }
                                    // Only the cache read happens off the engine thread; execution
                                    // and the callback are posted back so they run on the engine
                                    // thread.
                                    inThreadQueue.offer(new Runnable() {
                                        @Override
                                        public void run() {
                                            v8.executeVoidScript(fileContent);
                                            if (function != null) {
                                                function.call(null, null);
                                                releaseMap.remove(function);
                                                function.release();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, "asyncWingRequire");
                // Synchronous counterpart of asyncWingRequire: reads the script from the wing
                // cache and runs it at once, inside the calling script, on the engine thread. A
                // URL that is not cached does nothing.
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        String url;
                        if (parameters.getType(0) == V8Value.STRING) {
                            url = parameters.getString(0);
                        } else {
                            V8Object param = parameters.getObject(0);
                            url = param.getString("url");
                            param.release();
                        }
                        CacheItem jsCache = BeanFactory.wingCache.get(url);
                        if (jsCache != null) {
                            long start = SystemClock.uptimeMillis();
                            String fileContent = jsCache.getCacheAsString();
                            if (WingConstants.isDebug) {
                                WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke wingRequire file [" + url + "] use " + (SystemClock.uptimeMillis() - start) + "ms");
                            }
                            v8.executeVoidScript(fileContent);
                        }
                    }
                }, "wingRequire");
                // Delivers the HTML for a render key to the render() call waiting on it. If the
                // key is gone, that call has already timed out or failed, and the HTML is only
                // logged as undeliverable.
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke processRenderResult(" + parameters.toString() + ")");
                        }
                        Integer key = parameters.getInteger(0);
                        BlockingQueue<String> blockingQueue = RESULT_MAP.get(key);
                        if (blockingQueue != null) {
                            // The offer fails only when the one-slot queue already holds a result
                            // for this key.
                            boolean offer = blockingQueue.offer(parameters.getString(1));
                            if (!offer) {
                                WingLOG.e(TAG, "V8 in [" + currentThreadName + "] invoke processRenderResult can't offer result to BlockingQueue with key [" + key + "] in RESULT_MAP!");
                            }
                        } else {
                            WingLOG.e(TAG, "V8 in [" + currentThreadName + "] invoke processRenderResult can't use key [" + key + "] get BlockingQueue from RESULT_MAP!");
                        }
                    }
                }, "processRenderResult");
                // Same delivery as processRenderResult, used by the wingRender.navigate calls that
                // the loop issues for String requests.
                v8.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "V8 in [" + currentThreadName + "] invoke processNavigateResult(" + parameters.toString() + ")");
                        }
                        Integer key = parameters.getInteger(0);
                        BlockingQueue<String> blockingQueue = RESULT_MAP.get(key);
                        if (blockingQueue != null) {
                            boolean offer = blockingQueue.offer(parameters.getString(1));
                            if (!offer) {
                                WingLOG.e(TAG, "V8 in [" + currentThreadName + "] invoke processNavigateResult can't offer result to BlockingQueue with key [" + key + "] in RESULT_MAP!");
                            }
                        } else {
                            WingLOG.e(TAG, "V8 in [" + currentThreadName + "] invoke processNavigateResult can't use key [" + key + "] get BlockingQueue from RESULT_MAP!");
                        }
                    }
                }, "processNavigateResult");
                // Route JavaScript console.log to the native log
                v8.executeVoidScript("var console={log:_wingNative.consoleLog}");
                try {
                    // render.js runs last, after every native method and the device data exist, so
                    // its top-level code can call any of them.
                    v8.executeVoidScript(cacheItem.getCacheAsString());
                } catch (Exception e) {
                    String error = "V8 in Thread [" + currentThreadName + "] wing/port/render.js execute fail!";
                    WingLOG.e(TAG, error, e);
                    RUN_TIME_COUNT.set(NEVER_INITIALISED);
                    return;
                }
                WingLOG.e(TAG, "V8 in Thread [" + currentThreadName + "] init success!");
                // Marks this engine ready. If render.js is not cached, the runtime cannot be
                // created or the script throws, the thread gives up and sets the counter back to
                // the never-initialised value, so render() returns null and the next reset()
                // starts the engines again.
                RUN_TIME_COUNT.incrementAndGet();
                // error names the current step and is used only in the log line written when that
                // step throws.
                String error;
                boolean shutdownMarked = false;
                while (true) {
                    error = "Take Object";
                    try {
                        // The poll returns null after 10 idle seconds; idle polls matter only once
                        // the retirement marker has been seen.
                        Object acceptObj = inThreadQueue.poll(10, TimeUnit.SECONDS);
                        // Runnables come from executor tasks and are run here because only this
                        // thread may call into v8.
                        if (acceptObj instanceof Runnable) {
                            error = "Inner Runnable";
                            ((Runnable) acceptObj).run();
                        } else if (acceptObj instanceof Object[]) {
                            Object[] objs = (Object[]) acceptObj;
                            // An Object[] whose second element is neither a Map nor a String is
                            // ignored, so its render() caller times out.
                            if (objs[1] instanceof Map) {
                                Map<String, String> params = (Map<String, String>) objs[1];
                                error = "WebView Call";
                                doV8Render(v8, (Integer) objs[0], params);
                            } else if (objs[1] instanceof String) {
                                error = "JavaScript Call";
                                // Example: param "a/b" with key 5 runs wingRender.navigate("a/b",
                                // function(html) {_wingNative.processNavigateResult(5, html)}).
                                v8.executeVoidScript("wingRender.navigate(" + toScriptString((String) objs[1])
                                        + ", function(html) {_wingNative.processNavigateResult("
                                        + objs[0] + ", html)})");
                            }
                        } else if (acceptObj instanceof Integer) {
                            // -1 marks this runtime as replaced; it is released once the queue stays idle
                            int i = (Integer) acceptObj;
                            if (i == -1) {
                                shutdownMarked = true;
                            }
                        } else if (shutdownMarked && acceptObj == null) {
                            // Releases the callbacks that never received a result, before the
                            // runtime itself is released.
                            for (V8Value v8Value : releaseMap.keySet()) {
                                if (!v8Value.isReleased() || !v8Value.isUndefined()) {
                                    v8Value.release();
                                }
                            }
                            if (!v8.isReleased() || !v8.isUndefined()) {
                                // Passes false for J2V8's memory-leak report flag when the runtime
                                // is released; the loop then ends, and so does the thread.
                                v8.release(false);
                            }
                            break;
                        }
                    } catch (Throwable e) {
                        error = "V8 in Thread [" + currentThreadName + "] run fail during " + error + "!";
                        WingLOG.e(TAG, error, e);
                    }
                }
            } else {
                // Without render.js in the cache no runtime is created, and the counter goes back
                // to never-initialised so a later reset() can try again.
                RUN_TIME_COUNT.set(NEVER_INITIALISED);
            }
        }
    }
}
