package fi.selbenix.common;

public final class R {
    private R() {
    }
    public static final class layout {
        private layout() {
        }

        public static int richie_tab_fragment = 2131558588;
    }

    public static final class bool {
        private bool() {
        }

        public static int richie_allow_dark_mode = 2131034128;
    }

    public static final class color {
        private color() {
        }

        public static int richieCommonCustomTabSecondaryToolbarColor = 2131100494;
        public static int richieCommonCustomTabToolbarColor = 2131100495;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int richie_alert_font_size = 2131166087;
        public static int richie_alert_padding = 2131166088;
    }

    public static final class id {
        private id() {
        }

        public static int tab_fragment_container = 2131362495;
    }

    public static final class string {
        private string() {
        }

        public static int richie_http_event_device_type = 2131886419;
        public static int richiecommon_device_type = 2131886420;
        public static int ui_richie_no_internet_connection = 2131886543;
    }
}
