package com.dorrolin.shihun.update;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * The resource-update screen: a progress bar and the downloaded size of the files that
 * AsynFileDownloader fetches. The download worker calls the static Notify methods.
 */
public class UpdateEngineActivity extends Activity {
	static UpdateEngineActivity m_instance = null;
	private ProgressBar m_progressBar;
	private TextView m_sizeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_engine);
		m_progressBar = (ProgressBar) findViewById(R.id.update_progress);
		m_sizeText = (TextView) findViewById(R.id.update_size);
		synchronized (AsynFileDownloader.class) {
			m_instance = this;
			if (!AsynFileDownloader.m_progressPending) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (m_instance == this) {
			m_instance = null;
		}
		super.onDestroy();
	}

	/** Sets the progress bar to nPercent (0..100). */
	public static void NotifyStep(final int nPercent) {
		final UpdateEngineActivity activity = m_instance;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.m_progressBar.setProgress(nPercent);
			}
		});
	}

	/** Shows the downloaded size, e.g. "12 kb/40 kb". */
	public static void NotifyDownLoadSize(final String strSize) {
		final UpdateEngineActivity activity = m_instance;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.m_sizeText.setText(strSize);
			}
		});
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void RemoveDir(String path) {
		if (path != null && path.length() > 0) {
			FileUtils.deleteQuietly(new File(path));
		}
	}

	/**
	 * The folder downloaded assets go to: "assets" in the app's external files folder, or null
	 * when there is no external storage.
	 */
	public static String getAssetsOutDir() {
		File dir = GameApp.getApp().getExternalFilesDir(null);
		return dir == null ? null : dir.getAbsolutePath() + "/assets";
	}
}
