package com.du.android.recyclerview;

public final class R {
    public static final class attr {
        public static final int layoutManager = 2130772240;
        public static final int reverseLayout = 2130772242;
        public static final int spanCount = 2130772241;
        public static final int stackFromEnd = 2130772243;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230866;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131230867;
        public static final int item_touch_helper_swipe_escape_velocity = 2131230868;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837707;
        public static final int drag_frame;

        static {
            drag_frame = 2130837639;
        }
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131558407;
    }
    public static final class string {
        public static final int app_name = 2131099726;
    }
    public static final class style {
        public static final int AppTheme = 2131296319;
    }
    public static final class styleable {
        public static final int[] RecyclerView = {
            16842948, 16842993, 2130772240, 2130772241,
            2130772242, 2130772243
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
