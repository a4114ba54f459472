/*
 * Holds the one active session in a static field. open and close replace that session wholesale
 * rather than change it, so a session object a caller kept keeps its old state and token. Joyple
 * opens it after a sign-in answer and closes it when sign-in fails or the user signs out,
 * withdraws or merges.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.AuthType;
import com.galvano.platform.account.exception.JoypleException;

/**
 * The signed-in state: OPEN with its access token and auth type after a sign-in, CLOSED otherwise.
 */
public class JoypleSession {

	public enum State {
		OPEN, CLOSED
	}

	public interface JoypleStatusCallback {
		void callback(JoypleSession session, State state, JoypleException exception);
	}

	private static JoypleSession activeSession = new JoypleSession();

	private State state = State.CLOSED;
	private String accessToken;
	private AuthType authType;

	public static JoypleSession getActiveSession() {
		return activeSession;
	}

	/**
	 * Package-private, so only core code such as Joyple's sign-in answer can open a session.
	 */
	static JoypleSession open(String accessToken, AuthType authType) {
		JoypleSession session = new JoypleSession();
		session.state = State.OPEN;
		session.accessToken = accessToken;
		session.authType = authType;
		activeSession = session;
		return session;
	}

	static JoypleSession close() {
		activeSession = new JoypleSession();
		return activeSession;
	}

	public State getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public AuthType getAuthType() {
		return authType;
	}

	void setAuthType(AuthType authType) {
		this.authType = authType;
	}
}
