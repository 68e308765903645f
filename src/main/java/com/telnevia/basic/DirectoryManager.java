package com.telnevia.basic;

import android.content.Context;

import java.io.File;

/**
 * The app's folders, all under its own external files folder (its internal one when there is no
 * external storage). Each getter makes its folder when it is missing.
 */
public class DirectoryManager {
    private final Context context;

    DirectoryManager(Context context) {
        this.context = context;
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getRootDir() {
        File external = context.getExternalFilesDir(null);
        return mkdirs(external != null ? external : context.getFilesDir());
    }

    public File getDownloadDir() {
        return mkdirs(new File(getRootDir(), "download"));
    }

    public File getImageDir() {
        return mkdirs(new File(getRootDir(), "image"));
    }

    public File getTempImageFolder() {
        return mkdirs(new File(getImageDir(), "temp"));
    }

    public File getLogDir() {
        return mkdirs(new File(getRootDir(), "log"));
    }

    /**
     * {@link #getLogDir()} as a path.
     */
    public String getLogsDir() {
        return getLogDir().getAbsolutePath();
    }

    public File getHelpResDir() {
        return mkdirs(new File(getRootDir(), "help"));
    }

    /**
     * The folder that holds the local database files.
     */
    public String getDatabasePath() {
        return mkdirs(new File(getRootDir(), "database")).getAbsolutePath();
    }
}
