package com.alnolin.boost.boost;

public final class R {
    public static final class dimen {
        public static final int browser_actions_context_menu_max_width = 2130837504;

        public static final int browser_actions_context_menu_min_padding = 2130837505;
    }

    public static final class xml {
        public static final int image_share_filepaths = 2131296256;
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131230720;

        public static final int ButtonBackground = 2131230721;

        public static final int NotificationText = 2131230722;

        public static final int NotificationTextSecondary = 2131230723;

        public static final int NotificationTextShadow = 2131230724;

        public static final int NotificationTitle = 2131230725;

        public static final int UnityThemeSelector = 2131230726;

        public static final int UnityThemeSelector_Translucent = 2131230727;
    }

    public static final class string {
        public static final int app_name = 2131165184;

        public static final int copy_toast_msg = 2131165185;

        public static final int fallback_menu_item_copy_link = 2131165186;

        public static final int fallback_menu_item_open_in_browser = 2131165187;

        public static final int fallback_menu_item_share_link = 2131165188;

        public static final int game_view_content_description = 2131165189;

        public static final int kilobytes_per_second = 2131165190;

        public static final int notification_download_complete = 2131165191;

        public static final int notification_download_failed = 2131165192;

        public static final int state_completed = 2131165193;

        public static final int state_connecting = 2131165194;

        public static final int state_downloading = 2131165195;

        public static final int state_failed = 2131165196;

        public static final int state_failed_cancelled = 2131165197;

        public static final int state_failed_fetching_url = 2131165198;

        public static final int state_failed_sdcard_full = 2131165199;

        public static final int state_failed_unlicensed = 2131165200;

        public static final int state_fetching_url = 2131165201;

        public static final int state_idle = 2131165202;

        public static final int state_paused_by_request = 2131165203;

        public static final int state_paused_network_setup_failure = 2131165204;

        public static final int state_paused_network_unavailable = 2131165205;

        public static final int state_paused_roaming = 2131165206;

        public static final int state_paused_sdcard_unavailable = 2131165207;

        public static final int state_paused_wifi_disabled = 2131165208;

        public static final int state_paused_wifi_unavailable = 2131165209;

        public static final int state_unknown = 2131165210;

        public static final int text_button_cancel = 2131165211;

        public static final int text_button_cancel_verify = 2131165212;

        public static final int text_button_pause = 2131165213;

        public static final int text_button_resume = 2131165214;

        public static final int text_button_resume_cellular = 2131165215;

        public static final int text_button_wifi_settings = 2131165216;

        public static final int text_paused_cellular = 2131165217;

        public static final int text_paused_cellular_2 = 2131165218;

        public static final int text_validation_complete = 2131165219;

        public static final int text_validation_failed = 2131165220;

        public static final int text_verifying_download = 2131165221;

        public static final int time_remaining = 2131165222;

        public static final int time_remaining_notification = 2131165223;
    }

    public static final class mipmap {
        public static final int app_icon = 2131099648;

        public static final int app_icon_round = 2131099649;
    }

    public static final class layout {
        public static final int browser_actions_context_menu_page = 2131034112;

        public static final int browser_actions_context_menu_row = 2131034113;

        public static final int main = 2131034114;

        public static final int status_bar_ongoing_event_progress_bar = 2131034115;
    }

    public static final class id {
        public static final int appIcon = 2130968576;

        public static final int approveCellular = 2130968577;

        public static final int browser_actions_header_text = 2130968578;

        public static final int browser_actions_menu_item_icon = 2130968579;

        public static final int browser_actions_menu_item_text = 2130968580;

        public static final int browser_actions_menu_items = 2130968581;

        public static final int browser_actions_menu_view = 2130968582;

        public static final int buttonRow = 2130968583;

        public static final int cancelButton = 2130968584;

        public static final int description = 2130968585;

        public static final int downloaderDashboard = 2130968586;

        public static final int notificationLayout = 2130968587;

        public static final int pauseButton = 2130968588;

        public static final int progressAsFraction = 2130968589;

        public static final int progressAsPercentage = 2130968590;

        public static final int progressAverageSpeed = 2130968591;

        public static final int progressBar = 2130968592;

        public static final int progressTimeRemaining = 2130968593;

        public static final int progress_bar = 2130968594;

        public static final int resumeOverCellular = 2130968595;

        public static final int splashImage = 2130968596;

        public static final int statusText = 2130968597;

        public static final int textPausedParagraph1 = 2130968598;

        public static final int textPausedParagraph2 = 2130968599;

        public static final int time_remaining = 2130968600;

        public static final int title = 2130968601;

        public static final int wifiSettingsButton = 2130968602;
    }

    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 2130903040;

        public static final int unity_static_splash = 2130903041;
    }

    public static final class color {
        public static final int browser_actions_bg_grey = 2130771968;

        public static final int browser_actions_divider_color = 2130771969;

        public static final int browser_actions_text_color = 2130771970;

        public static final int browser_actions_title_color = 2130771971;
    }
}
