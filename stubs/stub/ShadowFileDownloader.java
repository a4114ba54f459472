/* Stand-in (not the real engine): the engine's native of FileDownloader (see Engine). */
package stub;

import com.dorrolin.shihun.update.FileDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileDownloader.class)
public class ShadowFileDownloader {
	@Implementation
	public static boolean nativeProgressCallBack(int nSize) {
		Engine.record("nativeProgressCallBack", nSize);
		return Engine.keepDownloading;
	}
}
