package com.galvano.platform.account.net;

/**
 * Account API paths (under Galvano's API base URL) for a signed-in user's profile changes.
 */
public class JoypleApp {
	public static final String EMAIL_CHANGE_URI = "/account/email_change";
	public static final String PROFILE_IMG_CHANGE_URI = "/account/profile_img";
	public static final String NICKNAME_CHANGE_URI = "/account/nickname";
	public static final String GREETING_CHANGE_URI = "/account/greeting";
	public static final String ADDITIONAL_INFO_CHANGE_URI = "/account/additional";
}
