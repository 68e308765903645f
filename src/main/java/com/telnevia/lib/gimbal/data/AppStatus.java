/*
 * Holds the three app flags that are pushed to the gimbal. Each one is a plain field with a getter
 * and a setter, and Java starts each field as false until it is set. The object only carries
 * values; nothing here sends them.
 */
package com.telnevia.lib.gimbal.data;

/**
 * 推送给云台的APP状态
 */
public class AppStatus {
    private boolean foreground;
    private boolean menuOpened;
    private boolean smartFollowInComposition;

    public boolean getForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean getMenuOpened() {
        return menuOpened;
    }

    public void setMenuOpened(boolean menuOpened) {
        this.menuOpened = menuOpened;
    }

    public boolean getSmartFollowInComposition() {
        return smartFollowInComposition;
    }

    public void setSmartFollowInComposition(boolean smartFollowInComposition) {
        this.smartFollowInComposition = smartFollowInComposition;
    }
}
