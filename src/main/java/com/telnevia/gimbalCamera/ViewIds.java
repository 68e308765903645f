/*
 * Copies the application's resource ids into two nested holders, id and Id, so classes can reach
 * the same ids through either name. Each constant is only the value of the matching R.id field.
 */
package com.telnevia.gimbalCamera;

import com.manfrotto.gimbal.R;

/**
 * The application's view ids under the two holder names its classes use.
 */
public final class ViewIds {
    /**
     * Private, so the holder itself is never instantiated.
     */
    private ViewIds() {
    }

    public static final class id {
        public static final int container = R.id.container;
        public static final int titleBar = R.id.titleBar;
        public static final int lv = R.id.lv;
        public static final int itemExit = R.id.itemExit;
        public static final int itemMultiLanguage = R.id.itemMultiLanguage;
        public static final int layoutInternal = R.id.layoutInternal;
        public static final int progressBar = R.id.progressBar;
        public static final int webView = R.id.webView;
    }

    /**
     * Shares container and lv with id. Both holders read the same R.id fields, so a changed
     * resource id reaches both.
     */
    public static final class Id {
        public static final int container = R.id.container;
        public static final int iv = R.id.iv;
        public static final int btnSelectPic = R.id.btnSelectPic;
        public static final int tvSelectGimbal = R.id.tvSelectGimbal;
        public static final int btnGenerate = R.id.btnGenerate;
        public static final int btnSave = R.id.btnSave;
        public static final int lv = R.id.lv;
        public static final int btnStart = R.id.btnStart;
    }
}
