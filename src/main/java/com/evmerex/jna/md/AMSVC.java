/*
 * Pairs each constant with a fixed reverse-DNS style service identifier string, which the
 * constructor stores and getName returns.
 */
package com.evmerex.jna.md;

public enum AMSVC {
	AMSVC_AFC("com.apple.afc"),
	AMSVC_AFC2("com.apple.afc2"),
	AMSVC_BACKUP("com.apple.mobilebackup"),
	AMSVC_CRASH_REPORT_COPY("com.apple.crashreportcopy"),
	AMSVC_DEBUG_IMAGE_MOUNT("com.apple.mobile.debug_image_mount"),
	AMSVC_NOTIFICATION_PROXY("com.apple.mobile.notification_proxy"),
	AMSVC_PURPLE_TEST("com.apple.purpletestr"),
	AMSVC_SOFTWARE_UPDATE("com.apple.mobile.software_update"),
	AMSVC_SYNC("com.apple.mobilesync"),
	AMSVC_SCREENSHOT("com.apple.screenshotr"),
	AMSVC_SYSLOG_RELAY("com.apple.syslog_relay"),
	AMSVC_SYSTEM_PROFILER("com.apple.mobile.system_profiler"),
	AMSVC_SPRINGBOARD_SERVICES("com.apple.springboardservices");
	

	/**
	 * Set once per constant by the constructor and never reassigned afterwards.
	 */
	private String name;

	private AMSVC(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the identifier exactly as listed, e.g. AMSVC_SYSLOG_RELAY yields
	 * "com.apple.syslog_relay".
	 */
	public String getName() {
		return this.name;
	}
}
