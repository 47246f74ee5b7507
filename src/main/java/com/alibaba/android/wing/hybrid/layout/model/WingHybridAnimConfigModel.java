/*
 * Plain serializable value holder whose public fields are read and written directly; the fixed
 * serialVersionUID keeps stored forms readable across builds.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import java.io.Serializable;

/**
 * Start and end value of one animated property of a layer. The no-arg form animates from 0 to 1.
 */
public class WingHybridAnimConfigModel implements Serializable {

    private static final long serialVersionUID = 2861930547122085731L;

    public float begin = 0;

    public float end = 1;

    public WingHybridAnimConfigModel() {
    }

    public WingHybridAnimConfigModel(float begin, float end) {
        this.begin = begin;
        this.end = end;
    }
}
