/*
 * Decides whether a downloaded file matches an expected MD5. It streams the file through
 * MessageDigest in 8 KB chunks, formats the digest as lowercase hex and compares it without regard
 * to case. Read or digest failures are logged and answer false.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against the MD5 the message gives; a message without one is not checked.
 */
public final class Md5Verifier {
    private Md5Verifier() {
    }

    public static boolean verify(String md5, File file) {
        // No expected value means there is nothing to check, so the file passes.
        if (StringUtil.isEmpty(md5)) {
            return true;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] chunk = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                digest.update(chunk, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking keeps each byte unsigned, so -1 becomes "ff": two digits per byte, 32 in
                // all.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException e) {
            Logger.error();
            return false;
        } catch (NoSuchAlgorithmException e) {
            Logger.error();
            return false;
        } finally {
            // in is still null here when opening the file failed.
            ReportUploader.closeQuietly(in);
        }
    }
}
