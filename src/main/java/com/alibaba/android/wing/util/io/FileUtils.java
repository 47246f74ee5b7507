/*
 * Thin commons-io wrappers that keep IOException away from callers: deleting ignores failures
 * silently, writing logs them under the FileUtils tag.
 */
package com.alibaba.android.wing.util.io;

import com.alibaba.android.wing.util.log.WingLOG;

import java.io.File;
import java.io.IOException;

/**
 * File helpers, handed on to commons-io.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Deletes a file, or a directory with all its content. Failures are ignored. */
    public static void deleteDirOrFile(File file) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /** Writes the bytes to the file, replacing it and creating its parent directories. Failures are logged. */
    public static void writeToFile(File file, byte[] data) {
        try {
            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
        } catch (IOException e) {
            // Nothing reaches the caller, so a failed write looks like success; check the file
            // when that matters.
            WingLOG.e(TAG, "Write file [" + file + "] fail!", e);
        }
    }
}
