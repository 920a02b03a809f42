package ke.nyavu.shusha;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int logo_mark = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class color {
        private color() {
        }

        public static int nyavu_accent = 2130837510;
        public static int nyavu_bg = 2130837511;
        public static int nyavu_faint = 2130837512;
        public static int nyavu_ink = 2130837513;
        public static int nyavu_muted = 2130837514;
        public static int nyavu_panel = 2130837515;
    }

    public static final class style {
        private style() {
        }

        public static int NyavuTheme = 2131361792;
    }
}
