/*
 * Captures the clock at construction and logs the elapsed milliseconds at debug level on finish.
 */
package cn.jpush.android.util;

/**
 * Logs how long a piece of work took, from construction to finish().
 */
public final class Tracer {
    private final String tag;
    private final String name;
    private final long start = System.currentTimeMillis();

    public Tracer(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    public void finish() {
        // No separator is added: name "load " and 120 ms log "load 120ms".
        Logger.debug(tag, name + (System.currentTimeMillis() - start) + "ms");
    }
}
