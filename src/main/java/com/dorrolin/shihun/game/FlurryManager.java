package com.dorrolin.shihun.game;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Set;

/**
 * Game events for Flurry analytics.
 */
public class FlurryManager {
	private static final Set<String> m_loggedOnce = new HashSet<String>();

	public static void init(Context context, String apiKey) {
		new FlurryAgent.Builder().withLogEnabled(false).build(context, apiKey);
	}

	public static void LogEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public static void LogEventException(String event, Throwable e) {
		FlurryAgent.onError(event, String.valueOf(e.getMessage()), e);
	}

	/** Logs the event the first time it is given in this run only. */
	public static void LogEventOnce(String event) {
		synchronized (m_loggedOnce) {
			if (!m_loggedOnce.add(event)) {
				return;
			}
		}
		LogEvent(event);
	}
}
