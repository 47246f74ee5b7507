/*
 * Lets an object hold and report an arbitrary execution-scope value through a setter and getter
 * pair.
 */
package com.alibaba.android.wing.hybrid.eventbus.util;

public interface HasExecutionScope {

    void setExecutionScope(Object scope);

    Object getExecutionScope();

}
