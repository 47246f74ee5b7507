package com.alibaba.android.wing.util;

/**
 * The server environment the framework talks to ({@link WingConstants#envMode}).
 */
public enum EnvMode {
    /** Live servers; the default. */
    RELEASE,
    /** Pre-release servers. */
    PREPARE,
    /** Test servers: test product paths and test image hosts. */
    TEST
}
