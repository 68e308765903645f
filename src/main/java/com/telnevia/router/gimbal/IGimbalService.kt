package com.telnevia.router.gimbal

import androidx.fragment.app.FragmentActivity

/**
 * 给App层使用的云台业务接口
 */
interface IGimbalService {
    /**
     * 跳转到设备扫描页面
     */
    fun goScan(activity: FragmentActivity)

    /**
     * 跳转到设置页面
     */
    fun goSettings(activity: FragmentActivity)

    /**
     * 复位
     */
    fun resetGimbal()

    /**
     * 注册观察者
     */
    fun register(observer: GimbalStateObserver)

    /**
     * 注销观察者
     */
    fun unregister(observer: GimbalStateObserver)

    /**
     * 云台俯仰轴是否与VB2相同
     */
    fun isPitchSameAsVb2(): Boolean

    /**
     * 获取安装方向的单位角度值
     */
    fun getGimbalInstallationMode(callback: (Int) -> Unit)

    /**
     * 点动
     *
     * @param roll 横轴（左右）
     * @param course 航轴（左右）
     * @param pitch 纵轴（上下）
     */
    fun controlJoystick(roll: Boolean, course: Int, pitch: Int)

    /**
     * 手机端进入智能跟随框选模式时通知云台
     *
     * @param inComposition true：框选中，false：非框选状态
     */
    fun notifySmartFollowCompositionState(inComposition: Boolean)

    /**
     * 获取摇杆参数
     */
    fun getJoystickParams(callback: (v1: Int, v2: Int, v3: Int, v4: Int) -> Unit)

    /**
     * 点动菜单是否打开了
     *
     * @param opened true：打开，false：关闭
     */
    fun notifyJoyCtrlMenuState(opened: Boolean)

    /**
     * 设置云台跟随模式
     *
     * @param mode 跟随模式
     */
    fun setFollowMode(mode: Int)


    /**
     * This returns nothing and takes no callback, so the caller cannot learn whether the mode
     * change was delivered.
     */
    fun pushCameraModeChange(mode: Int)
}
