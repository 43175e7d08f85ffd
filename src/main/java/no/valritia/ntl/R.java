package no.valritia.ntl;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int bg_action_bar=0x7f070000;
        public static final int font_color_text_action_bar=0x7f070001;
    }

    public static final class dimen {

        public static final int activity_horizontal_margin=0x7f080000;

        public static final int activity_vertical_margin=0x7f080001;
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int offline_icon=0x7f020001;
    }

    public static final class id {
        public static final int action_bar=0x7f0a0000;
        public static final int icon=0x7f0a0001;

        public static final int webView=0x7f0a0002;
    }

    public static final class integer {

        public static final int config_is_compass_available=0x7f050001;

        public static final int config_is_local_storage_available=0x7f050000;

        public static final int config_is_offline_mode=0x7f050003;

        public static final int config_is_show_action_bar=0x7f050002;
    }

    public static final class layout {
        public static final int activity_main=0x7f030000;
    }

    public static final class string {
        public static final int app_name=0x7f060001;

        public static final int config_main_url=0x7f060000;
        public static final int no_internet=0x7f060002;
        public static final int link_offline_zip=0x7f060003;
        public static final int link_offline_date=0x7f060004;
        public static final int sync_authorities=0x7f060005;
        public static final int scheduler_broadcast_action=0x7f060006;
        public static final int ok=0x7f060007;
        public static final int cancel=0x7f060008;

        public static final int alert_message_update=0x7f060009;

        public static final int alert_title_update=0x7f06000a;

    }

    public static final class style {
        public static final int AppBaseTheme=0x7f090000;

        public static final int AppTheme=0x7f090001;
    }

    public static final class xml {
        public static final int authenticator=0x7f040000;
        public static final int syncadapter=0x7f040001;
    }
}
