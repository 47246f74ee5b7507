/*
 * Pairs a cached data string with the absolute time in milliseconds after which it counts as
 * expired, and writes both through Externalizable.
 */
package com.alibaba.android.wing.data.cache;

import com.alibaba.android.wing.util.io.ObjectIOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DSEntry implements Externalizable {
    private String data;
    private long expiredTime;

    private final static long ONESECONDMILLIS = 1000L;

    /**
     * Used when reading back from storage, where readExternal fills in the fields.
     */
    public DSEntry() {

    }

    public DSEntry(String data, long expiredTime) {
        this.data = data;
        // expiredTime is given in seconds from now: 60 stores now plus 60,000 ms.
        this.expiredTime = System.currentTimeMillis() + ONESECONDMILLIS * expiredTime;
    }

    public String data() {
        return this.data;
    }

    public long expiredTime() {
        return this.expiredTime;
    }

    public int size() {
        // Byte length of data in the default charset plus 8 for the long, so "abc" weighs 11.
        return this.data.getBytes().length + 8;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        data = ObjectIOUtils.readStringFromExternal(in);
        expiredTime = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        ObjectIOUtils.writeStringToExternal(data, out);
        out.writeLong(expiredTime);
    }
}
