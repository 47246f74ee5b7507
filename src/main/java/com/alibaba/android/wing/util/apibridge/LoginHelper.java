/*
 * Host sign-in contract: the framework checks isLogin, starts sign-in with doLogin and reads the
 * session id and account ids. doingLogin is an interface field, so it is implicitly static and
 * final and one flag is shared by every implementation.
 */
package com.alibaba.android.wing.util.apibridge;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's sign-in, bean {@code loginHelper}. The sign-in screen returns through
 * {@code startActivityForResult} with request code {@code WingContextImpl.LOGIN_REQUEST_CODE}.
 */
public interface LoginHelper {

    /** True while a sign-in started by {@link #doLogin} is under way; cleared when it returns. */
    AtomicBoolean doingLogin = new AtomicBoolean(false);

    boolean isLogin();

    /** Starts sign-in from {@code activity} (may be null: the host picks one). */
    void doLogin(Activity activity);

    /** Session id sent as the {@code sid} cookie, or null. */
    String getSid();

    String getMemberId();

    String getLoginId();
}
