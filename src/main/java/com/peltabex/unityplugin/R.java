package com.peltabex.unityplugin;

/**
 * Provide a valid R file for Unity variants to compile against.
 */
public final class R {
	public static final class raw{
		public static final int uxm_schema = 0x7f070005;
	}
	public static final class drawable{
		public static final int peltabex_notification_icon = 0x7f0200cd;
	}
}
