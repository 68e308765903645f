/*
 * Extends Updater with block-size settings and a retransmission count for updates sent as file
 * blocks.
 */
package com.telnevia.lib.gimbal.ota;

/**
 * 分块发送固件文件的升级器
 */
public interface SendFileUpdater extends Updater {
    /**
     * 未设置块大小时使用的块大小
     */
    int getDefaultBlockSize();

    int getBlockSize();

    /**
     * @param size 块大小，不大于0时使用默认块大小
     */
    void setBlockSize(int size);

    /**
     * 获取重传次数
     */
    int getRetransmissionCount();
}
