package cn.wandersnail.fileselector;

import android.app.Activity;
import android.content.Intent;

import java.io.FilenameFilter;
import java.util.List;

/**
 * Stand-in for wandersnail fileselector (not served): opens {@link FileSelectActivity} to browse
 * the shared storage and hands the chosen paths to the listener. Selection mode 0 picks a file, 1
 * a folder. The activity's result has to be passed on through {@link #onActivityResult}.
 */
public class FileSelector {
    static final String EXTRA_PATHS = "paths";
    /**
     * The selector whose activity is open; an Intent cannot carry its filter.
     */
    static FileSelector current;
    private int selectionMode;
    private String title;
    private int themeColor = 0xFF019FE8;
    private FilenameFilter filenameFilter;
    private OnFileSelectListener listener;
    private int requestCode = -1;

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    int getThemeColor() {
        return themeColor;
    }

    /**
     * @param titleBgColor    the colour of the selector's title bar
     * @param statusBarColor  the status bar's colour, left as the system has it here
     */
    public void setThemeColor(int titleBgColor, int statusBarColor) {
        themeColor = titleBgColor;
    }

    FilenameFilter getFilenameFilter() {
        return filenameFilter;
    }

    public void setFilenameFilter(FilenameFilter filter) {
        filenameFilter = filter;
    }

    public void setOnFileSelectListener(OnFileSelectListener listener) {
        this.listener = listener;
    }

    public void select(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        current = this;
        activity.startActivityForResult(new Intent(activity, FileSelectActivity.class), requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<String> paths = data.getStringArrayListExtra(EXTRA_PATHS);
        if (listener != null && paths != null && !paths.isEmpty()) {
            listener.onFileSelect(requestCode, paths);
        }
    }
}
