package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleProfile;

/**
 * The signed-in user's data kept in memory: the last profile received.
 */
public class JoypleData {
	private JoypleProfile profile;

	private static final class JoypleDataHolder {
		private static final JoypleData instance = new JoypleData();
	}

	public static JoypleData getInstance() {
		return JoypleDataHolder.instance;
	}

	public JoypleProfile getProfile() {
		return profile;
	}

	public void setProfile(JoypleProfile profile) {
		this.profile = profile;
	}
}
