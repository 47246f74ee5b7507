/*
 * Runs one page data-supplier call at a time on a single background thread and lets a caller wait
 * for its result by token. run cancels any pending call and stores the new Future and its token in
 * static fields that all callers share. getResult must then be called with that same token.
 * Failures are logged or start a login prompt, and the caller then gets null.
 */
package com.alibaba.android.wing.data.async;

import android.os.Message;
import android.support.v4.util.LruCache;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.log.WingLOG;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPageDataSupperFactory {
    private final static String TAG = "asyncSupper";

    /**
     * One worker thread, so a new call waits in the queue until a cancelled call that ignores
     * interruption has finished.
     */
    public final static ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private static LruCache<String, String> caches = new LruCache<String, String>(12);
    private static Future<String> future = null;
    private static String token;

    public static String getCache(String datasupplier) {
        return "{}";
    }

    public static void addCache(String datasupplier, String datasupplierrequester) {
    }

    /**
     * With newCache true the old map is dropped first, so after the put it holds only this one
     * pair; otherwise pairs accumulate up to 12, and the least recently used pair is evicted
     * first.
     */
    public static void addCache(String datasupplier, String datasupplierrequester, boolean newCache) {
        if (newCache) {
            caches.evictAll();
            caches = null;
            caches = new LruCache<String, String>(12);
        }
        caches.put(datasupplier, datasupplierrequester);
    }

    /**
     * Cancels any pending call and submits a new one under the given token.
     */
    public static void run(Callable<String> callable, String cToken) {
        if (future != null) {
            try {
                future.cancel(true);
            } catch (Exception e) {

            }
            future = null;
            token = null;
        }
        future = threadPool.submit(callable);
        token = cToken;
    }

    /**
     * Waits for the result of the call submitted under the given token.
     */
    public static String getResult(String wingToken) {
        // A missing Future throws, and so does a token that no longer matches, for example after a
        // later run replaced the call; a null wingToken also throws once a Future exists.
        if (future == null || !wingToken.equals(token)) {
            throw new NullPointerException("future");
        }
        String result = null;
        try {
            // Waits at most WingConstants.dsTimeout milliseconds; on timeout, failure or
            // cancellation the result stays null.
            result = future.get(WingConstants.dsTimeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A login failure inside the call starts the login flow on the current activity, but
            // only if a loginHelper bean exists.
            if (cause instanceof UnLoginException) {
                LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
                if (loginHelper != null) {
                    loginHelper.doLogin(Setting.getActivity());
                }
            } else {
                Message msg = Message.obtain();
                msg.what = 404;
                WingLOG.e(AsyncPageDataSupperFactory.TAG, "CallDS fail!", e);
            }
        } catch (TimeoutException e) {
            Message msg = Message.obtain();
            msg.what = 408;
        } catch (Exception e) {
            WingLOG.e(AsyncPageDataSupperFactory.TAG, "CallDS fail!", e);
            Message msg = Message.obtain();
            msg.what = 404;
        }
        return result;
    }
}
