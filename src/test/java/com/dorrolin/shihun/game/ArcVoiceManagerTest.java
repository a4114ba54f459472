/*
 * Runs ArcVoiceManager in a started GameApp against the Engine stub, checking how InitInfo
 * prepares the voice folder, the volume calls around playback, and the storage path and operation
 * type set by a download and a recording.
 */
package com.dorrolin.shihun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Engine;

@RunWith(RobolectricTestRunner.class)
public class ArcVoiceManagerTest {

	@Test
	public void voiceFolderVolumesAndOperations() throws Exception {
		Engine.reset();
		Robolectric.buildActivity(GameApp.class).setup();
		File voice = new File(ArcVoiceManager.getStoragePath());
		// A stale file in a subfolder shows that InitInfo removes old content from the voice
		// folder while creating the "open" file.
		File old = new File(voice, "old/m.amr");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());

		ArcVoiceManager.InitInfo("u1");
		assertTrue(new File(voice, "open").isFile());
		assertFalse(old.getParentFile().exists());

		ArcVoiceManager.StartPlayingAudioRecording("m1");
		ArcVoiceManager.StopPlayingAudioRecording();
		// Engine calls are made on the game thread, so the queued countdown marks the point after
		// which the playback calls queued before it have run.
		final CountDownLatch drained = new CountDownLatch(1);
		GameApp.mView.gameThreadQueueEvent(drained::countDown);
		assertTrue(drained.await(5, TimeUnit.SECONDS));
		// Playback mutes system and effects volume, and stopping reports code 0 before both
		// volumes are set back to 1.0.
		assertEquals(Arrays.asList("setSystemVolum(0.0)", "setEffectsVolume(0.0)", "onStopPlay(0)",
				"setSystemVolum(1.0)", "setEffectsVolume(1.0)"), Engine.calls());

		ArcVoiceManager.DownloadArcAudioFromUrl("http://files.example/client/v.amr", "k1");
		// A download targets <voice folder>/<key>.amr, e.g. key k1 gives k1.amr.
		assertEquals(voice.getPath() + "/k1.amr", ArcVoiceManager.curStorePath);
		assertEquals(ArcVoiceManager.VOICE_OPERATOR_DOWNLOAD, ArcVoiceManager.CurOperatorType);
		ArcVoiceManager.StartRecordingAudio("r1", "");
		assertEquals(ArcVoiceManager.VOICE_OPERATOR_RECORD, ArcVoiceManager.CurOperatorType);
	}
}
