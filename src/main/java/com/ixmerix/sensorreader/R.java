package com.ixmerix.sensorreader;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btnAssistantSettings = 2131230818;
        public static int btnDemoNotif = 2131230819;
        public static int btnDemoText = 2131230820;
        public static int btnEnableListener = 2131230821;
        public static int btnEnableSteps = 2131230822;
        public static int btnIcsSync = 2131230823;
        public static int btnPendingNotices = 2131230824;
        public static int btnVoiceAssistant = 2131230825;
        public static int btnWlAdd = 2131230826;
        public static int btnWlClear = 2131230827;
        public static int etIcsUrl = 2131230910;
        public static int etWhitelist = 2131230911;
        public static int recycler = 2131231093;
        public static int switchAutoPrecise = 2131231163;
        public static int switchNoise = 2131231164;
        public static int switchPrecise = 2131231165;
        public static int tvChannel = 2131231215;
        public static int tvNote = 2131231216;
        public static int tvTime = 2131231217;
        public static int tvTitle = 2131231218;
        public static int tvUnit = 2131231219;
        public static int tvValue = 2131231220;
        public static int tvWhitelist = 2131231221;
        public static int voice_back = 2131231236;
        public static int voice_confirm = 2131231237;
        public static int voice_preview = 2131231238;
        public static int voice_recognize = 2131231239;
        public static int voice_status = 2131231240;
        public static int voice_text = 2131231241;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_voice_assistant = 2131427357;
        public static int item_sensor = 2131427376;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int assistant_is_default = 2131689502;
        public static int assistant_settings = 2131689503;
        public static int assistant_settings_continue = 2131689504;
        public static int assistant_settings_explanation = 2131689505;
        public static int assistant_settings_unavailable = 2131689506;
        public static int btn_demo_notif = 2131689513;
        public static int btn_demo_text = 2131689514;
        public static int btn_ics_sync = 2131689515;
        public static int btn_listener = 2131689516;
        public static int btn_listener_off = 2131689517;
        public static int btn_listener_on = 2131689518;
        public static int btn_wl_add = 2131689519;
        public static int btn_wl_clear = 2131689520;
        public static int draft_keep_existing = 2131689532;
        public static int draft_replace_message = 2131689533;
        public static int draft_replace_title = 2131689534;
        public static int draft_use_incoming = 2131689535;
        public static int ics_hint = 2131689543;
        public static int listener_label = 2131689545;
        public static int no_value = 2131689646;
        public static int noise_switch = 2131689647;
        public static int notice_pending_clear = 2131689648;
        public static int notice_pending_clear_confirm = 2131689649;
        public static int notice_pending_count = 2131689650;
        public static int notice_pending_empty = 2131689651;
        public static int notice_pending_fields = 2131689652;
        public static int notice_pending_missing = 2131689653;
        public static int notice_pending_title = 2131689654;
        public static int notice_pending_truncated = 2131689655;
        public static int sensor_page_name = 2131689665;
        public static int setting_title = 2131689666;
        public static int subtitle = 2131689670;
        public static int toast_ics_bad = 2131689671;
        public static int toast_ics_ok = 2131689672;
        public static int toast_wl_added = 2131689673;
        public static int toast_wl_cleared = 2131689674;
        public static int unsupported = 2131689675;
        public static int voice_activity_title = 2131689676;
        public static int voice_back = 2131689677;
        public static int voice_confirm = 2131689678;
        public static int voice_description = 2131689679;
        public static int voice_draft = 2131689680;
        public static int voice_example = 2131689681;
        public static int voice_open = 2131689682;
        public static int voice_preview_empty = 2131689683;
        public static int voice_preview_event = 2131689684;
        public static int voice_recognize = 2131689685;
        public static int voice_status_bad_reminder_fields = 2131689686;
        public static int voice_status_bad_reminder_time = 2131689687;
        public static int voice_status_cancelled = 2131689688;
        public static int voice_status_conflicting_reminder_time = 2131689689;
        public static int voice_status_duplicate = 2131689690;
        public static int voice_status_empty_result = 2131689691;
        public static int voice_status_expired_reminder_time = 2131689692;
        public static int voice_status_invalid = 2131689693;
        public static int voice_status_queued = 2131689694;
        public static int voice_status_review = 2131689695;
        public static int voice_status_storage_failed = 2131689696;
        public static int voice_status_submitting = 2131689697;
        public static int voice_status_unavailable = 2131689698;
        public static int wl_hint = 2131689699;
        public static int wl_status_empty = 2131689700;
        public static int wl_status_prefix = 2131689701;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SensorReader = 2131755637;

        private style() {
        }
    }
}
