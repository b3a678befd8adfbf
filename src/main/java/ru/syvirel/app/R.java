package ru.syvirel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bard_blue = 0x7f060021;
        public static int bard_cream = 0x7f060022;
        public static int bard_ink = 0x7f060023;
        public static int bard_red = 0x7f060024;
        public static int bard_surface = 0x7f060025;

        private color() {}
    }

    public static final class drawable {
        public static int bard_radio_logo = 0x7f08004f;
        public static int bard_radio_v39 = 0x7f080050;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_SyviRel = 0x7f100133;

        private style() {}
    }
}
