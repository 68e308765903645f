/*
 * Hands out the gimbal module's resource values through static nested holders, each field copying
 * the R field of the same name. Most resource kinds are split over two holders: Layout and layout
 * hold layouts, Id and id view ids, GimbalResIds and string strings, ProductType and drawable
 * drawables, Color and color colours, while style and Styleable stand alone. Go by the R class
 * each field reads, not by the holder's name. Where both holders of a kind carry the same name,
 * both read one R field and give equal values. The basic package has a class of the same simple
 * name, so code that uses both must qualify one.
 */
package com.telnevia.gimbal;

/**
 * The gimbal module's resources under the names its classes use.
 */
public final class AppResources {
    /**
     * Private and never called; the class only groups its twelve nested holders, and no instance
     * is needed to reach their static fields.
     */
    private AppResources() {
    }

    /**
     * Layouts.
     */
    public static final class Layout {
        /**
         * Layout ids from R.layout for LayoutInflater.inflate or setContentView; this holder and
         * the lower-case layout holder share no field name, so each layout is reachable through
         * one of them only.
         */
        public static final int ac_advance_follow = R.layout.ac_advance_follow;
        public static final int ac_advance_horizontal = R.layout.ac_advance_horizontal;
        public static final int ac_advance_motor = R.layout.ac_advance_motor;
        public static final int ac_advance_rocker = R.layout.ac_advance_rocker;
        public static final int ac_advance_scene = R.layout.ac_advance_scene;
        public static final int activity_simple_recycler_list_page = R.layout.activity_simple_recycler_list_page;
        public static final int activity_somatosensory_control = R.layout.activity_somatosensory_control;
        public static final int layout_container = R.layout.layout_container;
    }

    /**
     * Layouts.
     */
    public static final class layout {
        /**
         * Same kind as Layout, under R's own lower-case spelling; Java tells the two holders apart
         * by case, so AppResources.layout and AppResources.Layout are different classes.
         */
        public static final int dialog_configure_network = R.layout.dialog_configure_network;
        public static final int dialog_connecting = R.layout.dialog_connecting;
        public static final int dialog_forced_upgrade = R.layout.dialog_forced_upgrade;
        public static final int dialog_restore_default_settings = R.layout.dialog_restore_default_settings;
        public static final int dialog_select_duration = R.layout.dialog_select_duration;
        public static final int dialog_time_lapse_path = R.layout.dialog_time_lapse_path;
        public static final int item_config_net = R.layout.item_config_net;
        public static final int item_firmware_update_entrance = R.layout.item_firmware_update_entrance;
        public static final int item_ota_sub_entry = R.layout.item_ota_sub_entry;
        public static final int pager_wifi_list = R.layout.pager_wifi_list;
    }

    /**
     * View ids.
     */
    public static final class Id {
        /**
         * View ids from R.id, for findViewById on a view inflated from one of the layouts; the
         * call returns null where the searched layout holds no view with that id.
         */
        public static final int btEnd = R.id.btEnd;
        public static final int btStart = R.id.btStart;
        public static final int bt_motor_adaptive = R.id.bt_motor_adaptive;
        public static final int container = R.id.container;
        public static final int ivLeft = R.id.ivLeft;
        public static final int ivRight = R.id.ivRight;
        public static final int layoutCourseDead = R.id.layoutCourseDead;
        public static final int layoutCourseSpeed = R.id.layoutCourseSpeed;
        public static final int layoutPitchDead = R.id.layoutPitchDead;
        public static final int layoutPitchSpeed = R.id.layoutPitchSpeed;
        public static final int ll_adaptive_heading = R.id.ll_adaptive_heading;
        public static final int ll_adaptive_pitch = R.id.ll_adaptive_pitch;
        public static final int ll_adaptive_roll = R.id.ll_adaptive_roll;
        public static final int ll_custom_adaptive = R.id.ll_custom_adaptive;
        public static final int ll_custom_gear = R.id.ll_custom_gear;
        public static final int ll_custom_heading = R.id.ll_custom_heading;
        public static final int ll_custom_pitch = R.id.ll_custom_pitch;
        public static final int ll_custom_roll = R.id.ll_custom_roll;
        public static final int ll_motor_adaptive = R.id.ll_motor_adaptive;
        public static final int ll_motor_custom = R.id.ll_motor_custom;
        public static final int ll_motor_custom_main = R.id.ll_motor_custom_main;
        public static final int rbCustom = R.id.rbCustom;
        public static final int rbNormal = R.id.rbNormal;
        public static final int rbSmooth = R.id.rbSmooth;
        public static final int rbSport = R.id.rbSport;
        public static final int rb_mode_adaptive = R.id.rb_mode_adaptive;
        public static final int rb_mode_custom = R.id.rb_mode_custom;
        public static final int rb_mode_gear = R.id.rb_mode_gear;
        public static final int rb_record_one = R.id.rb_record_one;
        public static final int rb_record_three = R.id.rb_record_three;
        public static final int rb_record_two = R.id.rb_record_two;
        public static final int rgSceneMode = R.id.rgSceneMode;
        public static final int rg_custom_record = R.id.rg_custom_record;
        public static final int rg_motor_custom = R.id.rg_motor_custom;
        public static final int rocker_heading_speed = R.id.rocker_heading_speed;
        public static final int rocker_pitch_speed = R.id.rocker_pitch_speed;
        public static final int rvHorizontal = R.id.rvHorizontal;
        public static final int rv_motor_gear = R.id.rv_motor_gear;
        public static final int sbCourseDead = R.id.sbCourseDead;
        public static final int sbCourseSpeed = R.id.sbCourseSpeed;
        public static final int sbPitchDead = R.id.sbPitchDead;
        public static final int sbPitchSpeed = R.id.sbPitchSpeed;
        public static final int sb_custom_heading = R.id.sb_custom_heading;
        public static final int sb_custom_pitch = R.id.sb_custom_pitch;
        public static final int sb_custom_roll = R.id.sb_custom_roll;
        public static final int sb_heading = R.id.sb_heading;
        public static final int sb_pitch = R.id.sb_pitch;
        public static final int sb_roll = R.id.sb_roll;
        public static final int sw_heading_reverse = R.id.sw_heading_reverse;
        public static final int sw_pitch_reverse = R.id.sw_pitch_reverse;
        public static final int titleBar = R.id.titleBar;
        public static final int tvAngleValue = R.id.tvAngleValue;
        /**
         * tvCurrent and tvDesc are the only names here that also appear in the lower-case id
         * holder; both holders read the same R.id fields, so Id.tvCurrent equals id.tvCurrent and
         * Id.tvDesc equals id.tvDesc.
         */
        public static final int tvCurrent = R.id.tvCurrent;
        public static final int tvDesc = R.id.tvDesc;
    }

    /**
     * View ids.
     */
    public static final class id {
        /**
         * More view ids, in the lower-case holder; apart from tvCurrent and tvDesc its names
         * differ from those in Id, so the holder to reach for follows from the view being looked
         * up.
         */
        public static final int btCloseDialog = R.id.btCloseDialog;
        public static final int btGimbalNextStep = R.id.btGimbalNextStep;
        public static final int btnUpgrade = R.id.btnUpgrade;
        public static final int chkGotIt = R.id.chkGotIt;
        public static final int gimbalVpager = R.id.gimbalVpager;
        public static final int imgGimbalCloseDialog = R.id.imgGimbalCloseDialog;
        /**
         * indicator, ivBack, lv, newView, root, tvCancel, tvTitle and tvValue are also names in
         * the basic package's AppResources.Id, but this holder reads them from this module's own
         * R.
         */
        public static final int indicator = R.id.indicator;
        public static final int ivBack = R.id.ivBack;
        public static final int ivClose = R.id.ivClose;
        public static final int ivConnecting = R.id.ivConnecting;
        public static final int ivProduct = R.id.ivProduct;
        public static final int layoutConfirm = R.id.layoutConfirm;
        public static final int layoutProgress = R.id.layoutProgress;
        public static final int lv = R.id.lv;
        public static final int newView = R.id.newView;
        public static final int refreshLayout = R.id.refreshLayout;
        public static final int root = R.id.root;
        public static final int scrollView = R.id.scrollView;
        public static final int tvCancel = R.id.tvCancel;
        public static final int tvCurrent = R.id.tvCurrent;
        public static final int tvDesc = R.id.tvDesc;
        public static final int tvGimbalDelayTitle = R.id.tvGimbalDelayTitle;
        public static final int tvName = R.id.tvName;
        public static final int tvNew = R.id.tvNew;
        public static final int tvOk = R.id.tvOk;
        public static final int tvProduct = R.id.tvProduct;
        public static final int tvResetOk = R.id.tvResetOk;
        public static final int tvResult = R.id.tvResult;
        public static final int tvTitle = R.id.tvTitle;
        public static final int tvUpdateContent = R.id.tvUpdateContent;
        public static final int tvValue = R.id.tvValue;
        public static final int viewPager = R.id.viewPager;
        public static final int wheelHour = R.id.wheelHour;
        public static final int wheelMinute = R.id.wheelMinute;
        public static final int wheelSecond = R.id.wheelSecond;
    }

    /**
     * Strings.
     */
    public static final class GimbalResIds {
        /**
         * String resource ids read from R.string; get the text through Resources.getString, or
         * from Kotlin through the Int.getString() extension in com.telnevia.basic.util.
         */
        public static final int after_reboot_gimbal_active = R.string.after_reboot_gimbal_active;
        public static final int bluetooth_baord_upgrade = R.string.bluetooth_baord_upgrade;
        public static final int change_trigger_button_function = R.string.change_trigger_button_function;
        public static final int connection_not_supported = R.string.connection_not_supported;
        public static final int disconnect_camera_gimbal = R.string.disconnect_camera_gimbal;
        public static final int enhanced_edition = R.string.enhanced_edition;
        public static final int exceeding_adjustable_range = R.string.exceeding_adjustable_range;
        public static final int follow_setting = R.string.follow_setting;
        public static final int gallery_upgrade = R.string.gallery_upgrade;
        public static final int gcn_installationMethod = R.string.gcn_installationMethod;
        public static final int gcn_keyboardFirmwareType = R.string.gcn_keyboardFirmwareType;
        public static final int general_edition = R.string.general_edition;
        public static final int gimbal_upgrade = R.string.gimbal_upgrade;
        public static final int gimbal_wifi_unopen = R.string.gimbal_wifi_unopen;
        public static final int joystick_setting = R.string.joystick_setting;
        public static final int keyboard_upgrade = R.string.keyboard_upgrade;
        public static final int level_calibration = R.string.level_calibration;
        public static final int motor_gear_unit = R.string.motor_gear_unit;
        public static final int motor_power = R.string.motor_power;
        public static final int please_connect_gimbal = R.string.please_connect_gimbal;
        public static final int please_select_the_wifi_to_connect = R.string.please_select_the_wifi_to_connect;
        public static final int read_fail = R.string.read_fail;
        public static final int record = R.string.record;
        public static final int save = R.string.save;
        public static final int save_fail = R.string.save_fail;
        public static final int save_success = R.string.save_success;
        public static final int shooting_scene = R.string.shooting_scene;
        public static final int trigger_func_course_pitch_follow = R.string.trigger_func_course_pitch_follow;
        public static final int trigger_func_fast_follow = R.string.trigger_func_fast_follow;
        public static final int trigger_func_lock_mode = R.string.trigger_func_lock_mode;
        public static final int trigger_key_setting = R.string.trigger_key_setting;
        public static final int usb_hub_upgrade = R.string.usb_hub_upgrade;
    }

    /**
     * Strings.
     */
    public static final class string {
        /**
         * More string ids from R.string under R's lower-case holder name; no name here repeats one
         * in GimbalResIds, so each string is reached through one holder only.
         */
        public static final int add_at_least_2_points = R.string.add_at_least_2_points;
        public static final int auto_rotation_enable_failed = R.string.auto_rotation_enable_failed;
        public static final int connect_failed = R.string.connect_failed;
        public static final int connect_successfully = R.string.connect_successfully;
        public static final int course_axis = R.string.course_axis;
        public static final int does_not_support_the_camera = R.string.does_not_support_the_camera;
        public static final int duration_set_failed = R.string.duration_set_failed;
        public static final int next_step = R.string.next_step;
        public static final int pitch_axis = R.string.pitch_axis;
        public static final int set_duration = R.string.set_duration;
        public static final int set_points = R.string.set_points;
        public static final int start = R.string.start;
        public static final int start_failed = R.string.start_failed;
        public static final int wifi_cnt_success = R.string.wifi_cnt_success;
        public static final int wifi_cnt_timeout = R.string.wifi_cnt_timeout;
    }

    /**
     * Drawables.
     */
    public static final class ProductType {
        /**
         * Drawable ids read from R.drawable; resolve them with ContextCompat.getDrawable. g_sure
         * also sits in the lower-case drawable holder, and both read R.drawable.g_sure, so the two
         * fields are equal.
         */
        public static final int g_sure = R.drawable.g_sure;
        /**
         * Nine joy_indicator_ drawables follow, eight with a direction in the name and one ending
         * in null; each is its own R field with its own id.
         */
        public static final int joy_indicator_bottom = R.drawable.joy_indicator_bottom;
        public static final int joy_indicator_bottom_left = R.drawable.joy_indicator_bottom_left;
        public static final int joy_indicator_bottom_right = R.drawable.joy_indicator_bottom_right;
        public static final int joy_indicator_left = R.drawable.joy_indicator_left;
        public static final int joy_indicator_null = R.drawable.joy_indicator_null;
        public static final int joy_indicator_right = R.drawable.joy_indicator_right;
        public static final int joy_indicator_top = R.drawable.joy_indicator_top;
        public static final int joy_indicator_top_left = R.drawable.joy_indicator_top_left;
        public static final int joy_indicator_top_right = R.drawable.joy_indicator_top_right;
        /**
         * joy_slide and slide are two separate R fields, not one drawable under two names.
         */
        public static final int joy_slide = R.drawable.joy_slide;
        public static final int slide = R.drawable.slide;
    }

    /**
     * Drawables.
     */
    public static final class drawable {
        /**
         * The holder's only field; equal to ProductType.g_sure, since both read R.drawable.g_sure.
         */
        public static final int g_sure = R.drawable.g_sure;
    }

    /**
     * Colours.
     */
    public static final class Color {
        /**
         * Colour resource id, not an ARGB value: pass it through ContextCompat.getColor or
         * Resources.getColor first. It is this holder's only field, and the color holder below has
         * a field of the same name reading the same R field, so both give the same id.
         */
        public static final int text_color_blue = R.color.text_color_blue;
    }

    /**
     * Colours.
     */
    public static final class color {
        /**
         * Colour resource ids under R's lower-case name; text_color_blue here equals
         * Color.text_color_blue, and the other three appear only in this holder.
         */
        public static final int colorError = R.color.colorError;
        public static final int colorPrimary = R.color.colorPrimary;
        public static final int setting_bg = R.color.setting_bg;
        public static final int text_color_blue = R.color.text_color_blue;
    }

    /**
     * Styles.
     */
    public static final class style {
        /**
         * Style resource ids from R.style; they are style references, not attribute arrays, so
         * they go where an API takes a style or theme id.
         */
        public static final int DialogAnimFromBottom = R.style.DialogAnimFromBottom;
        public static final int DialogAnimFromTop = R.style.DialogAnimFromTop;
    }

    /**
     * Styleable attributes.
     */
    public static final class Styleable {
        /**
         * Attribute array for obtainStyledAttributes(attrs, SlideView); the field refers to R's
         * array object itself, not a copy, so it must not be written to.
         */
        public static final int[] SlideView = R.styleable.SlideView;
        /**
         * Index of slideRes within a TypedArray obtained with SlideView, read with the getter for
         * that attribute's type; against any other styleable array the same number points at a
         * different attribute or none.
         */
        public static final int SlideView_slideRes = R.styleable.SlideView_slideRes;
    }
}
