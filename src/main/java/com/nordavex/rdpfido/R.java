package com.nordavex.rdpfido;

public final class R {

    private R() { }

    public static final class string {
        public static int btn_lock_bind = 2131558435;
        public static int btn_lock_enter = 2131558436;
        public static int btn_lock_key = 2131558437;
        public static int btn_lock_password = 2131558438;
        public static int btn_lock_remove = 2131558439;
        public static int btn_lock_reset = 2131558440;
        public static int btn_lock_reset_yes = 2131558441;
        public static int btn_lock_use_key = 2131558442;
        public static int dlg_lock_key = 2131558470;
        public static int dlg_lock_password = 2131558471;
        public static int dlg_lock_unlock = 2131558472;
        public static int key_kind = 2131558502;
        public static int key_nfc = 2131558503;
        public static int key_phone = 2131558504;
        public static int key_usb = 2131558505;
        public static int lbl_lock_pw_new = 2131558508;
        public static int lbl_lock_pw_repeat = 2131558509;
        public static int lock_bind_failed = 2131558510;
        public static int lock_change_failed = 2131558511;
        public static int lock_checking = 2131558512;
        public static int lock_confirm_you = 2131558513;
        public static int lock_group = 2131558514;
        public static int lock_key_intro = 2131558515;
        public static int lock_key_kind_nfc = 2131558516;
        public static int lock_key_kind_phone = 2131558517;
        public static int lock_key_kind_usb = 2131558518;
        public static int lock_key_rejected = 2131558519;
        public static int lock_note = 2131558520;
        public static int lock_prompt_confirm = 2131558521;
        public static int lock_prompt_damaged = 2131558522;
        public static int lock_prompt_key = 2131558523;
        public static int lock_prompt_password = 2131558524;
        public static int lock_prompt_phone = 2131558525;
        public static int lock_pw_intro = 2131558526;
        public static int lock_pw_mismatch = 2131558527;
        public static int lock_pw_short_fmt = 2131558528;
        public static int lock_reset_confirm = 2131558529;
        public static int lock_reset_failed = 2131558530;
        public static int lock_reset_title = 2131558531;
        public static int lock_save_failed = 2131558532;
        public static int lock_saving = 2131558533;
        public static int lock_state_damaged = 2131558534;
        public static int lock_state_key_fmt = 2131558535;
        public static int lock_state_none = 2131558536;
        public static int lock_state_password = 2131558537;
        public static int lock_wait_fmt = 2131558538;
        public static int lock_wrong_password = 2131558539;

        public static int audio = 2131558432;
        public static int bias = 2131558433;
        public static int bias_auto = 2131558434;
        public static int decoder = 2131558461;
        public static int direction = 2131558466;
        public static int direction_auto = 2131558467;
        public static int direction_host = 2131558468;
        public static int direction_viewer = 2131558469;
        public static int encoder = 2131558476;
        public static int enroll_code = 2131558477;
        public static int enroll_hint = 2131558478;
        public static int enroll_key = 2131558479;
        public static int enroll_label = 2131558480;
        public static int enroll_title = 2131558481;
        public static int enrolled = 2131558482;
        public static int gate_host = 2131558491;
        public static int gate_info = 2131558492;
        public static int gate_port = 2131558493;
        public static int gate_section = 2131558494;
        public static int gate_thumbprint = 2131558495;
        public static int microphone = 2131558608;
        public static int never_connected = 2131558610;
        public static int no_keys = 2131558611;
        public static int opus = 2131558615;
        public static int password_keep = 2131558617;
        public static int rdp_handoff_hint = 2131558626;
        public static int sessions_empty = 2131558630;
        public static int stream_section = 2131558638;
        public static int thumbprint_mismatch = 2131558642;
        public static int thumbprint_new = 2131558643;

        public static int add_session = 2131558427;
        public static int app_name = 2131558431;
        public static int cancel = 2131558450;
        public static int capture_mouse = 2131558451;
        public static int check_gate = 2131558452;
        public static int close = 2131558453;
        public static int codec = 2131558456;
        public static int color = 2131558457;
        public static int connect = 2131558459;
        public static int connecting = 2131558460;
        public static int delete = 2131558465;
        public static int domain = 2131558473;
        public static int edit_session = 2131558475;
        public static int fit_display = 2131558490;
        public static int host = 2131558499;
        public static int label = 2131558506;
        public static int last_connected = 2131558507;
        public static int log = 2131558540;
        public static int max_fps = 2131558607;
        public static int notes = 2131558613;
        public static int ok = 2131558614;
        public static int password = 2131558616;
        public static int pin_attempts = 2131558618;
        public static int pin_title = 2131558619;
        public static int platform_key_missing = 2131558620;
        public static int protocol = 2131558621;
        public static int protocol_rdp = 2131558622;
        public static int protocol_stream = 2131558623;
        public static int save = 2131558627;
        public static int sessions_title = 2131558631;
        public static int share = 2131558632;
        public static int touch_direct = 2131558646;
        public static int touch_gamepad = 2131558647;
        public static int touch_mode = 2131558648;
        public static int touch_touchpad = 2131558649;
        public static int trust_anyway = 2131558650;
        public static int username = 2131558651;

        private string() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;

        private drawable() { }
    }

    public static final class style {
        public static int Theme_RdpFido = 2131624206;
        public static int Theme_RdpFido_Fullscreen = 2131624207;

        private style() { }
    }
}
