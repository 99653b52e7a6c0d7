package site.brirevex.app;

public final class R {
    public static final class drawable {
        public static int logo_wr = 2131034200;
        public static int w_plus = 2131034201;
        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131427329;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_BrireVexID = 2131492911;
        private style() {
        }
    }

    private R() {
    }
}
