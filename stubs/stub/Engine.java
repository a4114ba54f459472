/*
 * Stand-in (not the real engine): the native game engine (C++) is not here. The shadows in this
 * folder implement its natives; they keep the volumes they are given and record each call with
 * its arguments, so a run can read back what reached the engine.
 */
package stub;

import java.util.ArrayList;
import java.util.List;

public class Engine {
	private static final List<String> calls = new ArrayList<String>();
	static float systemVolume = 1.0f;
	static float effectsVolume = 1.0f;
	/** What nativeProgressCallBack answers: false leaves the progress to the Java update screen. */
	public static boolean keepDownloading = true;

	static void record(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		synchronized (calls) {
			calls.add(sb.append(')').toString());
		}
	}

	/** Every call so far, as "name(arg, arg)", oldest first. */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
		systemVolume = 1.0f;
		effectsVolume = 1.0f;
		keepDownloading = true;
	}
}
