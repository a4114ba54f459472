package com.dorrolin.shihun.game;

/**
 * The bridge between the engine and the Java side: the engine calls the static methods, and the
 * natives are the engine's own handlers of the platform's results.
 */
public class JniProxy {
	private static ChannelPlatformInterface m_platform = null;

	static void setPlatform(ChannelPlatformInterface platform) {
		m_platform = platform;
	}

	/** The platform GameApp picked: the engine calls its methods through this. */
	public static ChannelPlatformInterface getPlatform() {
		return m_platform;
	}

	public static String getPlatformID() {
		return m_platform.getPlatformID();
	}

	public static void release() {
		if (m_platform != null) {
			m_platform.release();
		}
	}

	public static native void onLogined(int result);

	public static native void SetPayParam(String param);

	public static native void onLogout();

	public static native void onReturnToLogin();

	public static native void onSelectQQOrWeixin();
}
