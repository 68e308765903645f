package cn.wandersnail.fileselector;

import java.util.List;

/**
 * Stand-in for wandersnail fileselector's listener (not served).
 */
public interface OnFileSelectListener {
    /**
     * @param requestCode the code that {@link FileSelector#select} was given
     * @param paths       the chosen files or folder
     */
    void onFileSelect(int requestCode, List<String> paths);
}
