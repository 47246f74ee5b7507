/*
 * Routes stream work through commons-io, with UTF-8 fixed for text, and keeps checked IOException
 * as the failure type of every reader. None of the read, copy or write helpers closes the streams
 * it is given; callers close them, typically with closeQuietly in a finally block.
 */
package com.alibaba.android.wing.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stream helpers, handed on to commons-io. Text is read and written as UTF-8.
 */
public class IOUtils {

    /** Closes a stream, cursor, database or cache, ignoring null and any error. */
    public static void closeQuietly(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }

    /** Disconnects an HTTP connection; null and other connections are ignored. */
    public static void close(URLConnection connection) {
        org.apache.commons.io.IOUtils.close(connection);
    }

    public static String toString(InputStream in) throws IOException {
        return org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(in);
    }

    public static List<String> readLines(InputStream in) throws IOException {
        try {
            return org.apache.commons.io.IOUtils.readLines(in, StandardCharsets.UTF_8);
        } catch (UncheckedIOException e) {
            // commons-io may wrap a read failure in UncheckedIOException; unwrapping it keeps
            // callers' catch of IOException working.
            throw e.getCause();
        }
    }

    /** Returns the number of bytes copied, or -1 beyond 2 GB. */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        // Use copyLarge for streams that can exceed Integer.MAX_VALUE bytes, since its long count
        // never turns into -1.
        return org.apache.commons.io.IOUtils.copy(in, out);
    }

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        return org.apache.commons.io.IOUtils.copyLarge(in, out);
    }

    /**
     * A null array writes nothing.
     */
    public static void write(byte[] data, OutputStream out) throws IOException {
        org.apache.commons.io.IOUtils.write(data, out);
    }

    public static void write(String data, OutputStream out) throws IOException {
        org.apache.commons.io.IOUtils.write(data, out, StandardCharsets.UTF_8);
    }
}
