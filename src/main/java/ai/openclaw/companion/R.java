package ai.openclaw.companion;

/** Resource identifiers for the app's resources. */
public final class R {
    public static final class style {
        public static int Theme_OpenClawCompanion = 0x7f0e010d;

        private style() {}
    }
    
    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }
    
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;

        private drawable() {}
    }
    
    public static final class color {
        public static int black = 0x7f050021;
        public static int transparent = 0x7f050065;

        private color() {}
    }
    
    private R() {}
}
