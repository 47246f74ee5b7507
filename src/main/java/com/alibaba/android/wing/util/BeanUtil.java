/*
 * Reads bean definitions with java.util.Properties and creates each class by reflection, so one
 * bad entry never stops the rest.
 */
package com.alibaba.android.wing.util;

import com.alibaba.android.wing.util.log.WingLOG;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Creates beans from a properties stream of {@code name=fully.qualified.ClassName} lines.
 */
public class BeanUtil {
    private static final String TAG = "BeanUtil";

    /**
     * Returns a map of bean name to a new instance of its class, made with the no-arg
     * constructor. An entry whose class cannot be created is logged and left out.
     */
    public static Map<String, Object> getBeans(InputStream in) throws IOException {
        Properties props = new Properties();
        props.load(in);
        Map<String, Object> beans = new HashMap<String, Object>();
        for (String name : props.stringPropertyNames()) {
            // trim drops trailing spaces, which Properties keeps in values and which would make
            // Class.forName fail.
            String className = props.getProperty(name).trim();
            try {
                beans.put(name, Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (Throwable e) {
                WingLOG.e(TAG, "Create bean [" + name + "] of class [" + className + "] fail!", e);
            }
        }
        return beans;
    }
}
