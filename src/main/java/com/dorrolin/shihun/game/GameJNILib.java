package com.dorrolin.shihun.game;

/**
 * Natives that the engine library implements.
 */
public class GameJNILib {
	public static native float getSystemVolum();

	public static native void setSystemVolum(float volume);

	public static native float getEffectsVolume();

	public static native void setEffectsVolume(float volume);

	public static native void onStopPlay(int result);

	public static native void OnClientDownloadFileR(int result, String fileName);

	public static native void OnSameGameInfo(String info);

	public static native void OnGetJsonDataCallBack(String json, String para);
}
