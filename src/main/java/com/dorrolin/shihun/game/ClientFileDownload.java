/*
 * File downloads and small JSON POST requests whose results go back to native game code.
 * ClientDownloadFileAsync queues a transfer on a shared 10-thread pool and reports 1 or 0 through
 * OnClientDownloadFileR. ClientDownloadFile fetches over HTTPS on the calling thread, overwrites
 * the target and deletes it on error. The two POST helpers send a JSON body, read the first
 * response line and hand it to a native callback on the game thread. The static map tracks
 * asynchronous downloads still in progress so that failed partial files can be found and deleted.
 */
package com.dorrolin.shihun.game;

import android.util.Log;
import android.widget.Toast;

import com.dorrolin.shihun.update.UpdateEngineActivity;
import com.loopj.wanmei.android.http.AsyncHttpClient;
import com.loopj.wanmei.android.http.BinaryHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

public class ClientFileDownload {
	static ThreadPoolExecutor m_ClientDownloadThreadPool = null;
	static AsyncHttpClient m_ClientDownloadHttpClient = null;
	/**
	 * Maps a file name to its full target path for each asynchronous download still running.
	 */
	static Map<String, String> m_downloadFiles = new HashMap<String, String>();
	
	/**
	 * The client and pool are created on first use and then reused. Each call sets the header,
	 * thread pool and timeout again on the shared client.
	 */
	public static void ClientDownloadFileAsync( String url, String dir, final String fileName, int nTimeout )
	{
		
		 Log.e("clientdownload",url);
		m_downloadFiles.put(fileName, dir + "/" + fileName);
		
		if ( m_ClientDownloadThreadPool == null )
		{
			m_ClientDownloadThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool( 10 );
		}
		
		if ( m_ClientDownloadHttpClient == null )
		{
			m_ClientDownloadHttpClient = new  AsyncHttpClient();
		}
		m_ClientDownloadHttpClient.addHeader("Content-Type", "application/octet-stream");
		m_ClientDownloadHttpClient.setThreadPool( m_ClientDownloadThreadPool );
		m_ClientDownloadHttpClient.setTimeout( nTimeout );
 	 	// The handler writes into dir + "/" and passes the file name back as key. That key indexes
 	 	// m_downloadFiles.
 	 	m_ClientDownloadHttpClient.get( url, new BinaryHttpResponseHandler(fileName, dir + "/") {
            @Override
            public void onSuccess(int code,final  String key) {
                //已下载的文件，需要从下载中的文件名列表移除
            	m_downloadFiles.remove(key);
            	
    			GameApp.mView.gameThreadQueueEvent(new Runnable() {
    			@Override
    			public void run() {
    				GameJNILib.OnClientDownloadFileR(1, fileName);
    			}
            }); 
            }

            @Override
			public void onFailure(Throwable error, final String key) {
				//出错，需要删除已下载的错误文件和下载中的文件名列表移除
            	// Compares the exact class, so only a plain IOException can show the low-space
            	// toast. Subclasses of IOException skip it.
            	if (IOException.class == error.getClass()) {
            		// Only an exception whose text contains the device-full message shows the
            		// low-space toast, using a resource string with a literal fallback.
            		if (error.toString().indexOf("No space left on device") != -1) {
            			String strTips = null;
            			try{
            	  		strTips = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.no_space_tip"));
            			}
            			catch(Exception ee){
            				ee.printStackTrace();
            				strTips =  "\u701b\u6a3a\u504d\u7ecc\u6d2a\u68ff\u6d93\u5d88\u51bb\u951b\ufffd";
            			}
	            		Toast.makeText(GameApp.getApp(), strTips,Toast.LENGTH_SHORT).show();
            		}
				}
            	
				// Partial-file cleanup and the native failure callback run only when key is
				// non-null.
				if( key != null &&  key != "" )
				{
					// Deletes the partial file at the path recorded when the download started.
					if ( m_downloadFiles.get(key) != null )
					{
						String filename = m_downloadFiles.get(key);
						
						File file = new File(filename);
						if (file.exists())
							file.delete();
					}
					
					m_downloadFiles.remove(key);
					NativeCrashManager.SDXLLog("StartDownloadUrl onFailure error=" + error.toString() + ",key = " + key);
					Log.e("wwwwww", "StartDownloadUrl onFailure error=" + error.toString() + ",key = " + key);
					
					// Reports failure (0) to native code on the game thread.
					GameApp.mView.gameThreadQueueEvent(new Runnable() {
						@Override
						public void run() {
							GameJNILib.OnClientDownloadFileR(0, fileName);
						}
	                }); 
				}
			}
			
		});

	}
	/**
	 * Blocks the caller until the file is fully written or an error occurs. On an HTTP error
	 * status or an empty URL it returns without creating the file.
	 */
	public static void ClientDownloadFile( String url, String dir, String fileName, int nTimeout )
	{
		InputStream inputstream = null;
		boolean hasInputStream = false;
		RandomAccessFile cachedfile = null;
		boolean hasCachedFile = false;
		OutputStream output = null;
		boolean hasOutput = false;
		
		String fullPath = dir + "/" + fileName; 
		try {
			
			long size = 0;
			
			// Rebuilds the parent folder from fullPath so that subfolders in fileName are created
			// too. With dir "a/b" and fileName "c/d.bin", dirString is "a/b/c/" and dstfilename is
			// "d.bin".
			String[] dirArray = fullPath.split("/");
			
			String dirString = "";
			for(int index = 0; index < dirArray.length-1; index++){
				dirString +=  dirArray[index] + "/";
			}
			File file = new File( dirString );
			if( !file.exists() )
				file.mkdirs();
			
			// coverIP is empty, so newUrl is always url here.
			String coverIP = "";
			String newUrl;
			if (coverIP.equals(""))
				newUrl = url;
			else
				newUrl = url.replace("", coverIP);
			
			if (newUrl.equals("")) {
				return;
			}
			
		    // The cast needs an HTTPS URL; any other scheme throws and goes to the catch block.
		    HttpsURLConnection urlconn = (HttpsURLConnection) new URL( newUrl ).openConnection();
		    urlconn.setRequestMethod("GET");
		    urlconn.setDoOutput(false);
		    urlconn.setRequestProperty("Content-Type", "application/octet-stream");
		    urlconn.setConnectTimeout(10000);
		    urlconn.setReadTimeout(10000);
			urlconn.setRequestProperty("User-Agent","");
		   
			// size is 0, so no Range header is sent and the whole file is requested.
			if ( size != 0 ) {
				 NativeCrashManager.SDXLLog("start size = " + size);
	    		 urlconn.addRequestProperty("Range", "bytes=" + size +"-");
			}
			
		    urlconn.connect();
		    int status = urlconn.getResponseCode();
			String resonseMes = urlconn.getResponseMessage();
			 NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + url + ",dst = " + fullPath + ",status = " + String.valueOf(status) + ", response =" + resonseMes );
			// Treats any 4xx or 5xx response as failure. For example, 404 / 100 is 4.
			if (( status / 100 == 4 ) || ( status / 100 == 5 )) {
				 Log.e("filedownload","status: " + status + " " + resonseMes );
				 
				 return;
			}
			
			inputstream = urlconn.getInputStream();
			hasInputStream = true;   
			
			String dstfilename = dirArray[ dirArray.length-1 ];
			File dstFile = new File( dirString, dstfilename );

			// Removes any old copy so the download starts from an empty file. If createNewFile
			// fails, touch tries again.
			if(size == 0){
				try {
					 NativeCrashManager.SDXLLog("create dstFile");
						if (dstFile.exists()) {
							UpdateEngineActivity.RemoveDir(dirString + "/" + dstfilename);
						}
					dstFile.createNewFile(); 
				}catch ( Exception e) {
					 NativeCrashManager.SDXLLog("createNewFile failed!");
					if (!dstFile.exists()) {
						 NativeCrashManager.SDXLLog("FileUtils.touch ");
						FileUtils.touch(dstFile);
					}
					e.printStackTrace();
				}
			}	

			RandomAccessFile fos = new RandomAccessFile(dstFile, "rw");
			cachedfile = fos;
			hasCachedFile = true;
			fos.seek(size);

			byte[] buffer = new byte[40960]; 			
		    // Copies in 40960-byte chunks until read returns -1 at end of stream.
		    while (true) {  
		        int length = inputstream.read(buffer);  
		        if (length <= 0) {
		        	break;
		        } else {
		        	fos.write(buffer, 0, length); 
		        }
			}
			fos.close();		
		} catch (Exception e) {
        	// Same device-full check as the async path, and this one also logs the event to
        	// Flurry.
        	if (IOException.class == e.getClass()) {
        		if (e.toString().indexOf("No space left on device") != -1) {
        			String strTips = null;
        			try{
        	  		strTips = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.no_space_tip"));
        			}
        			catch(Exception ee){
        				ee.printStackTrace();
        				strTips = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff01";
        			}
            		Toast.makeText(GameApp.getApp(), strTips,Toast.LENGTH_SHORT).show();
        			FlurryManager.LogEventException("EVENT_NO_SPACE_LEFT_ON_DEVICE", e);
        		}
			}
			
			// Renames the partial file to a unique timestamped name before deleting it, so a
			// failed download never leaves data at the target path.
			File dstFile = new File(fullPath);
	        if(dstFile.exists()) {
		        File temp = new File(dstFile.getAbsolutePath() + System.currentTimeMillis());
		        dstFile.renameTo(temp);
		        temp.delete(); 
	        }
			
			 NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + url + ",dst = " + fullPath + ",exception = " + e.toString() );
			e.printStackTrace(); 
		}
		finally {
			try {
				// Closes the file and then the response stream; each close error is only printed.
				if (hasCachedFile) {
					cachedfile.close();
					hasCachedFile = false;
				}
				if (hasInputStream) {
					inputstream.close();
					hasInputStream = false;
				}
				if ( hasOutput ) {
					output.close();
					hasOutput = false;
				}
				
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}	
		
	}

	/**
	 * Sends content as a JSON POST on the calling thread with 5-second connect and read timeouts.
	 * Only the first response line reaches OnSameGameInfo. On any exception no callback is made.
	 */
	public static void GetSameGameInfo( String urlString, String content ) { 
		
		HttpURLConnection conn = null;
		try{
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();  
			conn.setRequestMethod("POST"); 
			conn.setDoInput(true); // 允许输入流，即允许下载 
			conn.setDoOutput(true); // 允许输出流，即允许上传 
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.connect();
			OutputStreamWriter writer =new OutputStreamWriter(conn.getOutputStream());
			
			    writer.write(content );
			   writer.flush();
		    String lines;
			// readLine gives null for an empty body, and that null is passed on as is.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				lines = reader.readLine();
			reader.close();
			GameApp.mView.gameThreadQueueEvent(new Runnable() {
				@Override
				public void run() {
					GameJNILib.OnSameGameInfo(lines);
				}
        	});
			
		}catch (Exception e) {
			e.printStackTrace(); //输出到控制台
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Works like GetSameGameInfo but runs on the calling thread too. para is passed back with the
	 * response so native code can tell which request it answers.
	 */
	public static void GetJsonDataFromURLASY( String urlString, final String para, String content ) { 
		
		HttpURLConnection conn = null;
		try{
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();  
			conn.setRequestMethod("POST"); 
			conn.setDoInput(true); // 允许输入流，即允许下载 
			conn.setDoOutput(true); // 允许输出流，即允许上传 
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.connect();
			OutputStreamWriter writer =new OutputStreamWriter(conn.getOutputStream());
			
			    writer.write(content );
			   writer.flush();
		    String lines;
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				lines = reader.readLine();
			reader.close();
			GameApp.mView.gameThreadQueueEvent(new Runnable() {
				@Override
				public void run() {
					GameJNILib.OnGetJsonDataCallBack(lines, para);
				}
        	});
			
		}catch (Exception e) {
			e.printStackTrace(); //输出到控制台
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
