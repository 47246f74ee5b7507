package com.alibaba.android.wing.util.io;

/**
 * An in-memory output stream that grows in chunks without copying; commons-io's.
 */
public class ByteArrayOutputStream extends org.apache.commons.io.output.ByteArrayOutputStream {
}
