package com.alnolin.integrationhub.chrometabs;

public final class R {
    public static final class dimen {
        public static final int browser_actions_context_menu_max_width = 2130837504;

        public static final int browser_actions_context_menu_min_padding = 2130837505;
    }

    public static final class xml {
        public static final int image_share_filepaths = 2131296256;
    }

    public static final class string {
        public static final int copy_toast_msg = 2131165185;

        public static final int fallback_menu_item_copy_link = 2131165186;

        public static final int fallback_menu_item_open_in_browser = 2131165187;

        public static final int fallback_menu_item_share_link = 2131165188;
    }

    public static final class layout {
        public static final int browser_actions_context_menu_page = 2131034112;

        public static final int browser_actions_context_menu_row = 2131034113;
    }

    public static final class id {
        public static final int browser_actions_header_text = 2130968578;

        public static final int browser_actions_menu_item_icon = 2130968579;

        public static final int browser_actions_menu_item_text = 2130968580;

        public static final int browser_actions_menu_items = 2130968581;

        public static final int browser_actions_menu_view = 2130968582;

        public static final int title = 2130968601;
    }

    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 2130903040;
    }

    public static final class color {
        public static final int browser_actions_bg_grey = 2130771968;

        public static final int browser_actions_divider_color = 2130771969;

        public static final int browser_actions_text_color = 2130771970;

        public static final int browser_actions_title_color = 2130771971;
    }
}
