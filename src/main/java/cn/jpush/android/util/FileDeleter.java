package cn.jpush.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * File helpers: delete, save, read lines, and the name and extension of a path or URL.
 */
public final class FileDeleter {
    private FileDeleter() {
    }

    /** Deletes the file, or the directory with all it holds. */
    public static boolean delete(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /** Writes content to path, creating its directory. */
    public static boolean saveFile(String path, byte[] content, Context context) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content);
            return true;
        } catch (IOException e) {
            Logger.error();
            return false;
        } finally {
            ReportUploader.closeQuietly(out);
        }
    }

    /** The lines of the stream, which is closed afterwards. */
    public static ArrayList<String> readLines(InputStream in) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException e) {
            Logger.error();
        } finally {
            ReportUploader.closeQuietly(reader);
        }
        return lines;
    }

    /** The last segment of a path or URL. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The extension of the path's file name with its dot, or "" when it has none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
