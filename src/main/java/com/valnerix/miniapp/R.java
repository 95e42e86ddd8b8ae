package com.valnerix.miniapp;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int slide_bottom_out = 0x7f02003e;
        public static final int slide_from_bottom_in = 0x7f02003f;
        public static final int slide_in_right = 0x7f020040;
        public static final int slide_out_right = 0x7f020041;

        private anim() {
        }
    }

    public static final class color {
        public static final int black = 0x7f060023;
        public static final int colorGray1D = 0x7f060034;
        public static final int colorGray33 = 0x7f060035;
        public static final int colorGray44 = 0x7f060036;
        public static final int colorGray55 = 0x7f060037;
        public static final int colorGray66 = 0x7f060038;
        public static final int colorGray88 = 0x7f060039;
        public static final int colorGray98 = 0x7f06003a;
        public static final int colorGray99 = 0x7f06003b;
        public static final int colorGrayB1 = 0x7f06003c;
        public static final int colorGrayCC = 0x7f06003d;
        public static final int colorGrayDD = 0x7f06003e;
        public static final int colorGrayE2 = 0x7f06003f;
        public static final int colorGrayEA = 0x7f060040;
        public static final int colorGrayEE = 0x7f060041;
        public static final int colorGrayEF = 0x7f060042;
        public static final int colorGrayF7 = 0x7f060043;
        public static final int colorGrayFB = 0x7f060044;
        public static final int ps_color_grey = 0x7f06012d;
        public static final int ps_color_white = 0x7f060135;
        public static final int white = 0x7f060190;

        private color() {
        }
    }

    public static final class drawable {
        public static final int background_web_program = 0x7f08006c;
        public static final int checkbox_num_selector = 0x7f080084;
        public static final int ic_back_file_picker = 0x7f0800e9;
        public static final int ic_vector_mini_app_close_24dp = 0x7f080111;
        public static final int ic_vector_mini_app_more_24dp = 0x7f080112;
        public static final int num_oval_blue = 0x7f080145;
        public static final int num_oval_blue_def = 0x7f080146;
        public static final int ps_image_placeholder = 0x7f080179;
        public static final int ps_select_complete_bg_theme = 0x7f080187;
        public static final int ps_select_complete_normal_bg_theme = 0x7f080189;
        public static final int qyt_mini_app_nav_back = 0x7f08018c;
        public static final int selector_background_web_program_close = 0x7f08018e;
        public static final int selector_background_web_program_refresh = 0x7f08018f;
        public static final int web_ic_baseline_arrow_back_dark_24 = 0x7f0801af;
        public static final int web_ic_baseline_arrow_back_ios_24 = 0x7f0801b0;
        public static final int web_ic_baseline_arrow_back_white_24 = 0x7f0801b1;
        public static final int web_ic_baseline_close_24 = 0x7f0801b2;
        public static final int web_ic_baseline_more_vert_24 = 0x7f0801b3;
        public static final int web_selector_background_white_dark = 0x7f0801b4;

        private drawable() {
        }
    }

    public static final class id {
        public static final int appBarLayout = 0x7f0a005f;
        public static final int container_framelayout = 0x7f0a00bc;
        public static final int iv_back = 0x7f0a0185;
        public static final int iv_finish = 0x7f0a0187;
        public static final int iv_more = 0x7f0a0189;
        public static final int linearLayout = 0x7f0a019d;
        public static final int refreshLayout = 0x7f0a0236;
        public static final int root_layout = 0x7f0a0242;
        public static final int statusbarutil_fake_status_bar_view = 0x7f0a028c;
        public static final int statusbarutil_translucent_view = 0x7f0a028d;
        public static final int toolbar = 0x7f0a02c8;
        public static final int toolbar_title = 0x7f0a02c9;
        public static final int view_line = 0x7f0a0309;
        public static final int webView = 0x7f0a0314;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main_web_app = 0x7f0d0023;
        public static final int activity_mini_app = 0x7f0d0024;
        public static final int fragment_main_web_app = 0x7f0d0050;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ps_ic_placeholder = 0x7f0f0004;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int camera_shoot = 0x7f120025;
        public static final int mini_app_camera = 0x7f120091;
        public static final int mini_app_debug_url = 0x7f120092;
        public static final int mini_app_file_chooser = 0x7f120093;
        public static final int mini_app_gallery = 0x7f120094;
        public static final int mini_app_shoot_video = 0x7f120095;
        public static final int mini_app_url = 0x7f120096;

        private string() {
        }
    }

    public static final class style {
        public static final int FilePicker = 0x7f13011d;
        public static final int FilePickerButton = 0x7f13011e;
        public static final int FilePickerThemeRail = 0x7f130121;
        public static final int FilePickerThemeRailButtonStyle = 0x7f130122;
        public static final int miniAppActivity = 0x7f130333;
        public static final int titleThemeStyle = 0x7f130335;

        private style() {
        }
    }

    public static final class xml {
        public static final int mini_app_files_public = 0x7f150000;

        private xml() {
        }
    }
}
