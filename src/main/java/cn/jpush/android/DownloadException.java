/*
 * A checked exception that carries only a text message.
 */
package cn.jpush.android;

public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }
}
