package com.galvano.platform.push;

/**
 * The push server's endpoints, under the SDK's API base URL (AbstractRequest takes a url that
 * starts with "/" under Galvano's API host).
 */
public class JoyplePushAPI {
	public static final String GALVANO_PUSH_SETTING_API = "/push/setting";
	public static final String GALVANO_PUSH_SETTING_V2_API = "/push/v2/setting";
	public static final String GALVANO_PUSH_LOGOUT_API = "/push/logout";
	public static final String GALVANO_PUSH_UDATED_STATUS_V2_API = "/push/v2/status/update";
	public static final String GALVANO_PUSH_ON_API = "/push/on";
	public static final String GALVANO_PUSH_OFF_API = "/push/off";
	public static final String GALVANO_PUSH_STATUS_API = "/push/v2/status";
	public static final String GALVANO_PUSH_EACH_SEND_API = "/push/send";
	public static final String GALVANO_PUSH_EACH_SEND_V2_API = "/push/v2/send";
}
