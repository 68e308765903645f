/*
 * Hands out the basic package's resource values through static nested holders, one per kind:
 * layouts, view ids, colours and styleables. Every constant copies the R field of the same name,
 * so code reaches a resource as AppResources.Id.tvTitle rather than through R. The kind decides
 * where a value may go: a layout id to inflate, a view id to findViewById, a colour id to a colour
 * lookup, and a styleable array with its indexes to obtainStyledAttributes and TypedArray. The
 * gimbal package has a class of the same simple name, so code that uses both must qualify one.
 */
package com.telnevia.basic;

/**
 * The basic package's resources under the names its classes use.
 */
public final class AppResources {
    /**
     * Private and never called: the class is only a namespace for the nested holders, whose fields
     * are all static.
     */
    private AppResources() {
    }

    /**
     * Layouts.
     */
    public static final class Layout {
        /**
         * Layout resource ids from R.layout, the kind LayoutInflater.inflate or setContentView
         * take; each field keeps R's spelling, so its name matches the layout file it stands for.
         */
        public static final int dialog_cancelabl_load = R.layout.dialog_cancelabl_load;
        public static final int dialog_item_choice = R.layout.dialog_item_choice;
        public static final int dialog_load = R.layout.dialog_load;
        public static final int dialog_progress = R.layout.dialog_progress;
        public static final int dialog_single_choice = R.layout.dialog_single_choice;
        public static final int item_with_arrow = R.layout.item_with_arrow;
        public static final int view_title_bar = R.layout.view_title_bar;
    }

    /**
     * View ids.
     */
    public static final class Id {
        /**
         * View ids from R.id; findViewById on a view inflated from one of the layouts above
         * returns the view carrying this id, or null where that layout has none.
         */
        public static final int backView = R.id.backView;
        public static final int bottomDivider = R.id.bottomDivider;
        public static final int contentContainer = R.id.contentContainer;
        /**
         * Id.divider and Color2.divider share a name but not a kind: this one is a view id, the
         * other a colour resource id, and neither may stand for the other.
         */
        public static final int divider = R.id.divider;
        public static final int indicator = R.id.indicator;
        public static final int ivArrow = R.id.ivArrow;
        public static final int ivBack = R.id.ivBack;
        public static final int ivEnd = R.id.ivEnd;
        public static final int ivIcon = R.id.ivIcon;
        public static final int ivSelect = R.id.ivSelect;
        public static final int layoutBarContent = R.id.layoutBarContent;
        public static final int lv = R.id.lv;
        public static final int newView = R.id.newView;
        public static final int progressBar = R.id.progressBar;
        public static final int root = R.id.root;
        public static final int rootView = R.id.rootView;
        public static final int statusView = R.id.statusView;
        public static final int topDivider = R.id.topDivider;
        public static final int tvCancel = R.id.tvCancel;
        public static final int tvContent = R.id.tvContent;
        public static final int tvEnd = R.id.tvEnd;
        public static final int tvMsg = R.id.tvMsg;
        public static final int tvMsgNum = R.id.tvMsgNum;
        public static final int tvNegative = R.id.tvNegative;
        public static final int tvStart = R.id.tvStart;
        public static final int tvTitle = R.id.tvTitle;
        public static final int tvValue = R.id.tvValue;
    }

    /**
     * Colours.
     */
    public static final class Color2 {
        /**
         * Colour resource ids, not ARGB colour values: pass them through ContextCompat.getColor or
         * Resources.getColor to get the int to paint with, since an id given straight to a colour
         * setter is read as a colour.
         */
        public static final int colorGray = R.color.colorGray;
        public static final int divider = R.color.divider;
        public static final int text_color = R.color.text_color;
        public static final int text_color_blue = R.color.text_color_blue;
    }

    /**
     * Styleables and the indexes of their attributes.
     */
    public static final class Styleable {
        /**
         * The attribute array for obtainStyledAttributes(attrs, ArrowItem); the field refers to
         * R's own array object, not a copy, so writing into it would change R.styleable.ArrowItem
         * too.
         */
        public static final int[] ArrowItem = R.styleable.ArrowItem;
        /**
         * Indexes into a TypedArray obtained with ArrowItem, one per attribute, e.g.
         * getBoolean(ArrowItem_base_ArrowVisible, default); against the SlideBar or TitleBar
         * arrays the same number points at another attribute.
         */
        public static final int ArrowItem_base_ArrowVisible = R.styleable.ArrowItem_base_ArrowVisible;
        public static final int ArrowItem_base_BottomDividerVisible = R.styleable.ArrowItem_base_BottomDividerVisible;
        public static final int ArrowItem_base_Content = R.styleable.ArrowItem_base_Content;
        public static final int ArrowItem_base_ContentHeight = R.styleable.ArrowItem_base_ContentHeight;
        public static final int ArrowItem_base_Icon = R.styleable.ArrowItem_base_Icon;
        public static final int ArrowItem_base_IconPadding = R.styleable.ArrowItem_base_IconPadding;
        public static final int ArrowItem_base_IconVisible = R.styleable.ArrowItem_base_IconVisible;
        public static final int ArrowItem_base_MsgNumVisible = R.styleable.ArrowItem_base_MsgNumVisible;
        public static final int ArrowItem_base_TopDividerVisible = R.styleable.ArrowItem_base_TopDividerVisible;
        public static final int ArrowItem_base_Value = R.styleable.ArrowItem_base_Value;
        /**
         * Same pairing as ArrowItem: obtain the TypedArray with SlideBar, then read it only with
         * the SlideBar_base_ indexes below.
         */
        public static final int[] SlideBar = R.styleable.SlideBar;
        public static final int SlideBar_base_BackgroundColor = R.styleable.SlideBar_base_BackgroundColor;
        public static final int SlideBar_base_BarHeight = R.styleable.SlideBar_base_BarHeight;
        public static final int SlideBar_base_Clickable = R.styleable.SlideBar_base_Clickable;
        public static final int SlideBar_base_GearDotDiameter = R.styleable.SlideBar_base_GearDotDiameter;
        public static final int SlideBar_base_Max = R.styleable.SlideBar_base_Max;
        public static final int SlideBar_base_Min = R.styleable.SlideBar_base_Min;
        public static final int SlideBar_base_Mode = R.styleable.SlideBar_base_Mode;
        public static final int SlideBar_base_ProgressColor = R.styleable.SlideBar_base_ProgressColor;
        public static final int SlideBar_base_SlideColor = R.styleable.SlideBar_base_SlideColor;
        public static final int SlideBar_base_SlideHeight = R.styleable.SlideBar_base_SlideHeight;
        public static final int SlideBar_base_SlideStrokeColor = R.styleable.SlideBar_base_SlideStrokeColor;
        public static final int SlideBar_base_SlideStrokeWidth = R.styleable.SlideBar_base_SlideStrokeWidth;
        /**
         * TitleBar and its TitleBar_base_ indexes pair the same way; recycle the TypedArray once
         * its values are read.
         */
        public static final int[] TitleBar = R.styleable.TitleBar;
        public static final int TitleBar_base_BackVisible = R.styleable.TitleBar_base_BackVisible;
        public static final int TitleBar_base_DividerVisible = R.styleable.TitleBar_base_DividerVisible;
        public static final int TitleBar_base_EndImg = R.styleable.TitleBar_base_EndImg;
        public static final int TitleBar_base_EndText = R.styleable.TitleBar_base_EndText;
        public static final int TitleBar_base_StartText = R.styleable.TitleBar_base_StartText;
        public static final int TitleBar_base_StatusVisible = R.styleable.TitleBar_base_StatusVisible;
    }
}
