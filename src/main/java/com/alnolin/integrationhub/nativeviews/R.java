package com.alnolin.integrationhub.nativeviews;

public final class R {
    public static final class string {
        public static final int app_name = 2131165184;
    }

    public static final class id {
        public static final int title = 2130968601;
    }

    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 2130903040;
    }
}
