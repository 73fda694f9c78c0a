package com.sylenor.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_black = 0x7f010000;
        public static int brand_yellow = 0x7f010001;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_road = 0x7f020000;
        public static int sylenor_badge = 0x7f020001;

        private drawable() {
        }
    }
}
