/*
 * Path constants appended to the API base URL and handed to JoypleAppRequest by Joyple. LOGIN_URI
 * serves both guest and email sign-in, and the two are told apart by the login_type parameter.
 */
package com.galvano.platform.account;

/**
 * Account API paths (under Galvano's API base URL) for sign-in and account checks.
 */
public class GalvanoAccounts {
	public static final String LOGIN_URI = "/account/login";
	public static final String TOKEN_LOGIN_URI = "/account/token";
	public static final String LOGOUT_URI = "/account/logout";
	public static final String ADVERTISING_ID_URI = "/account/adid";
	public static final String FIND_PW_URI = "/account/find_pw";
	public static final String ACCOUNT_CHECK_URI = "/account/check";
	public static final String PASSWORD_CHECK_URI = "/account/pw_check";
	public static final String PASSWORD_CHANGE_URI = "/account/pw_change";
	public static final String AUTH_EMAIL_SEND_URI = "/account/auth_email";
	/**
	 * Also used by the profile screen to link an email account to the signed-in user.
	 */
	public static final String THIRD_PARTY_ACCOUNT_LINK_URI = "/account/link";
}
