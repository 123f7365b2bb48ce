package app.quanelor;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050043;
        public static int splash_background = 0x7f050060;
    }
    public static final class drawable {
        private drawable() {}
        public static int gym_foreground = 0x7f07006e;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0038;
        public static int title_activity_main = 0x7f0e003b;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f110001;
        public static int file_paths = 0x7f110002;
    }
}
