/*
 * Logs a JSONObject at error level after a fixed prefix, indented one space per level. If indented
 * formatting throws JSONException, the compact form is logged instead.
 */
package cn.jpush.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印JSON
 */

final class JsonLogTask implements Runnable {

    final JSONObject json;
    /**
     * Both strings are decoded once, when the class loads.
     */
    private static final String strings[] = {decode(""), decode("")};

    JsonLogTask(JSONObject json) {
        this.json = json;
    }

    // Strings are stored XOR-masked with a rotating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the index modulo 5; index 7 gives 7 % 5 = 2, so that char is
            // XORed with 122. XOR with the same key restores the input.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @Override
    public final void run() {

        try {
            // toString(1) indents nested values by one space and can throw JSONException, which
            // leads to the compact fallback.
            Logger.error(this.strings[0], new StringBuilder(this.strings[1]).append(
                json.toString(1)).toString());
        } catch (JSONException e) {
            Logger.error(this.strings[0], new StringBuilder(this.strings[1]).append(
                json.toString()).toString());
        }

    }

}
