package com.dalvorio.material.components.icons;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int holo_blue_light = 2131099739;
        public static final int transparent = 2131099860;

        private color() {
        }
    }

    public static final class drawable {
        public static final int background_holo_dark = 2131230871;
        public static final int background_holo_dark2 = 2131230872;
        public static final int btn_check_off_disable_focused_holo_dark = 2131230910;
        public static final int btn_check_off_disable_holo_dark = 2131230911;
        public static final int btn_check_off_disabled_focused_holo_dark = 2131230912;
        public static final int btn_check_off_disabled_holo_dark = 2131230913;
        public static final int btn_check_off_focused_holo_dark = 2131230914;
        public static final int btn_check_off_holo_dark = 2131230915;
        public static final int btn_check_off_normal_holo_dark = 2131230916;
        public static final int btn_check_off_pressed_holo_dark = 2131230917;
        public static final int btn_check_on_disabled_focused_holo_dark = 2131230918;
        public static final int btn_check_on_disabled_holo_dark = 2131230919;
        public static final int btn_check_on_focused_holo_dark = 2131230920;
        public static final int btn_check_on_holo_dark = 2131230921;
        public static final int btn_check_on_pressed_holo_dark = 2131230922;
        public static final int btn_checkbox_holo_dark = 2131230925;
        public static final int btn_default_disabled_focused_holo_dark = 2131230928;
        public static final int btn_default_disabled_holo_dark = 2131230929;
        public static final int btn_default_focused_holo_dark = 2131230930;
        public static final int btn_default_holo_dark = 2131230931;
        public static final int btn_default_holo_dark2 = 2131230932;
        public static final int btn_default_normal_holo_dark = 2131230933;
        public static final int btn_default_normal_holo_dark_2 = 2131230934;
        public static final int btn_default_pressed_holo_dark = 2131230935;
        public static final int btn_default_pressed_holo_dark_2 = 2131230936;
        public static final int btn_night_normal = 2131230937;
        public static final int btn_night_pressed = 2131230938;
        public static final int btn_night_state = 2131230939;
        public static final int btn_radio_holo_dark = 2131230940;
        public static final int btn_radio_off_disabled_focused_holo_dark = 2131230941;
        public static final int btn_radio_off_disabled_holo_dark = 2131230942;
        public static final int btn_radio_off_focused_holo_dark = 2131230943;
        public static final int btn_radio_off_holo = 2131230944;
        public static final int btn_radio_off_holo_dark = 2131230945;
        public static final int btn_radio_off_pressed_holo_dark = 2131230947;
        public static final int btn_radio_on_disabled_focused_holo_dark = 2131230949;
        public static final int btn_radio_on_disabled_holo_dark = 2131230950;
        public static final int btn_radio_on_focused_holo_dark = 2131230951;
        public static final int btn_radio_on_holo_dark = 2131230952;
        public static final int btn_radio_on_pressed_holo_dark = 2131230954;
        public static final int button_holo = 2131230959;
        public static final int edit_text_holo_dark = 2131230998;
        public static final int fastscroll_thumb_default_holo = 2131230999;
        public static final int fastscroll_thumb_pressed_holo = 2131231000;
        public static final int ic_menu_copy_holo_light = 2131231087;
        public static final int ic_menu_cut_holo_light = 2131231088;
        public static final int ic_menu_paste_holo_light = 2131231096;
        public static final int ic_menu_selectall_holo_light = 2131231097;
        public static final int list_focused_holo = 2131231158;
        public static final int list_longpressed_holo = 2131231159;
        public static final int list_pressed_holo_dark = 2131231160;
        public static final int list_selector_background_transition_holo_dark = 2131231161;
        public static final int list_selector_disabled_holo_dark = 2131231162;
        public static final int list_selector_holo_dark = 2131231163;
        public static final int my_about_selector = 2131231167;
        public static final int my_blue_selector = 2131231168;
        public static final int my_list_selector = 2131231169;
        public static final int reader_seek_thumb = 2131231222;
        public static final int scrubber_control_normal_holo = 2131231237;
        public static final int scrubber_control_normal_holo_3 = 2131231238;
        public static final int scrubber_control_pressed_holo = 2131231239;
        public static final int scrubber_control_pressed_holo_3 = 2131231240;
        public static final int scrubber_control_selector_holo = 2131231241;
        public static final int scrubber_control_selector_holo3 = 2131231242;
        public static final int scrubber_control_selector_holo3_value = 2131231243;
        public static final int scrubber_primary_holo = 2131231244;
        public static final int scrubber_progress_horizontal_holo_dark = 2131231245;
        public static final int scrubber_progress_horizontal_holo_dark2 = 2131231246;
        public static final int scrubber_secondary_holo = 2131231247;
        public static final int scrubber_track_holo_dark = 2131231248;
        public static final int scrubber_track_holo_dark2 = 2131231249;
        public static final int spinner_background_holo_dark = 2131231289;
        public static final int spinner_background_holo_dark2 = 2131231290;
        public static final int spinner_default_holo_dark = 2131231291;
        public static final int spinner_default_holo_dark2 = 2131231292;
        public static final int spinner_disabled_holo_dark = 2131231293;
        public static final int spinner_disabled_holo_dark2 = 2131231294;
        public static final int spinner_focused_holo_dark = 2131231295;
        public static final int spinner_focused_holo_dark2 = 2131231296;
        public static final int spinner_pressed_holo_dark = 2131231297;
        public static final int spinner_pressed_holo_dark2 = 2131231298;
        public static final int textfield_activated_holo_dark = 2131231305;
        public static final int textfield_default_holo_dark = 2131231306;
        public static final int textfield_disabled_focused_holo_dark = 2131231307;
        public static final int textfield_disabled_holo_dark = 2131231308;
        public static final int w_blue_light = 2131231515;
        public static final int w_blue_shadow = 2131231516;

        private drawable() {
        }
    }

    public static final class id {
        public static final int alertTitle = 2131296371;
        public static final int contentPanel = 2131296651;
        public static final int icon = 2131296951;
        public static final int message = 2131297078;
        public static final int progress = 2131297224;
        public static final int scrollView = 2131297331;

        private id() {
        }
    }

    public static final class layout {
        public static final int alert_dialog_message = 2131492928;
        public static final int alert_dialog_progress = 2131492929;
        public static final int alert_dialog_title = 2131492930;

        private layout() {
        }
    }
}
