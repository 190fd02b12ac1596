package biz.ixdebex.ads;

public final class R {
    public static final class attr {
        public static int adSize = 0x7f010000;
        public static int adSizes = 0x7f010001;
        public static int adUnitId = 0x7f010002;
        public static int circleCrop = 0x7f010005;
        public static int imageAspectRatio = 0x7f010004;
        public static int imageAspectRatioAdjust = 0x7f010003;
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f040000;
        public static int activity_vertical_margin = 0x7f040001;
    }
    public static final class drawable {
        public static int common_full_open_on_phone = 0x7f020000;
        public static int common_ic_googleplayservices = 0x7f020001;
        public static int ic_launcher = 0x7f020002;
    }
    public static final class id {
        public static int adjust_height = 0x7f070000;
        public static int adjust_width = 0x7f070001;
        public static int none = 0x7f070002;
    }
    public static final class integer {
        public static int google_play_services_version = 0x7f050000;
    }
    public static final class string {
        public static int accept = 0x7f030029;
        public static int action_settings = 0x7f03001e;
        public static int app_name = 0x7f03001f;
        public static int arsdk_msg_skip_ad = 0x7f030020;
        public static int auth_google_play_services_client_facebook_display_name = 0x7f03002a;
        public static int auth_google_play_services_client_google_display_name = 0x7f03002b;
        public static int common_android_wear_notification_needs_update_text = 0x7f030000;
        public static int common_android_wear_update_text = 0x7f030001;
        public static int common_android_wear_update_title = 0x7f030002;
        public static int common_google_play_services_api_unavailable_text = 0x7f030003;
        public static int common_google_play_services_enable_button = 0x7f030004;
        public static int common_google_play_services_enable_text = 0x7f030005;
        public static int common_google_play_services_enable_title = 0x7f030006;
        public static int common_google_play_services_error_notification_requested_by_msg = 0x7f030007;
        public static int common_google_play_services_install_button = 0x7f030008;
        public static int common_google_play_services_install_text_phone = 0x7f030009;
        public static int common_google_play_services_install_text_tablet = 0x7f03000a;
        public static int common_google_play_services_install_title = 0x7f03000b;
        public static int common_google_play_services_invalid_account_text = 0x7f03000c;
        public static int common_google_play_services_invalid_account_title = 0x7f03000d;
        public static int common_google_play_services_needs_enabling_title = 0x7f03000e;
        public static int common_google_play_services_network_error_text = 0x7f03000f;
        public static int common_google_play_services_network_error_title = 0x7f030010;
        public static int common_google_play_services_notification_needs_update_title = 0x7f030011;
        public static int common_google_play_services_notification_ticker = 0x7f030012;
        public static int common_google_play_services_sign_in_failed_text = 0x7f030013;
        public static int common_google_play_services_sign_in_failed_title = 0x7f030014;
        public static int common_google_play_services_unknown_issue = 0x7f030015;
        public static int common_google_play_services_unsupported_text = 0x7f030016;
        public static int common_google_play_services_unsupported_title = 0x7f030017;
        public static int common_google_play_services_update_button = 0x7f030018;
        public static int common_google_play_services_update_text = 0x7f030019;
        public static int common_google_play_services_update_title = 0x7f03001a;
        public static int common_google_play_services_updating_text = 0x7f03001b;
        public static int common_google_play_services_updating_title = 0x7f03001c;
        public static int common_open_on_phone = 0x7f03001d;
        public static int create_calendar_message = 0x7f03002c;
        public static int create_calendar_title = 0x7f03002d;
        public static int decline = 0x7f03002e;
        public static int hello_world = 0x7f030021;
        public static int store_picture_message = 0x7f03002f;
        public static int store_picture_title = 0x7f030030;
        public static int title_activity_main = 0x7f030022;
        public static int title_conversion = 0x7f030023;
        public static int title_display = 0x7f030024;
        public static int title_native = 0x7f030025;
        public static int txt_conversion = 0x7f030026;
        public static int txt_display = 0x7f030027;
        public static int txt_native = 0x7f030028;
    }
    public static final class style {
        public static int Theme_IAPTheme = 0x7f060000;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static int AdsAttrs_adSize = 0;
        public static int AdsAttrs_adSizes = 1;
        public static int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 0x7f010003, 0x7f010004, 0x7f010005 };
        public static int LoadingImageView_circleCrop = 2;
        public static int LoadingImageView_imageAspectRatio = 1;
        public static int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
