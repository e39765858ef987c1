package cn.jpush.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Big-endian numbers and UTF-8 text in the push frames.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    /** The unsigned big-endian number in length bytes from offset. */
    public static int readInt(byte[] buffer, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        }
        return value;
    }

    /** Writes value as four big-endian bytes at offset. */
    public static void writeInt(byte[] buffer, int value, int offset) {
        System.arraycopy(intToBytes(value, 4), 0, buffer, offset, 4);
    }

    /** The low length bytes of value, big-endian. */
    public static byte[] intToBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static String readString(byte[] buffer, int offset, int length) {
        return new String(buffer, offset, length, StandardCharsets.UTF_8);
    }

    /** Copies the UTF-8 bytes of value to offset. */
    public static void writeString(byte[] buffer, String value, int offset) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    }

    /** Content sent with encoding 1: gzip-compressed UTF-8 text; null when it does not unpack. */
    public static String readEncodedString(byte[] buffer, int offset, int length) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(buffer, offset, length));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error();
            return null;
        }
    }
}
