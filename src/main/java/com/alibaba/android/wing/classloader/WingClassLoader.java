package com.alibaba.android.wing.classloader;

/**
 * Marks the framework's own classes: {@code WingClassLoader.class.getClassLoader()} is the class
 * loader that loaded the framework.
 */
public class WingClassLoader {
}
