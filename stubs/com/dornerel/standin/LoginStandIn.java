// Stand-in for the host's sign-in service (bean loginHelper): signs a stand-in member in and returns to the page as a sign-in screen does.
package com.dornerel.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.log.WingLOG;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Logged out until {@link #doLogin}, which signs the stand-in member in with a new session id and hands
 * the sign-in result to the page's {@code onActivityResult} with request code
 * {@link WingContextImpl#LOGIN_REQUEST_CODE} on the main thread, as the result of a sign-in screen
 * started for that code arrives.
 */
public class LoginStandIn implements LoginHelper {
    private static final String TAG = "LoginStandIn";
    private static final String MEMBER = "standin-member";

    private volatile String sid;

    @Override
    public boolean isLogin() {
        return sid != null;
    }

    @Override
    public void doLogin(Activity activity) {
        final Activity page = activity != null ? activity : Setting.getActivity();
        // one sign-in at a time; the page clears the flag when the result arrives
        if (page != null && !doingLogin.compareAndSet(false, true)) {
            return;
        }
        sid = UUID.randomUUID().toString();
        if (page == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(page, WingContextImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                } catch (Exception e) {
                    doingLogin.set(false);
                    WingLOG.e(TAG, "Sign-in result not delivered", e);
                }
            }
        });
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public String getMemberId() {
        return isLogin() ? MEMBER : null;
    }

    @Override
    public String getLoginId() {
        return isLogin() ? MEMBER : null;
    }
}
