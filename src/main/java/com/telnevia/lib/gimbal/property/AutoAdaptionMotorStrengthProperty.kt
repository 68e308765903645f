/*
 * Property carrying an auto-adaptive motor value and a flag choosing the command.
 */
package com.telnevia.lib.gimbal.property

class AutoAdaptionMotorStrengthProperty : Property() {
    /**
     * 自适应力矩的值
     */
    var autoMotorValue = 0

    /**
     * 是否用0x3E指令设置
     */
    var useCmd3E = false
}
