package com.veltenex.mira;

public final class R {

    public static final class color {
        public static int frame = 0x7f020004;
        public static int page = 0x7f020007;
        public static int teal = 0x7f020008;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_mic = 0x7f040007;
        public static int ic_stat_mira = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Mira = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security = 0x7f0c0000;

        private xml() {
        }
    }

    private R() {
    }
}
