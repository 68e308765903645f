package com.telnevia.router.gimbal

/**
 * 定时延时摄影路径轨迹服务
 */
interface ITimelapsePhotographyPathService {
    /**
     * 设置定时延时摄影路径轨迹功能开关
     */
    fun setTimelapsePhotographyEnabled(enabled: Boolean, callback: ((Boolean) -> Unit)?)

    /**
     * 设置定时延时摄影路径时长
     *
     * @param duration 时长，单位：秒
     */
    fun setDuration(duration: Int, callback: (Boolean) -> Unit)

    /**
     * 记录点
     *
     * @param callback 回调里的array：[pitch, yaw]
     */
    fun recordPoint(callback: (IntArray?) -> Unit)

    /**
     * 删除某个点
     * @param position 0开始
     */
    fun deletePoint(position: Int)

    /**
     * 清空所有点
     */
    fun clearPoints()

    /**
     * 开始定时延时摄影路径轨迹
     */
    fun start(callback: (Boolean) -> Unit)

    /**
     * 定时延时摄影运动状态
     */
    fun isRunning(): Boolean

    /**
     * 设置状态监听
     */
    fun setStatusListener(listener: StatusListener?)

    /**
     * release is separate from clearPoints and from setStatusListener(null).
     */
    fun release()

    /**
     * setStatusListener accepts null, so a listener can be detached without replacing it.
     */
    interface StatusListener {
        /**
         * 开始
         */
        fun onStart()

        /**
         * 停止
         */
        fun onStop()
    }
}
