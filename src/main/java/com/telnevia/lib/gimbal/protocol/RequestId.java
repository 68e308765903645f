/*
 * Assigns an integer ID to each request, setting and report the gimbal protocol uses, from axis
 * motor strength and follow tuning through timelapse, camera and key events to WiFi upgrade steps.
 * The 96 values are all distinct and lie from 1 to 103; 22, 23, 24, 42, 82, 83 and 93 are unused.
 * Declaration order is not numeric order (the list opens with 101, 74, 67), so check a new ID
 * against every value before adding it. Many names repeat in UserParamId with different numbers,
 * so the two sets cannot be swapped: PITCH_MOTOR_STRENGTH is 1 here and 7 there.
 */
package com.telnevia.lib.gimbal.protocol;

/**
 * As interface fields these are implicitly public static final compile-time constants, so they can
 * serve as switch case labels. Two equal values would make such a switch fail to compile, which is
 * why each number here is unique.
 */
public interface RequestId {
    /**
     * 模式键单击功能
     */
    int MODE_KEY_SINGLE_CLICK_FUNCTION = 101;
    /**
     * 请求Wifi升级错误码
     */
    int WIFI_UPGRADE_ERROR = 74;
    /**
     * 固件版本
     */
    int FIRMWARE_VERSION = 67;

    /**
     * WiFi升级结果
     */
    int WIFI_UPGRADE_RESULT = 76;

    /**
     * 开始WiFi升级
     */
    int START_WIFI_UPGRADE = 86;

    /**
     * 停止WiFi升级
     */
    int STOP_WIFI_UPGRADE = 87;

    /**
     * 请求手机拍照
     */
    int TAKE_PHOTO = 64;

    /**
     * 是否支持WiFi升级
     */
    int IS_SUPPORT_WIFI_UPGRADE = 65;

    /**
     * 清除WiFi配置
     */
    int CLEAR_WIFI_CONFIG = 66;

    /**
     * 获取Wifi升级进度
     */
    int WIFI_UPGRADE_PROGRESS = 75;

    //手持云台相关
    /**
     * 获取俯仰轴跟随速度
     */
    int PITCH_FOLLOW_SPEED = 9;

    /**
     * 获取横滚轴跟随速度
     */
    int ROLL_FOLLOW_SPEED = 13;

    /**
     * 俯仰轴跟随死区
     */
    int PITCH_FOLLOW_DEAD_AREA = 8;

    /**
     * 横滚轴跟随死区
     */
    int ROLL_FOLLOW_DEAD_AREA = 12;

    /**
     * 平移轴跟随速度
     */
    int COURSE_FOLLOW_SPEED = 11;

    /**
     * 平移轴跟随死区
     */
    int COURSE_FOLLOW_DEAD_AREA = 10;

    /**
     * 平移轴延时摄影速度
     */
    int COURSE_TIMELAPSE_PHOTOGRAPHY_SPEED = 15;

    /**
     * 俯仰轴延时摄影速度
     */
    int PITCH_TIMELAPSE_PHOTOGRAPHY_SPEED = 14;

    /**
     * 触发按键功能
     */
    int TRIGGER_KEY_FUNCTION = 81;

    /**
     * 模式键双击功能
     */
    int MODE_KEY_DOUBLE_CLICK_FUNCTION = 96;

    /**
     * 模式键三击功能
     */
    int MODE_KEY_TRIPLE_CLICK_FUNCTION = 97;

    /**
     * 模式键四击功能
     */
    int MODE_KEY_QUADRUPLE_CLICK_FUNCTION = 98;

    /**
     * 设备信息
     */
    int DEVICE_INFO = 50;

    /**
     * 设备详细信息
     */
    int DEVICE_DETAIL_INFO = 80;

    /**
     * 当前相机
     */
    int CURRENT_CAMERA = 57;

    /**
     * 手柄固件类型
     */
    int KEYBOARD_FIRMWARE_TYPE = 58;

    /**
     * 选中的WiFi SSID
     */
    int SELECTED_WIFI_SSID = 59;

    /**
     * WiFi密码
     */
    int WIFI_PASSWORD = 60;

    /**
     * 拍摄场景
     */
    int SHOOTING_SCENE = 61;

    /**
     * 延时摄影
     */
    int TIMELAPSE_PHOTOGRAPHY = 62;

    /**
     * 装载能力
     */
    int CARRYING_CAPACITY = 63;

    /**
     * 水平微调
     */
    int HORIZONTAL_FINE_TUNING = 52;

    /**
     * 旋钮控制类型
     */
    int KNOB_CONTROL_TYPE = 51;

    /**
     * 定时拍照
     */
    int TIMING_TAKE_PHOTO = 27;

    /**
     * 拍照等待时长
     */
    int TAKE_PHOTO_WAIT_DURATION = 53;

    /**
     * 按键功能事件
     */
    int KEY_FUNCTION_EVENT = 89;

    /**
     * 俯仰轴系统参数
     */
    int PITCH_SYSTEM_PARAMS = 79;

    /**
     * 保存整机参数
     */
    int SAVE_COMPLETE_MACHINE_PARAMS = 84;

    /**
     * 横滚轴系统参数
     */
    int ROLL_SYSTEM_PARAMS = 78;

    /**
     * 获取跟随模式
     */
    int FOLLOW_MODE = 54;

    /**
     * 切换APP相机
     */
    int SWITCH_APP_CAMERA = 39;

    /**
     * APP状态
     */
    int APP_STATUS = 102;

    /**
     * 支持的相机ID
     */
    int SUPPORT_CAMERA_IDS = 41;

    /**
     * 相机模式
     */
    int CAMERA_MODE = 49;

    /**
     * 延时摄影状态
     */
    int TIMELAPSE_PHOTOGRAPHY_STATE = 29;

    /**
     * 获取按键点击
     */
    int KEY_CLICK = 47;

    /**
     * 云台状态
     */
    int GIMBAL_STATE = 48;

    /**
     * 恢复默认设置
     */
    int RESTORE_THE_DEFAULT_SETTINGS = 56;

    /**
     * 使用模式
     */
    int USE_MODE = 55;

    /**
     * 平移轴系统参数
     */
    int COURSE_SYSTEM_PARAMS = 77;

    /**
     * 转动到指定角度
     */
    int ROTATE_SPECIFIED_ANGLE = 95;

    /**
     * 变焦状态
     */
    int ZOOM_STATE = 40;

    /**
     * 设备名称
     */
    int DEVICE_NAME = 17;

    /**
     * 获取按键动作状态
     */
    int KEY_STATE = 44;

    /**
     * 自定义电机力矩强度
     */
    int CUSTOM_MOTOR_STRENGTH = 43;

    /**
     * 获取蓝牙固件版本
     */
    int BLUETOOTH_FIRMWARE_VERSION = 35;

    /**
     * 云台固件版本
     */
    int GIMBAL_FIRMWARE_VERSION = 20;

    /**
     * 固件下载地址
     */
    int FIRMWARE_DOWNLOAD_URL = 37;

    /**
     * 蓝牙手柄支持相机
     */
    int KEYBOARD_SUPPORT_CAMERA_TYPE = 16;

    /**
     * 蓝牙手柄WIFI打开状态
     */
    int KEYBOARD_WIFI_STATE = 18;

    /**
     * 手柄固件版本号
     */
    int KEYBOARD_FIRMWARE_VERSION = 21;

    /**
     * 停止上报蓝牙数据
     */
    int KEYBOARD_STOP_SEND_DATA = 38;

    /**
     * 开始上报蓝牙数据
     */
    int SET_KEYBOARD_START_SEND_DATA = 85;

    /**
     * 扫描到的wifi列表
     */
    int SCANED_SSID_LIST = 19;

    /**
     * WiFi未打开
     */
    int WIFI_UNOPENED = 36;

    /**
     * 摇杆是否反向及速度
     */
    int JOYSTICK_IF_REVERSE_AND_SPEED = 28;

    /**
     * 云台电压
     */
    int GIMBAL_VOLTAGE = 26;

    /**
     * 云台安装方式
     */
    int GIMBAL_INSTALLATION_MODE = 25;

    /**
     * 延时摄影物理角度
     */
    int TIMELAPSE_PHOTOGRAPHY_PHYSICS_ANGLE = 34;

    /**
     * 摇杆俯仰速度
     */
    int JOYSTICK_PITCH_SPEED = 6;

    /**
     * 摇杆平移速度
     */
    int JOYSTICK_COURSE_SPEED = 7;

    /**
     * 延时摄影角度范围
     */
    int TIMELAPSE_PHOTOGRAPHY_ANGLE_RANGE = 33;

    /**
     * 延时摄影当前角度
     */
    int TIMELAPSE_PHOTOGRAPHY_CURRENT_ANGLE = 32;

    /**
     * 延时摄影当前点
     */
    int TIMELAPSE_PHOTOGRAPHY_CURRENT_POINT = 31;

    /**
     * 延时摄影总点数
     */
    int TIMELAPSE_PHOTOGRAPHY_TOTAL_POINTS = 30;

    /**
     * 摇杆俯仰是否反向
     */
    int JOYSTICK_PITCH_IF_REVERSE = 4;

    /**
     * 平移轴电机力矩
     */
    int COURSE_MOTOR_STRENGTH = 3;

    /**
     * 摇杆平移是否反向
     */
    int JOYSTICK_COURSE_IF_REVERSE = 5;

    /**
     * 转动相对角度
     */
    int ROTATE_RELATIVE_ANGLE = 103;

    /**
     * 延时摄影错误
     */
    int TIMELAPSE_PHOTOGRAPHY_ERROR = 45;

    /**
     * 延时摄影变量
     */
    int TIMELAPSE_PHOTOGRAPHY_VARIABLE = 46;

    /**
     * 横滚轴电机力矩
     */
    int ROLL_MOTOR_STRENGTH = 2;

    /**
     * 错误上报
     */
    int ERROR = 88;

    /**
     * PITCH轴电机力矩
     */
    int PITCH_MOTOR_STRENGTH = 1;

    /**
     * 云台复位上报
     */
    int GIMBAL_RESET_PUSH = 99;

    /**
     * 云台保护关机上报
     */
    int GIMBAL_PROTECTION_SHUTDOWN_PUSH = 100;

    /**
     * WG2平移轴延时摄影角度范围
     */
    int WG2_COURSE_TIMELAPSE_PHOTOGRAPHY_ANGLE_RANGE = 70;
    /**
     * The six WG2 timelapse IDs pair up by axis: course uses 68, 70 and 72, and pitch uses 69, 71
     * and 73. For each quantity the pitch ID is the course ID plus one, as with range 70 and 71.
     */
    int WG2_COURSE_TIMELAPSE_PHOTOGRAPHY_CURRENT_ANGLE = 72;
    /**
     * This WG2 current point, 68, is separate from the generic
     * TIMELAPSE_PHOTOGRAPHY_CURRENT_POINT, which is 31, so WG2 code must use this constant.
     */
    int WG2_COURSE_TIMELAPSE_PHOTOGRAPHY_CURRENT_POINT = 68;

    /**
     * WG2俯仰轴延时摄影角度范围
     */
    int WG2_PITCH_TIMELAPSE_PHOTOGRAPHY_ANGLE_RANGE = 71;
    /**
     * This is the pitch partner of WG2_COURSE_TIMELAPSE_PHOTOGRAPHY_CURRENT_ANGLE, 72 plus one.
     */
    int WG2_PITCH_TIMELAPSE_PHOTOGRAPHY_CURRENT_ANGLE = 73;
    /**
     * This is the pitch partner of the course current point, 68 plus one, and it differs from the
     * generic current point 31.
     */
    int WG2_PITCH_TIMELAPSE_PHOTOGRAPHY_CURRENT_POINT = 69;

    /**
     * 延时摄影路径相关
     */
    int TIMELAPSE_PHOTOGRAPHY_PATH_CURRENT_ANGLE = 90;
    /**
     * The path IDs run 90, 91 and 92, then skip to 94. No constant here uses 93.
     */
    int TIMELAPSE_PHOTOGRAPHY_PATH_DURATION = 91;
    /**
     * This path start ID, 92, is distinct from START_WIFI_UPGRADE, which is 86, despite the
     * similar naming.
     */
    int TIMELAPSE_PHOTOGRAPHY_PATH_START = 92;
    /**
     * The number, 94, sits after the unused 93 and before ROTATE_SPECIFIED_ANGLE at 95.
     */
    int TIMELAPSE_PHOTOGRAPHY_PATH_STATUS_PUSH = 94;
}
