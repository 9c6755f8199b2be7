package com.obnefen.verne.permissions;

public final class R {

	public static final class drawable {
		public static final int notify_panel_notification_icon_bg = 0x7f030000;
	}

	public static final class id {
		public static final int title = 0x7f040019;
	}

	public static final class string {
		public static final int app_name = 0x7f070000;
	}
}
