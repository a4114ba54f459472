package com.galvano.platform.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries a registration result (RESULT_OK with the registration id under
 * JoyplePushService.PROPERTY_REG_ID) from the messaging services to JoyplePushService.
 */
public class RegistrationResultReceiver extends ResultReceiver {

	public interface IRegistrationReceiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private IRegistrationReceiver _receiver;

	public RegistrationResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(IRegistrationReceiver receiver) {
		_receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (_receiver != null) {
			_receiver.onReceiveResult(resultCode, resultData);
		}
	}
}
