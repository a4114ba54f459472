/*
 * Static voice-chat helper whose state is shared across all callers. InitInfo must run before any
 * record, play or download call: it deletes the previous audio folder, recreates an empty "voice"
 * folder and stores its path in audioFileDirectory, and every clip path is built from that path
 * plus a key and ".amr". Record and download requests put their paths and an operator type in
 * shared static fields, then pass the type to VoiceOperator. Playback mutes the game's music and
 * effects, and StopPlayingAudioRecording puts them back. Every native volume or playback call is
 * queued onto the game thread through GameApp.mView.
 */
package com.dorrolin.shihun.game;

import android.app.Activity;
import android.util.Log;

import com.dorrolin.shihun.update.UpdateEngineActivity;

import java.io.File;

public class ArcVoiceManager {
	public static final String ARC_APP_ID = "YOUR_ARC_APP_ID";
	public static GameApp mainActivity;
	public static final int VOICE_OPERATOR_RECORD = 1;
	public static final int VOICE_OPERATOR_DOWNLOAD = 2;
	public static final int VOICE_OPERATOR_TRANS = 3;
	/**
	 * Holds the same path as audioFileDirectory once InitInfo has run.
	 */
	private static String mFoldPath;
	public static final String TAG = "ArcVoiceManager";
	public static String userId = "";
	private static String currentRecordingTmfFile;
	private static String uploadedUrl = "";
	public static String uploadFileName = ""; 
	public static String audioFileDirectory =""; 

	private static String onFinishPlayFileName ="";
	public static void setActivity(Activity activity){
		mainActivity = (GameApp)activity;
	}
	private static Boolean mIsOnPause = false;
	/**
	 * Music volume applied while a voice clip plays.
	 */
	private static float initVolume = 0f;
	/**
	 * Music volume saved by ReduceVoice or InitInfo so RestoreVoice can put it back.
	 */
	private static float fMoodSystemVolume = 1.0f;
	
	private static float initEffectsVolume = 0f;
	private static float fEffectsVolume = 1.0f;
	/**
	 * Saves the current music and effects volumes and then sets both to zero, so voice playback is
	 * heard without game audio. It runs on the game thread because it calls into GameJNILib.
	 */
	private static void ReduceVoice(){
		GameApp.mView.gameThreadQueueEvent(new Runnable() {
			
			@Override
			public void run() {
				fMoodSystemVolume = GameJNILib.getSystemVolum();
				GameJNILib.setSystemVolum(initVolume);
				
				fEffectsVolume = GameJNILib.getEffectsVolume();
				GameJNILib.setEffectsVolume(initEffectsVolume);
			}
		});

	}
	/**
	 * Reapplies the volumes saved by ReduceVoice. It is only correct after that method has stored
	 * them.
	 */
	private static void RestoreVoice(){
		GameApp.mView.gameThreadQueueEvent(new Runnable() {
			
			@Override
			public void run() {
				GameJNILib.setSystemVolum(fMoodSystemVolume);
				GameJNILib.setEffectsVolume(fEffectsVolume);
			}
		});

	}
	public static Boolean getmIsOnPause() {
		return mIsOnPause;
	}

	public static void setmIsOnPause(Boolean mIsOnPause) {
		ArcVoiceManager.mIsOnPause = mIsOnPause;
	}
	
	public static void InitInfo(String UserId){
		// Runs before audioFileDirectory is reassigned, so it clears the folder recorded by the
		// previous InitInfo call.
		cleanAllAudioFiles();
		
		ArcVoiceManager.userId  = UserId;
		
		mFoldPath = getStoragePath();
		// Deletes and recreates the folder, so clips from a previous session are gone.
		cleanCacheData(mFoldPath);
		
		audioFileDirectory = getStoragePath();
		
		GameApp.mView.gameThreadQueueEvent(new Runnable() {
			@Override
			public void run() {
				fMoodSystemVolume = GameJNILib.getSystemVolum();
			}
		});
	}
	
	
	public static void JoinSession(String sessionId){
	}
	
	public static void LeaveSession(String sessionId){
	}
	
	public static void SetMicVolume(final int volume){
	}
	
	public static void SetSpeakerVolume(final int volume){
	}
	
	public static void MuteSelf(){
	}
	
	public static void UnMuteSelf(){
	}
	
	public static void MuteOthers(){
	}
	
	public static void UnmuteOthers(){
	}
	
	public static Boolean IsInSession(){
		// TODO return whether in voice session
		return false;
	}
	
	public static void SendAudioMsgToUser(String senddingMessage, String toUserId){
		
	}
	
	public static void SendAudioMsgToGroup(String senddingMessage, String teamId){
	}

	public static void UploadArcAudio(String filePath){
	}
	
	public static void DownloadArcAudioFromUrlAndPlay(String url, String key){
	}
	
	public static void _DownloadArcAudioFromUrl(){
	}
	
	/**
	 * With audioFileDirectory "d" and key "k", the stored path is "d/k.amr". If InitInfo has not
	 * run, the path has no folder prefix.
	 */
	public static void DownloadArcAudioFromUrl(String url, String key){
		String desFilePath = audioFileDirectory + "/" + key + ".amr";
		curDownloadURL = url;
		curStorePath = desFilePath;
		
		CurOperatorType = VOICE_OPERATOR_DOWNLOAD;
		VoiceOperator(CurOperatorType);
	}
	
	public static void StartPlayingAudioRecording(String key){ 
		// Lowers game audio. StopPlayingAudioRecording restores it.
		ReduceVoice();
		String amrfilePath = audioFileDirectory + "/" + key + ".amr";
	}
	
	public static void ApplyStartRecordingVoice(){
	}
   
   public static void _RecordingAudio(){
   }
	
	public static void StartRecordingAudio(String key, String pcmFilePath){
		  // Records the target path for VoiceOperator to use. pcmFilePath is not read here.
		  currentRecordingTmfFile = audioFileDirectory + "/" + key + ".amr";
		  CurOperatorType = VOICE_OPERATOR_RECORD;
		  VoiceOperator(CurOperatorType);
	}
	
	public static void StopPlayingAudioRecording(){
		GameApp.mView.gameThreadQueueEvent(new Runnable() {
			@Override
			public void run() {
				GameJNILib.onStopPlay(0);	
			}
       }); 
		
		// Queued after the stop request, so the saved volumes come back once playback is told to
		// end.
		RestoreVoice();
	}
	
	public static void StopPlayingandResumeMusic(){
	      
    }
	
	public static void StopRecordingAudio(){

	}
	
	public static void CancelRecordingAudio(){

	}
	
	public static void OnStopPlayingAudio(int recordId, String param ){

	}
	
	public static void startVoiceRecognize(String filePath){

	}
	
	public static void _voiceRecognize(){
	}
	
	public static float getRecordingVolume(){
	return 0;
	}
	
    public static void raiseVolume(boolean isShowUI){

    }

    public static void lowVolume(boolean isShowUI){
    	
    }
    
    public static void setVolume(int iVolume){
   	
    }
    
    public static String GetDownLoadUrl(){
    	return uploadedUrl;
    }
    
    public static void cleanAllAudioFiles(){
    	Log.d("ArcVoiceManager", "cleanAllAudioFiles");
		UpdateEngineActivity.RemoveDir(audioFileDirectory);
    }
    
	/**
	 * -1 until a download or record request sets it to VOICE_OPERATOR_DOWNLOAD or
	 * VOICE_OPERATOR_RECORD.
	 */
	public static int CurOperatorType = -1;
	public static String curDownloadURL=""; 
	public static String curStorePath=""; 
	public static String curRecognizedURL = ""; 

    public static String getStoragePath(){
    	// Prefers the update engine's assets output folder and falls back to the app cache, for
    	// example "<assetsOut>/voice".
    	return (UpdateEngineActivity.getAssetsOutDir() != null) ? UpdateEngineActivity.getAssetsOutDir() + "/voice" :
    			GameApp.getApp().getCacheDir() + "/voice";
    }
    /**
     * Leaves an empty folder at path that contains only an "open" marker file. An error while
     * creating the marker is swallowed.
     */
    private static void cleanCacheData( String path ){
    	File dstFile = new File( path );
		if( dstFile.exists() )
		{
			UpdateEngineActivity.RemoveDir( path );
		}
		
		dstFile.mkdirs();
		
		File openfile = new File( path + "/open" );
		try {
			openfile.createNewFile();
		} catch (Throwable e) {
		}
    }
    
    public static void GVoiceTick(){
    }
    
	public static void VoiceOperator(int opType) {
	}
	
	  public static void VoiceApplyCallback(){
	}
}
