/*
 * Decides whether a newer build is available by comparing the installed package's versionCode with
 * a version code read from a JSON file on the update server. hasNewVersion calls getLocalVersion
 * first, then getServerVersion, and compares the two static fields they fill. getServerVersion
 * also sets m_APKURL, which AppUpdateService reads through getAPKURL for its download. This check
 * must therefore run before that download starts.
 */
package com.dorrolin.shihun.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorrolin.shihun.game.FlurryManager;
import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.JniProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateManager {
	private static int m_LocalVersion = 0;
	private static int m_ServerVersion = 0;
	public static String UPDATE_URL = "http://updates.example/client/android/apps/";
	public static String m_APKURL = "https://play.google.com/store/apps/details?id=com.example.game";
	public static String VER_NAME = "/ver.json";
	public static String m_DownloadDir = "app/download";

	public static String getAPKURL(){
		return m_APKURL;
	}
	

	/**
	 * Reloads the base URL, version file name and default package URL from string resources,
	 * builds a per-platform, per-channel JSON file name, fetches it, and reads verCode and the
	 * package URL from the first array element. Any exception returns false. An empty array still
	 * returns true and keeps the previous m_ServerVersion, so with the initial 0 no update is
	 * reported.
	 */
	private static boolean getServerVersion()
    {
		UPDATE_URL = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_url"));
		VER_NAME = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.verfile_name"));
		m_APKURL = UPDATE_URL+GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.apkName"));
		HttpURLConnection httpConnection = null;
		try {
			String platform = JniProxy.getPlatformID();
			String update_need_select = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_need_select"));
			String channelidtiger = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.channel_id_tiger"));
			String channelid = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.channel_id"));
			String channel = "";
			// A non-empty channel_id_tiger is appended after an underscore, e.g. channel_id "a"
			// and tiger "b" give "a_b", otherwise just "a".
			if(!channelidtiger.equals("")){
				channel = "_"+channelidtiger;
			}
			// Any value other than "1" selects the b variant of the file name.
			if(update_need_select.equals("1")){
				update_need_select = "s";
			}else{
				update_need_select = "b";
			}
			channel = channelid+channel;
			// e.g. plat_<platform>_<s|b>_cid_<channel>.json
			String jsonname = "plat_"+platform+"_"+update_need_select+"_cid_"+channel+".json";
			Log.d("UPDATE_JSON", jsonname);
            httpConnection = (HttpURLConnection) new URL(UPDATE_URL+jsonname)
                    .openConnection();
            httpConnection.setConnectTimeout(10 * 1000);
            httpConnection.setReadTimeout(20 * 1000);
            // Status 4xx or 5xx becomes an exception so the outer catch returns false.
            if (httpConnection.getResponseCode() / 100 == 4
                        || httpConnection.getResponseCode() / 100 == 5)
                throw new Exception("fail!");
            InputStream is = httpConnection.getInputStream();
            // The body is decoded as GBK and appended one char at a time until read returns -1.
            InputStreamReader reader = new InputStreamReader(is, "gbk");
            
            String out = "";
            while (true) {
                int data = reader.read();
                if (data != -1) {
                    out = out + (char) data + "";

                    continue;
                } else
                    break;
            }
				
			
			JSONArray array = new JSONArray(out);
			if(array.length()>0)
			{
				JSONObject version=array.getJSONObject(0);
				try
				{
					m_ServerVersion = Integer.parseInt(version.getString("verCode"));
					// A key prefixed with the app's channel id overrides the shared apkurl entry,
					// e.g. channel "x" looks for "x_apkurl" first.
					String urlKey = (GameApp.getApp().getChannelId() + "_apkurl");
					if (version.has(urlKey)) {
						m_APKURL = version.getString(urlKey);
					} else {
						m_APKURL = version.getString("apkurl");
					}
				}catch (Exception e) {
					e.printStackTrace();
					// A missing or non-numeric verCode, or a missing URL key, sets the version to
					// -1 even if verCode parsed, and restores the resource-built package URL.
					m_ServerVersion=-1;
					m_APKURL = UPDATE_URL+GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.apkName"));
					return false;
				}
			}
           
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (httpConnection != null)
                httpConnection.disconnect();
        }
		FlurryManager.LogEvent("EVENT_APPUPDATEMANAAGER_GETSERVERVERSION_RETURNTRUE");
		return true;
    }
	
	/**
	 * Returns the installed versionCode and stores it in m_LocalVersion, or 0 when the package
	 * lookup throws.
	 */
	public static int LocalVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
			.getPackageInfo(context.getPackageName(), 0);
			m_LocalVersion = packageInfo.versionCode;
			
		}catch(Exception e)
		{
			m_LocalVersion = 0;
			e.printStackTrace();
		}
		return m_LocalVersion;
	}
	/**
	 * Same lookup as LocalVersion, but on failure it keeps the previous m_LocalVersion and still
	 * returns true, so its result never stops hasNewVersion.
	 */
	public static boolean getLocalVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
			.getPackageInfo(context.getPackageName(), 0);
			m_LocalVersion = packageInfo.versionCode;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		FlurryManager.LogEvent("EVENT_APPUPDATEMANAGER_GETLOCALVERSION_SUCCESS");
		return true;
	}
	
	
    public static boolean hasNewVersion(Context context) {    
        // Short-circuit order matters: the server request runs only after the local version is
        // stored. For example, local 12 and server 13 give true, while server -1 or an equal code
        // gives false.
        return getLocalVersion(context) && getServerVersion() && (m_ServerVersion > m_LocalVersion);
    }
}
