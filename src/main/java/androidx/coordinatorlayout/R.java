package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f030141;
        public static int keylines = 0x7f030258;
        public static int layout_anchor = 0x7f030268;
        public static int layout_anchorGravity = 0x7f030269;
        public static int layout_behavior = 0x7f03026a;
        public static int layout_dodgeInsetEdges = 0x7f030297;
        public static int layout_insetEdge = 0x7f0302a0;
        public static int layout_keyline = 0x7f0302a1;
        public static int statusBarBackground = 0x7f030434;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f08005d;
        public static int end = 0x7f0800ac;
        public static int left = 0x7f0800f4;
        public static int none = 0x7f08014d;
        public static int right = 0x7f08017f;
        public static int start = 0x7f0801b9;
        public static int top = 0x7f0801ef;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f11046b;

        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = { 0x7f030258, 0x7f030434 };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {
                0x010100b3, 0x7f030268, 0x7f030269, 0x7f03026a, 0x7f030297, 0x7f0302a0, 0x7f0302a1
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
