package com.telnevia.lib.gimbal

import androidx.annotation.Keep

/**
 * SDK配置，通讯器插入时由[com.telnevia.lib.gimbal.transport.Communicator.config]提供
 */
@Keep
open class Config {
    /**
     * 请求超时时间，不大于0时使用协议默认值（协议2为600毫秒，其他为3000毫秒）
     */
    var requestTimeoutMillis = 0

    /**
     * 超时窗口内未收到响应时的重发间隔
     */
    var resendIntervalWhenTimeout = 500

    /**
     * 设置指令发出后，到发出查询指令的延时
     */
    var queryDelayMillisAfterSet = 100L

    /**
     * 摇杆停止输入后是否自动补发归零指令
     */
    var isJoystickControlAutoEndingEnabled = true

    /**
     * 收到的数据是否按字节拼包，false时每次收到的数据都视为新的一帧
     */
    var isParseByBytes = true

    /**
     * 无响应指令的默认发送次数
     */
    var defaultNoResponseCmdSendTimes = 1

    /**
     * 摇杆选择事件的最小上报间隔：索引0为推动的前2秒，索引1为之后
     */
    var joystickSelectionEventThreshold = intArrayOf(500, 200)
}
