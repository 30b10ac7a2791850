package com.huawei.ita;

public final class R {
    private R() {
    }

    public static final class anim {

        public static final int umcsdk_anim_loading = 2130771998;

        private anim() {
        }
    }

    public static final class drawable {

        public static final int sy_sdk_left = 2131165549;

        public static final int umcsdk_check_image = 2131165566;

        public static final int umcsdk_load_dot_white = 2131165567;

        public static final int umcsdk_login_btn_bg = 2131165568;

        public static final int umcsdk_mobile_logo = 2131165569;

        public static final int umcsdk_return_bg = 2131165570;

        public static final int umcsdk_shanyan_authbackground = 2131165571;

        public static final int umcsdk_shanyan_btn_normal = 2131165572;

        public static final int umcsdk_shanyan_btn_press = 2131165573;

        public static final int umcsdk_shanyan_loading_bg = 2131165574;

        public static final int umcsdk_shanyan_progress_anim = 2131165575;

        public static final int umcsdk_shanyan_progress_bar_states = 2131165576;

        public static final int umcsdk_uncheck_image = 2131165577;

        private drawable() {
        }
    }

    public static final class layout {

        public static final int layout_shanyan_dialog_privacy = 2131361932;

        public static final int layout_shanyan_dialog_privacy_land = 2131361933;

        public static final int layout_shanyan_loading_item = 2131361934;

        public static final int layout_shanyan_login = 2131361935;

        public static final int layout_shanyan_navigationbar_item = 2131361936;

        public static final int layout_shanyan_privacy = 2131361937;

        public static final int layout_shanyan_privacy_item = 2131361938;

        private layout() {
        }
    }

    public static final class id {

        public static final int shanyan_view_authority_finish = 2131231436;

        public static final int shanyan_view_baseweb_webview = 2131231437;

        public static final int shanyan_view_bt_one_key_login = 2131231438;

        public static final int shanyan_view_identify_tv = 2131231439;

        public static final int shanyan_view_loading = 2131231440;

        public static final int shanyan_view_loading_parent = 2131231441;

        public static final int shanyan_view_log_image = 2131231442;

        public static final int shanyan_view_login_boby = 2131231443;

        public static final int shanyan_view_login_layout = 2131231444;

        public static final int shanyan_view_navigationbar_back = 2131231445;

        public static final int shanyan_view_navigationbar_back_root = 2131231446;

        public static final int shanyan_view_navigationbar_include = 2131231447;

        public static final int shanyan_view_navigationbar_title = 2131231448;

        public static final int shanyan_view_onkeylogin_loading = 2131231449;

        public static final int shanyan_view_privace_cancel = 2131231450;

        public static final int shanyan_view_privacy_checkbox = 2131231451;

        public static final int shanyan_view_privacy_checkbox_rootlayout = 2131231452;

        public static final int shanyan_view_privacy_ensure = 2131231453;

        public static final int shanyan_view_privacy_include = 2131231454;

        public static final int shanyan_view_privacy_layout = 2131231455;

        public static final int shanyan_view_privacy_text = 2131231456;

        public static final int shanyan_view_shanyan_navigationbar_root = 2131231457;

        public static final int shanyan_view_shanyan_privacy_rootlayout = 2131231458;

        public static final int shanyan_view_slogan = 2131231459;

        public static final int shanyan_view_tv_per_code = 2131231460;

        private id() {
        }
    }

    public static final class color {

        public static final int black = 2131034156;

        public static final int blue = 2131034157;

        public static final int blue_ctc = 2131034158;

        public static final int gray = 2131034208;

        public static final int red = 2131034246;

        public static final int translucent = 2131034274;

        public static final int white = 2131034276;

        private color() {
        }
    }

    public static final class string {

        public static final int app_name = 2131558512;

        private string() {
        }
    }
}
