// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private FileUtils() {
    }

    /**
     * The last segment of a path or URL without its suffix, e.g. "a" for "/x/a.png".
     */
    public static String getFileName(String path) {
        String name = lastSegment(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The suffix of the last segment of a path, with its dot, e.g. ".png"; empty when it has none.
     */
    public static String getSuffix(String path) {
        String name = lastSegment(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private static String lastSegment(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Copies a file, replacing the target; false when it fails.
     */
    public static boolean copy(File src, File target) {
        if (src == null || target == null || !src.isFile()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    /**
     * Moves a file; an existing target is not replaced.
     */
    public static boolean move(File src, File target) {
        return move(src, target, false);
    }

    /**
     * Moves a file, replacing an existing target when replace is true; false when it fails.
     */
    public static boolean move(File src, File target, boolean replace) {
        if (src == null || target == null || !src.exists()) {
            return false;
        }
        if (target.exists()) {
            if (!replace || !target.delete()) {
                return false;
            }
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(target)) {
            return true;
        }
        return copy(src, target) && src.delete();
    }

    /**
     * Deletes a folder with all it holds, or a single file.
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * A content Uri through this app's FileProvider (authority: package name + ".fileprovider")
     * where one is declared, else a file Uri.
     */
    public static Uri toUri(File file, Context context) {
        String authority = context.getPackageName() + ".fileprovider";
        if (context.getPackageManager().resolveContentProvider(authority, 0) != null) {
            return FileProvider.getUriForFile(context, authority, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The file-system path a file or content Uri (or a plain path) stands for; null when it has
     * none.
     */
    public static String getFileRealPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            return path;
        }
        return getFileRealPath(context, uri);
    }

    public static String getFileRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
