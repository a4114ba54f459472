package com.galvano.platform.account.core;

/**
 * How loginByUI signs in: NONE silently with the stored token, LOGIN_UI through the login screen.
 */
public enum JoypleUIType {
	NONE, LOGIN_UI
}
