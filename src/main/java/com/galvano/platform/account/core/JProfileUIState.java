package com.galvano.platform.account.core;

/**
 * How the profile screen (Joyple.showProfileByUI) ended: CLOSE when the user just left it,
 * WITHDRAW after the account was withdrawn, DUPLICATE_ACCOUNT when the email account the user
 * linked belongs to another user; its data is then the server's
 * {"account_id","userkey","dup_type"}.
 */
public class JProfileUIState {

	public enum UIStateType {
		CLOSE, WITHDRAW, DUPLICATE_ACCOUNT
	}

	private final UIStateType uiStateType;
	private final String uiStateData;

	JProfileUIState(UIStateType uiStateType, String uiStateData) {
		this.uiStateType = uiStateType;
		this.uiStateData = uiStateData;
	}

	public UIStateType getUiStateType() {
		return uiStateType;
	}

	public String getUiStateData() {
		return uiStateData;
	}
}
