package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968772;
        public static final int keylines = 2130968933;
        public static final int layout_anchor = 2130968939;
        public static final int layout_anchorGravity = 2130968940;
        public static final int layout_behavior = 2130968941;
        public static final int layout_dodgeInsetEdges = 2130968944;
        public static final int layout_insetEdge = 2130968945;
        public static final int layout_keyline = 2130968946;
        public static final int statusBarBackground = 2130969101;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296326;
        public static final int end = 2131296367;
        public static final int left = 2131296402;
        public static final int none = 2131296462;
        public static final int right = 2131296479;
        public static final int start = 2131296522;
        public static final int top = 2131296557;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131755705;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout = {R.attr.keylines, R.attr.statusBarBackground};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};

        private styleable() {
        }
    }
}
