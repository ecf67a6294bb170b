package net.renvezo.speakersoundtools;

/**
 * Resource ids, mirroring what aapt would generate.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_speaker = 0x7f07009b;
        private drawable() {}
    }

    public static final class color {
        public static int icon_background = 0x7f05005f;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class string {
        @SuppressWarnings("unused") public static int allow_speaker_toggle = 0x7f0f001b;
        @SuppressWarnings("unused") public static int app_name = 0x7f0f001d;
        @SuppressWarnings("unused") public static int dolby_ui_absent = 0x7f0f005d;
        @SuppressWarnings("unused") public static int save_failed = 0x7f0f00e3;
        @SuppressWarnings("unused") public static int saving = 0x7f0f00e4;
        @SuppressWarnings("unused") public static int subtitle = 0x7f0f00eb;
        @SuppressWarnings("unused") public static int vector_connected = 0x7f0f00ec;
        @SuppressWarnings("unused") public static int vector_required = 0x7f0f00ed;
        private string() {}
    }
}
