/*
 * Downloads one file from a URL to a local path, and can resume a partial earlier download with an
 * HTTP Range request when bProgress is set. DownloadOneFile picks a downloader by scheme: plain
 * http goes to DownloadOneFileIMPWithHttp and anything else to DownloadOneFileIMP. Both query the
 * remote length through their size helper, then stream the response body into a RandomAccessFile
 * positioned at the resume offset. Progress goes to native code through nativeProgressCallBack,
 * and to UpdateEngineActivity whenever that call returns false. On an exception the partial file
 * is deleted and false is returned.
 */
package com.dorrolin.shihun.update;

import android.util.Log;
import android.widget.Toast;

import com.dorrolin.shihun.game.FlurryManager;
import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.NativeCrashManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

public class FileDownloader {

	/**
	 * Returns false both when src is not a valid URL and when the chosen downloader fails. The
	 * scheme comparison is case-sensitive, so only a lowercase "http" takes the http branch.
	 */
	static boolean DownloadOneFile(String src, String dst,boolean bProgress) {
		boolean bRet = false;
		try {
			URL srcURL = new URL(src);
			if (srcURL.getProtocol().equals("http")) {
				bRet = DownloadOneFileIMPWithHttp(src, dst,bProgress);
			} else  {
				bRet = DownloadOneFileIMP(src, dst,bProgress);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	/**
	 * Returns true unless a 4xx/5xx status or an exception occurs. dst is split on "/": the last
	 * segment is the file name and the rest, each segment followed by a slash, is the directory.
	 * For example, "a/b/c.bin" gives directory "a/b/" and name "c.bin".
	 */
	static boolean DownloadOneFileIMP(String src, String dst,boolean bProgress) {
		Log.d("filedownload", "src: " + src + " dst:" + dst);
		boolean bRet = true;

		InputStream inputstream = null;
		boolean cacheFlag = false;
		RandomAccessFile cachedfile = null;

		boolean outputFlag = false;
		OutputStream output = null;

		try {
			long nCurSize = 0;
			String[] dirArray = dst.split("/");
			String dirString = "";
			for (int i = 0; i < dirArray.length - 1; i++) {
				dirString += dirArray[i] + "/";
			}
			File dir = new File(dirString);
			// A resume offset is taken from an existing dst only when the directory already
			// existed and bProgress is set; a directory created just now cannot hold a partial
			// file.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			else if(bProgress)// 手动补丁更新的时候，已下载过的不需要重复下载
			{
				File dstDirFile = new File(dst);
				if (dstDirFile.exists())  nCurSize = dstDirFile.length();
			}

			
			// A size of 0 (failed query) or -1 (unknown length) is always <= nCurSize, so the
			// download then restarts from zero. A local file at least as long as the remote one is
			// also treated as invalid and fetched again.
			long totalsize = GetDownloadFileSize(src);
			if(totalsize <= nCurSize)
			{
				NativeCrashManager.SDXLLog("DownloadOneFileIMP src = "+ src
						+ ", dst = " + dst +  "already downloaded. File is invalid, need to re-download.");
				nCurSize = 0;
			}
			

			URL url = new URL(src);
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("GET");
			urlconn.setDoOutput(false);
			urlconn.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlconn.setConnectTimeout(90000);
			urlconn.setReadTimeout(90000);
			urlconn.setRequestProperty("User-Agent", "");
			urlconn.setRequestProperty("Accept", "*/*");
			
			if(nCurSize != 0)
			{
				NativeCrashManager.SDXLLog("start size = "+nCurSize);
				String strRangeKey = "bytes=";
				// An offset of 1000 gives "Range: bytes=1000-", which asks for everything from
				// byte 1000 to the end.
				String strRangeValue= strRangeKey + nCurSize + "-";
				urlconn.addRequestProperty("Range", strRangeValue);
			}
			
			urlconn.connect();

			int status = urlconn.getResponseCode();
			String resonseMes = urlconn.getResponseMessage();
			
			NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + src + ",dst = " + dst + ",status = "
					+ String.valueOf(status) + ", response =" + resonseMes);
			
			// Integer division groups statuses by hundreds: 404/100 is 4 and 503/100 is 5. Any
			// client or server error therefore ends the call before a byte is written.
			if (status/100 == 4 || status/100 == 5) {
				Log.e("filedownload", "status: " + status + " " + resonseMes);
				return false;
			}
			// Only 206 confirms that the range was honoured; writing a full body at the old offset
			// would leave the file longer than the remote one.
			if (nCurSize != 0 && status != HttpURLConnection.HTTP_PARTIAL) {
				nCurSize = 0; // the server ignored the range and sends the whole file
			}
			inputstream = urlconn.getInputStream();

			String dstfilename = dirArray[dirArray.length - 1];
			File dstFile = new File(dirString, dstfilename);

			// A fresh start needs an empty file, so any existing one is removed first and no stale
			// bytes remain past the new length. FileUtils.touch is a second attempt at creating
			// the file when createNewFile throws.
			if(nCurSize == 0)
			{
				try {
					NativeCrashManager.SDXLLog("create dstFile");
					if(dstFile.exists())
					{
						UpdateEngineActivity.RemoveDir(dirString + "/" + dstfilename);
					}
					dstFile.createNewFile();
				} catch (Exception e) {
					NativeCrashManager.SDXLLog("createNewFile failed!");
					if(dstFile.exists() == false)
					{
						NativeCrashManager.SDXLLog( "FileUtils.touch " ); 
						FileUtils.touch(dstFile);
					}
					e.printStackTrace();
				}
			} 

			RandomAccessFile fos = new RandomAccessFile(dstFile ,"rw");
			cachedfile = fos;
			cacheFlag = true;
			// Seeking to nCurSize appends after the kept partial data on resume, or writes from
			// the start after a fresh create.
			fos.seek(nCurSize);
			
			// The native side gets the starting offset first and then each chunk length, so it can
			// keep a running total of bytes.
			nativeProgressCallBack((int)nCurSize);
		
			byte[] buffer = new byte[10 * 4096];
			int length = 0;
			// The buffer holds 40960 bytes, and read returns -1 at end of stream, which ends the
			// loop.
			while ((length = inputstream.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
				
				if(bProgress)
				{
					nCurSize += length;
					// The UI is updated only when the native callback returns false. Multiplying
					// by 100L before dividing keeps precision: 5242880 of 10485760 bytes gives 50
					// percent and "5120 kb/10240 kb".
					if(!nativeProgressCallBack(length))
					{
						long nPercent = 100L * nCurSize / totalsize;
						UpdateEngineActivity.NotifyStep((int)nPercent);
						UpdateEngineActivity.NotifyDownLoadSize(String.format(Locale.ENGLISH, "%d kb/%d kb",nCurSize/1024L,totalsize/1024L));
					}
				}
				
			}
			
			fos.close();
		} catch (Exception e) {
			// Only an exception whose class is exactly IOException, not a subclass, is checked for
			// the out-of-space message. When it matches, a toast is shown and the exception is
			// logged as an event.
			if (IOException.class == e.getClass()) {
				if (e.toString().indexOf("No space left on device") != -1) {
					// Used only if the localized no_space_tip resource cannot be loaded.
					String strTips = "\u701b\u6a3a\u504d\u7ecc\u6d2a\u68ff\u6d93\u5d88\u51bb\u951b\ufffd";
					try {
						strTips = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.no_space_tip"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Toast.makeText(GameApp.getApp(), strTips, Toast.LENGTH_SHORT)
							.show();

					FlurryManager.LogEventException(
							"EVENT_NO_SPACE_LEFT_ON_DEVICE", e);
				}
			}
			
			//下载失败，干掉文件
			File dstDelFile = new File(dst);
			// Renames the partial file to its path with the current milliseconds appended, then
			// deletes it, so a later resume does not build on broken data.
			if(dstDelFile.exists())
			{
				File newFile=new File(dstDelFile.getAbsolutePath() + System.currentTimeMillis());
				dstDelFile.renameTo(newFile);
				newFile.delete();
			}
			
			bRet = false;
			NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + src
					+ ",dst = " + dst +  ",exception = "+e.toString());
			e.printStackTrace();
		}

		finally {
			// Closes the file and the response stream whether or not the download succeeded. A
			// close error is only printed and does not change bRet.
			try {
				if (cacheFlag) {
					cachedfile.close();
				}
				if (inputstream != null) {
					inputstream.close();
				}
				if (outputFlag) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bRet;

	}
	
	/**
	 * Native hook that both downloaders feed, first with the start offset and then with each chunk
	 * length. Returning false makes them push progress to UpdateEngineActivity.
	 */
	public static native boolean nativeProgressCallBack(int nSize);

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 获取当前文件的下载地址对应的大小
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	static long GetDownloadFileSize(String src)
	{
		long nRet = 0l;
		HttpsURLConnection conn = null;
		try {
			// getContentLength sends the request. It returns -1 when the length is unknown or does
			// not fit in an int.
			URL url = new URL(src);
			// The cast to HttpsURLConnection needs an https URL; for other schemes it throws, the
			// exception is caught here, and 0 is returned.
			conn = (HttpsURLConnection) url.openConnection();
			nRet = conn.getContentLength(); // 根据响应获取文件大小
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nRet;
	}

	
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 短线重传，支持http之下的断点续传
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	static boolean DownloadOneFileIMPWithHttp(String src, String dst,boolean bProgress) {
		// Follows the same steps as DownloadOneFileIMP, but queries the size through
		// GetDownloadFileSizeWithHttp, whose plain HttpURLConnection accepts http URLs.
		Log.d("filedownload", "src: " + src + " dst:" + dst);
		boolean bRet = true;

		InputStream inputstream = null;
		boolean cacheFlag = false;
		RandomAccessFile cachedfile = null;

		boolean outputFlag = false;
		OutputStream output = null;

		try {
			long nCurSize = 0;
			String[] dirArray = dst.split("/");
			String dirString = "";
			for (int i = 0; i < dirArray.length - 1; i++) {
				dirString += dirArray[i] + "/";
			}
			File dir = new File(dirString);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			else if(bProgress)// 手动补丁更新的时候，已下载过的不需要重复下载
			{
				File dstDirFile = new File(dst);
				if (dstDirFile.exists())  nCurSize = dstDirFile.length();
			}

			
			// As in the https path, an unknown size or an oversized local file resets the offset
			// to zero.
			long totalsize = GetDownloadFileSizeWithHttp(src);
			if(totalsize <= nCurSize)
			{
				NativeCrashManager.SDXLLog("DownloadOneFileIMP src = "+ src
						+ ", dst = " + dst +  "already downloaded. File is invalid, need to re-download.");
				nCurSize = 0;
			}

			String strHttpCDNSrc = "";
			if (!strHttpCDNSrc.equals("")) {
				strHttpCDNSrc = src.replace("", strHttpCDNSrc);
			} else {
				strHttpCDNSrc = src;
			}
			
			if(strHttpCDNSrc.equals(""))
			{
				return false;
			}

			URL url = new URL(strHttpCDNSrc);
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setRequestMethod("GET");
			urlconn.setDoOutput(false);
			urlconn.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlconn.setConnectTimeout(90000);
			urlconn.setReadTimeout(90000);
			urlconn.setRequestProperty("User-Agent", "");
			urlconn.setRequestProperty("Accept", "*/*");
			
			if(nCurSize != 0)
			{
				NativeCrashManager.SDXLLog("start size = "+nCurSize);
				String strRangeKey = "bytes=";
				String strRangeValue= strRangeKey + nCurSize + "-";
				urlconn.addRequestProperty("Range", strRangeValue);
			}
			
			urlconn.connect();

			int status = urlconn.getResponseCode();
			String resonseMes = urlconn.getResponseMessage();
			
			NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + src + ",dst = " + dst + ",status = "
					+ String.valueOf(status) + ", response =" + resonseMes);
			
			if (status/100 == 4 || status/100 == 5) {
				Log.e("filedownload", "status: " + status + " " + resonseMes);
				return false;
			}
			// A 200 reply to a range request carries the whole file, so the write has to start at
			// offset zero.
			if (nCurSize != 0 && status != HttpURLConnection.HTTP_PARTIAL) {
				nCurSize = 0; // the server ignored the range and sends the whole file
			}
			inputstream = urlconn.getInputStream();

			String dstfilename = dirArray[dirArray.length - 1];
			File dstFile = new File(dirString, dstfilename);

			if(nCurSize == 0)
			{
				try {
					NativeCrashManager.SDXLLog("create dstFile");
					if(dstFile.exists())
					{
						UpdateEngineActivity.RemoveDir(dirString + "/" + dstfilename);
					}
					dstFile.createNewFile();
				} catch (Exception e) {
					NativeCrashManager.SDXLLog("createNewFile failed!");
					if(dstFile.exists() == false)
					{
						NativeCrashManager.SDXLLog( "FileUtils.touch " ); 
						FileUtils.touch(dstFile);
					}
					e.printStackTrace();
				}
			} 

			// "rw" mode opens an existing file without truncating it, which keeps the partial data
			// that the seek resumes after.
			RandomAccessFile fos = new RandomAccessFile(dstFile ,"rw");
			cachedfile = fos;
			cacheFlag = true;
			fos.seek(nCurSize);
			
			nativeProgressCallBack((int)nCurSize);
		
			byte[] buffer = new byte[10 * 4096];
			int length = 0;
			while ((length = inputstream.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
				
				if(bProgress)
				{
					nCurSize += length;
					if(!nativeProgressCallBack(length))
					{
						// Progress uses the size from the HEAD-less GET length query above; the
						// percentage and kb string follow the same arithmetic as the https path.
						long nPercent = 100L * nCurSize / totalsize;
						UpdateEngineActivity.NotifyStep((int)nPercent);
						UpdateEngineActivity.NotifyDownLoadSize(String.format(Locale.ENGLISH, "%d kb/%d kb",nCurSize/1024L,totalsize/1024L));
					}
				}
				
			}
			
			fos.close();
		} catch (Exception e) {
			// The out-of-space check and the cleanup below match the https path, so both schemes
			// leave no partial file after a failure.
			if (IOException.class == e.getClass()) {
				if (e.toString().indexOf("No space left on device") != -1) {
					String strTips = "\u701b\u6a3a\u504d\u7ecc\u6d2a\u68ff\u6d93\u5d88\u51bb\u951b\ufffd";
					try {
						strTips = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.no_space_tip"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Toast.makeText(GameApp.getApp(), strTips, Toast.LENGTH_SHORT)
							.show();

					FlurryManager.LogEventException(
							"EVENT_NO_SPACE_LEFT_ON_DEVICE", e);
				}
			}
			
			//下载失败，干掉文件
			File dstDelFile = new File(dst);
			if(dstDelFile.exists())
			{
				File newFile=new File(dstDelFile.getAbsolutePath() + System.currentTimeMillis());
				dstDelFile.renameTo(newFile);
				newFile.delete();
			}
			
			bRet = false;
			NativeCrashManager.SDXLLog("DownloadOneFileIMP src = " + src
					+ ",dst = " + dst +  ",exception = "+e.toString());
			e.printStackTrace();
		}

		finally {
			try {
				if (cacheFlag) {
					cachedfile.close();
				}
				if (inputstream != null) {
					inputstream.close();
				}
				if (outputFlag) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bRet;

	}
	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 从地址获取当前文件的下载地址对应的大小
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	static long GetDownloadFileSizeWithHttp(String src)
	{
		long nRet = 0l;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(src);
			// Plain HttpURLConnection accepts both http and https URLs; -1 means an unknown or
			// oversized length, and 0 means the query itself failed.
			conn = (HttpURLConnection) url.openConnection();
			nRet = conn.getContentLength(); // 根据响应获取文件大小
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nRet;
	}
	
	/**
	 * Rewrites only the first occurrence of the fixed https asset prefix into the same prefix over
	 * http. URLs without that prefix come back unchanged.
	 */
	static String TransCdnHttpsToHttp(String strHttpsUrl) {
		return strHttpsUrl.replaceFirst("https://files.example/pack/assets", "http://files.example/pack/assets");
	}
}
