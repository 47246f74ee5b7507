/*
 * Encodes strings for Externalizable streams as length-prefixed UTF-8 blocks; each
 * readStringFromExternal must sit at the same point in the sequence as its matching write.
 */
package com.alibaba.android.wing.util.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes strings for Externalizable objects: a length (-1 for null) then the UTF-8
 * bytes, so strings beyond writeUTF's 64 KB limit survive.
 */
public class ObjectIOUtils {

    public static void writeStringToExternal(String s, ObjectOutput out) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length counts bytes, not chars: "é" is written as 2 followed by two bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readStringFromExternal(ObjectInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        // Throws EOFException when the stream ends before length bytes.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
