package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f0301cb;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0301cc;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0301cd;
        public static int fastScrollVerticalThumbDrawable = 0x7f0301ce;
        public static int fastScrollVerticalTrackDrawable = 0x7f0301cf;
        public static int layoutManager = 0x7f030267;
        public static int recyclerViewStyle = 0x7f0303df;
        public static int reverseLayout = 0x7f0303e5;
        public static int spanCount = 0x7f03041c;
        public static int stackFromEnd = 0x7f030422;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f060090;
        public static int fastscroll_margin = 0x7f060091;
        public static int fastscroll_minimum_range = 0x7f060092;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f06009a;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f06009b;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f06009c;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0800ea;

        private id() {}
    }

    public static final class styleable {
        public static int[] RecyclerView = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301cb, 0x7f0301cc,
                0x7f0301cd, 0x7f0301ce, 0x7f0301cf, 0x7f030267, 0x7f0303e5,
                0x7f03041c, 0x7f030422
        };
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {}
    }
}
