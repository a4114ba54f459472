package com.galvano.platform;

/**
 * How the user signed in, with the login type number the servers use.
 */
public enum AuthType {
	GUEST(1), KAKAO(2), JOYPLE(3);

	private final int loginType;

	AuthType(int loginType) {
		this.loginType = loginType;
	}

	public int getLoginType() {
		return loginType;
	}

	/** The type with that login type number, or null. */
	public static AuthType valueOf(int loginType) {
		for (AuthType type : values()) {
			if (type.loginType == loginType) {
				return type;
			}
		}
		return null;
	}
}
