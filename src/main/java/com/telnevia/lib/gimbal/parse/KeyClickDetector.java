package com.telnevia.lib.gimbal.parse;

/**
 * 按键状态：一个按键的类型、按下时刻，以及是否已报告长按
 */
public final class KeyClickDetector {
    /**
     * Only keyType is set here; pressStartTime starts at 0 and longPressReported at false until
     * their setters change them.
     */
    public KeyClickDetector(int keyType) {
        this.keyType = keyType;
    }

    /**
     * The time the key went down, in milliseconds; 0 while it is up.
     */
    private long pressStartTime;
    private int keyType;
    private boolean longPressReported;

    public final long getPressStartTime() {
        return pressStartTime;
    }

    public final void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public final void setPressStartTime(long pressStartTime) {
        this.pressStartTime = pressStartTime;
    }

    public final void setLongPressReported(boolean longPressReported) {
        this.longPressReported = longPressReported;
    }

    /**
     * 判断是否已报告长按
     *
     * @return true表示已报告长按
     */
    public final boolean isLongPressReported() {
        return this.longPressReported;
    }

    /**
     * 按键类型
     *
     * @return 按键类型
     */
    public final int getKeyType() {
        return this.keyType;
    }
}
