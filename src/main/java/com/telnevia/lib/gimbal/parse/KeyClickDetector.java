package com.telnevia.lib.gimbal.parse;

/**
 * 解析状态，存储当前的解析数据
 */
public final class KeyClickDetector {
    /**
     * Only count is set here; position starts at 0 and complete at false until their setters
     * change them.
     */
    public KeyClickDetector(int count) {
        this.count = count;
    }

    /**
     * A long, so offsets beyond Integer.MAX_VALUE still fit.
     */
    private long position;
    private int count;
    private boolean complete;

    public final long getPosition() {
        return position;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setPosition(long position) {
        this.position = position;
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * 判断是否解析完成
     *
     * @return true表示解析完成
     */
    public final boolean isComplete() {
        return this.complete;
    }

    /**
     * 计数
     *
     * @return 计数
     */
    public final int getCount() {
        return this.count;
    }
}
