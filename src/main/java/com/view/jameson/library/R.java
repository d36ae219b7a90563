package com.view.jameson.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        /**
         * <p>May be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
         */
        public static final int cardBackgroundColor=0x7f01009f;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int cardCornerRadius=0x7f0100a0;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int cardElevation=0x7f0100a1;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int cardMaxElevation=0x7f0100a2;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         */
        public static final int cardPreventCornerOverlap=0x7f0100a4;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         */
        public static final int cardUseCompatPadding=0x7f0100a3;
        public static final int contentPadding=0x7f0100a5;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int contentPaddingBottom=0x7f0100a9;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int contentPaddingLeft=0x7f0100a6;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int contentPaddingRight=0x7f0100a7;
        /**
         * <p>May be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
         */
        public static final int contentPaddingTop=0x7f0100a8;
        public static final int layoutManager=0x7f0100d5;
        public static final int reverseLayout=0x7f0100d7;
        public static final int spanCount=0x7f0100d6;
        public static final int stackFromEnd=0x7f0100d8;
    }
    public static final class color {
        public static final int cardview_dark_background=0x7f0c0016;
        public static final int cardview_light_background=0x7f0c0017;
        public static final int cardview_shadow_end_color=0x7f0c0018;
        public static final int cardview_shadow_start_color=0x7f0c0019;
    }
    public static final class dimen {
        public static final int cardview_compat_inset_shadow=0x7f090046;
        public static final int cardview_default_elevation=0x7f090047;
        public static final int cardview_default_radius=0x7f090048;
        public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f09004e;
        public static final int item_touch_helper_swipe_escape_max_velocity=0x7f09004f;
        public static final int item_touch_helper_swipe_escape_velocity=0x7f090050;
    }
    public static final class id {
        /**
         * 目标itemView原先的Elevation
         */
        public static final int item_touch_helper_previous_elevation=0x7f0d0005;
    }
    public static final class style {
        public static final int Base_CardView=0x7f0a0093;
        public static final int CardView=0x7f0a0088;
        public static final int CardView_Dark=0x7f0a00be;
        public static final int CardView_Light=0x7f0a00bf;
    }
    public static final class styleable {
        public static final int[] CardView={
            0x0101013f, 0x01010140, 0x7f01009f, 0x7f0100a0,
            0x7f0100a1, 0x7f0100a2, 0x7f0100a3, 0x7f0100a4,
            0x7f0100a5, 0x7f0100a6, 0x7f0100a7, 0x7f0100a8,
            0x7f0100a9
        };
        public static final int CardView_android_minHeight=1;
        public static final int CardView_android_minWidth=0;
        public static final int CardView_cardBackgroundColor=2;
        public static final int CardView_cardCornerRadius=3;
        public static final int CardView_cardElevation=4;
        public static final int CardView_cardMaxElevation=5;
        public static final int CardView_cardPreventCornerOverlap=7;
        public static final int CardView_cardUseCompatPadding=6;
        public static final int CardView_contentPadding=8;
        public static final int CardView_contentPaddingBottom=12;
        public static final int CardView_contentPaddingLeft=9;
        public static final int CardView_contentPaddingRight=10;
        public static final int CardView_contentPaddingTop=11;
        public static final int[] RecyclerView={
            0x010100c4, 0x010100f1, 0x7f0100d5, 0x7f0100d6,
            0x7f0100d7, 0x7f0100d8
        };
        public static final int RecyclerView_android_descendantFocusability=1;
        public static final int RecyclerView_android_orientation=0;
        public static final int RecyclerView_layoutManager=2;
        public static final int RecyclerView_reverseLayout=4;
        public static final int RecyclerView_spanCount=3;
        public static final int RecyclerView_stackFromEnd=5;
    }
}
