package com.sollavan.librimmich;

public final class R {
    private R() {}
    public static final class style {
        public static int App = 0x7f020000;
        private style() {}
    }
    public static final class drawable {
        public static int banner = 0x7f010000;
        public static int ic_launcher = 0x7f010001;
        private drawable() {}
    }
}
