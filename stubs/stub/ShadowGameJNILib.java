/* Stand-in (not the real engine): the engine's natives of GameJNILib (see Engine). */
package stub;

import com.dorrolin.shihun.game.GameJNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameJNILib.class)
public class ShadowGameJNILib {
	@Implementation
	public static float getSystemVolum() {
		return Engine.systemVolume;
	}

	@Implementation
	public static void setSystemVolum(float volume) {
		Engine.systemVolume = volume;
		Engine.record("setSystemVolum", volume);
	}

	@Implementation
	public static float getEffectsVolume() {
		return Engine.effectsVolume;
	}

	@Implementation
	public static void setEffectsVolume(float volume) {
		Engine.effectsVolume = volume;
		Engine.record("setEffectsVolume", volume);
	}

	@Implementation
	public static void onStopPlay(int result) {
		Engine.record("onStopPlay", result);
	}

	@Implementation
	public static void OnClientDownloadFileR(int result, String fileName) {
		Engine.record("OnClientDownloadFileR", result, fileName);
	}

	@Implementation
	public static void OnSameGameInfo(String info) {
		Engine.record("OnSameGameInfo", info);
	}

	@Implementation
	public static void OnGetJsonDataCallBack(String json, String para) {
		Engine.record("OnGetJsonDataCallBack", json, para);
	}
}
