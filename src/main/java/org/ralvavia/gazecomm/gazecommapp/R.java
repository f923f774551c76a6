package org.ralvavia.gazecomm.gazecommapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class color {
        private color() {}
        public static int bg_dark = 0x7f050021;
        public static int text_white = 0x7f050066;
        public static int cell_normal = 0x7f05002d;
        public static int cell_highlight = 0x7f05002c;
        public static int emergency_red = 0x7f05003d;
    }

    public static final class dimen {
        private dimen() {}
        public static int calib_dot_size = 0x7f060051;
    }

    public static final class drawable {
        private drawable() {}
        public static int calib_dot = 0x7f070057;
        public static int calib_preview_border = 0x7f070058;
        public static int gaze_pointer = 0x7f07006c;
        public static int ic_launcher_background = 0x7f070075;
        public static int pursuit_dot = 0x7f070083;
    }

    public static final class id {
        private id() {}
        public static int comm_grid = 0x7f08007c;
        public static int comm_status_text = 0x7f080080;
        public static int comm_emergency_button = 0x7f08007b;
        public static int comm_settings_button = 0x7f08007f;
        public static int comm_message_text = 0x7f08007d;
        public static int comm_preview_text = 0x7f08007e;
        public static int cell_tl = 0x7f08006e;
        public static int cell_tr = 0x7f08006f;
        public static int cell_bl = 0x7f08006c;
        public static int cell_br = 0x7f08006d;
        public static int pcell_tl = 0x7f0800fd;
        public static int pcell_tr = 0x7f0800fe;
        public static int pcell_bl = 0x7f0800fb;
        public static int pcell_br = 0x7f0800fc;
        public static int calib_root = 0x7f080064;
        public static int calib_eye_closeup = 0x7f080061;
        public static int calib_preview = 0x7f080063;
        public static int calib_instruction = 0x7f080062;
        public static int calib_status = 0x7f080065;
        public static int calib_dot = 0x7f080060;
        public static int cast_back_button = 0x7f080068;
        public static int cast_status_text = 0x7f080069;
        public static int cast_url_text = 0x7f08006b;
        public static int cast_toggle_button = 0x7f08006a;
        public static int settings_save_button = 0x7f080130;
        public static int settings_recalibrate_button = 0x7f08012f;
        public static int settings_back_button = 0x7f080126;
        public static int settings_open_cast_button = 0x7f08012d;
        public static int settings_open_emergency_button = 0x7f08012e;
        public static int settings_line_enabled_checkbox = 0x7f080127;
        public static int settings_line_prefix_input = 0x7f080128;
        public static int settings_line_show_token_checkbox = 0x7f080129;
        public static int settings_line_status_text = 0x7f08012a;
        public static int settings_line_test_button = 0x7f08012b;
        public static int settings_line_token_input = 0x7f08012c;
        public static int emergency_status_text = 0x7f0800ad;
        public static int emergency_name_input = 0x7f0800a7;
        public static int emergency_phone_input = 0x7f0800a8;
        public static int emergency_sound_checkbox = 0x7f0800ac;
        public static int emergency_save_button = 0x7f0800a9;
        public static int emergency_trigger_button = 0x7f0800af;
        public static int emergency_cancel_button = 0x7f0800a6;
        public static int phrase_status_text = 0x7f080106;
        public static int phrase_grid = 0x7f080104;
        public static int phrase_edit_open_button = 0x7f080103;
        public static int phrase_edit_back_button = 0x7f080102;
        public static int phrase_list_box = 0x7f080105;
        public static int phrase_edit_add_button = 0x7f080101;
        public static int row_phrase_text = 0x7f080115;
        public static int row_edit_button = 0x7f080114;
        public static int row_delete_button = 0x7f080113;
        public static int emergency_settings_button = 0x7f0800ab;
        public static int fullscreen_overlay = 0x7f0800bd;
        public static int fullscreen_text = 0x7f0800be;
        public static int emergency_test_sound_button = 0x7f0800ae;
        public static int emergency_settings_back_button = 0x7f0800aa;
    }

    public static final class layout {
        private layout() {}
        public static int activity_comm = 0x7f0b001e;
        public static int activity_cast = 0x7f0b001d;
        public static int activity_calibration = 0x7f0b001c;
        public static int activity_settings = 0x7f0b0023;
        public static int activity_emergency_settings = 0x7f0b0020;
        public static int activity_emergency_confirm = 0x7f0b001f;
        public static int activity_phrase_list = 0x7f0b0022;
        public static int activity_phrase_edit = 0x7f0b0021;
        public static int item_phrase_row = 0x7f0b0027;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class style {
        private style() {}
        public static int GazeCellNav = 0x7f0e00a2;
        public static int GazeCell = 0x7f0e00a1;
        public static int Theme_GazeComm = 0x7f0e010c;
    }
}
