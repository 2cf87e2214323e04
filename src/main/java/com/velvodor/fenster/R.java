package com.velvodor.fenster;

public final class R {
    public static final class color {
        public static final int default_bg = 0x7f0b0021;
    }
    public static final class drawable {
        public static final int ic_action_bulb = 0x7f020095;
        public static final int ic_action_music_2 = 0x7f020096;
    }
    public static final class id {
        public static final int media_controller_bottom_area = 0x7f0d016d;
        public static final int media_controller_bottom_root = 0x7f0d016c;
        public static final int media_controller_brightness = 0x7f0d0172;
        public static final int media_controller_controls = 0x7f0d0171;
        public static final int media_controller_controls_root = 0x7f0d0178;
        public static final int media_controller_gestures_area = 0x7f0d016b;
        public static final int media_controller_loading_view = 0x7f0d0169;
        public static final int media_controller_next = 0x7f0d0175;
        public static final int media_controller_pause = 0x7f0d0174;
        public static final int media_controller_previous = 0x7f0d0173;
        public static final int media_controller_progress = 0x7f0d016f;
        public static final int media_controller_root = 0x7f0d016a;
        public static final int media_controller_time = 0x7f0d0170;
        public static final int media_controller_time_current = 0x7f0d016e;
        public static final int media_controller_touch_root = 0x7f0d0177;
        public static final int media_controller_volume = 0x7f0d0176;
        public static final int play_gesture_controller = 0x7f0d00e9;
        public static final int play_gesture_horizontal_seekbar = 0x7f0d00ea;
        public static final int play_gesture_vertical_seekbar = 0x7f0d00eb;
        public static final int play_video_controller = 0x7f0d00ed;
        public static final int play_video_loading = 0x7f0d00ee;
        public static final int play_video_texture = 0x7f0d00ec;
    }
    public static final class layout {
        public static final int fragment_fenster_gesture = 0x7f030050;
        public static final int fragment_fenster_video = 0x7f030051;
        public static final int view_loading = 0x7f030074;
        public static final int view_media_controller = 0x7f030075;
        public static final int view_simple_media_controller = 0x7f030076;
    }
    public static final class string {
        public static final int play_error_message = 0x7f06010d;
        public static final int play_progressive_error_message = 0x7f06010e;
    }
    public static final class style {
        public static final int MediaButton = 0x7f0800aa;
        public static final int MediaButton_Next = 0x7f0800ab;
        public static final int MediaButton_Play = 0x7f0800ac;
        public static final int MediaButton_Previous = 0x7f0800ad;
        public static final int MediaText = 0x7f0800ae;
    }
    public static final class dimen {
        public static final int media_controller_bottom_margin = 0x7f070056;
        public static final int media_controller_button_height = 0x7f070057;
        public static final int media_controller_button_width = 0x7f070058;
        public static final int media_controller_seekbar_height = 0x7f070059;
        public static final int media_controller_seekbar_width = 0x7f07005a;
        public static final int media_controller_text_size = 0x7f07005b;
        public static final int media_controller_top_margin = 0x7f07005c;
        public static final int padding_extra_large = 0x7f070061;
        public static final int padding_medium = 0x7f070062;
        public static final int padding_none = 0x7f070063;
        public static final int padding_small = 0x7f070064;
    }
}
