package net.torbetro.msgr;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int use_local_qt_libs = 2131361805;
        public static int bundle_local_qt_libs = 2131361793;
        public static int static_init_classes = 2131361802;
        public static int system_libs_prefix = 2131361804;
        public static int fatal_error_msg = 2131361801;
    }

    public static final class array {
        private array() {}

        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;
        public static int bundled_libs = 2130771968;
    }

    public static final class xml {
        private xml() {}

        public static int qtprovider_paths = 2131558400;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 2131034118;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }
}
