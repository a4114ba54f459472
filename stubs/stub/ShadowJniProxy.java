/* Stand-in (not the real engine): the engine's natives of JniProxy (see Engine). */
package stub;

import com.dorrolin.shihun.game.JniProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniProxy.class)
public class ShadowJniProxy {
	@Implementation
	public static void onLogined(int result) {
		Engine.record("onLogined", result);
	}

	@Implementation
	public static void SetPayParam(String param) {
		Engine.record("SetPayParam", param);
	}

	@Implementation
	public static void onLogout() {
		Engine.record("onLogout");
	}

	@Implementation
	public static void onReturnToLogin() {
		Engine.record("onReturnToLogin");
	}

	@Implementation
	public static void onSelectQQOrWeixin() {
		Engine.record("onSelectQQOrWeixin");
	}
}
