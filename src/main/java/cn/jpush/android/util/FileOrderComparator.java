package cn.jpush.android.util;

import java.io.File;
import java.util.Comparator;

/**
 * Newest first, so that the oldest file sorts last.
 */
public final class FileOrderComparator implements Comparator<File> {
    @Override
    public int compare(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
