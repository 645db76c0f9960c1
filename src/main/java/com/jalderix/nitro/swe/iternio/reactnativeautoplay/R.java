package com.jalderix.nitro.swe.iternio.reactnativeautoplay;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int alt_route = 2131230840;
        public static int google = 2131231081;
        public static int ic_chevron_backward = 2131231093;
        public static int ic_chevron_forward = 2131231094;
        public static int ic_notification = 2131231107;
    }
    public static final class id {
        private id() {}

        public static int splash_text = 2131362325;
    }
    public static final class layout {
        private layout() {}

        public static int cluster_splashscreen = 2131558435;
    }
    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2132148224;
    }
}
