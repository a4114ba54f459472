package com.galvano.platform.push;

/**
 * A device's push registration id and the service (FCM or ADM) it belongs to.
 */
public class RegistrationID {

	public enum TYPE {
		FCM,
		ADM
	}

	private final TYPE _type;
	private final String _registrationId;

	public RegistrationID(TYPE type, String registrationId) {
		_type = type;
		_registrationId = registrationId;
	}

	public String getRegistrationID() {
		return _registrationId;
	}
}
