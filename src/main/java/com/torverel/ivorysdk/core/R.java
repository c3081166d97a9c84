package com.torverel.ivorysdk.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int background_button = 2131230986;
        public static final int ic_terms = 2131231182;
        public static final int ic_close = 2131231156;
        public static final int ic_do_not_sell = 2131231157;
        public static final int ic_privacy_policy = 2131231173;
        public static final int ic_privacy_center = 2131231172;
        public static final int ic_privacy_prefs = 2131231174;
        public static final int ic_requests = 2131231175;
        private drawable() {
        }
    }

    public static final class color {
        private color() {
        }
        public static final int privacy_center_background = 2131100585;
        public static final int privacy_center_close_button = 2131100586;
        public static final int privacy_center_text = 2131100587;
    }

    public static final class id {
        private id() {
        }
        public static final int glSurfaceViewID = 2131362337;
        public static final int text = 2131363189;
        public static final int webView = 2131363384;
        public static final int topBar = 2131363222;
        public static final int icon = 2131362474;
        public static final int buttonClose = 2131362081;
        public static final int textTitle = 2131363196;
        public static final int textSubtitle = 2131363195;
        public static final int layoutButtons = 2131362511;
        public static final int imagePrivacyLogo = 2131362483;
        public static final int button = 2131362076;
    }

    public static final class layout {
        private layout() {
        }
        public static final int ivorydebugfragment = 2131558515;
        public static final int privacycenterfragment = 2131558740;
        public static final int layout_privacy_button = 2131558516;
        public static final int webviewfragment = 2131558755;
    }

    public static final class string {
        public static final int app_name = 2131951707;
        private string() {
        }
    }
}
