package com.minefen.ircwindows;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int white = 2130837513;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968583;
        public static int ic_notification = 2130968584;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int Theme_IrcWindows = 2131296266;
        public static int Theme_IrcWindows_Transparent = 2131296267;
    }
}
