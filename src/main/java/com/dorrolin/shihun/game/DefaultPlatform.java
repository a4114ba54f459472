/*
 * Fallback channel platform with no SDK behind it: login, account, purchase and page-opening calls
 * do nothing. Queries return fixed values (empty IDs, placeholder names, "supported" for center,
 * forum and feedback), and the channel ID comes from GameApp. isLogin is only ever set to false,
 * so isLogined always reports not logged in.
 */
package com.dorrolin.shihun.game;

import android.app.Activity;

public class DefaultPlatform implements ChannelPlatformInterface{
	private Activity gameActivity = null;
	private boolean isLogin = false;
	
	/**
	 * act is not stored, so gameActivity stays null.
	 */
	public DefaultPlatform(Activity act) {
	}
	
	public boolean isLogined() {
		return isLogin;
	}
	
	public boolean isGuest(){
		return false;
	}
	
	public void login(String loginType) {
	}
	
	public void loginQQorWeixin(int nQW) {
	}
	
	public void changeAccount() {
	}
	
	public String getSessionId() {
		return "";
	}
	
	public void guestRegister() {
	}

	public String getUserName() {
		return "";
	}
	
	public String getUserID() {
		return "";
	}
	
	public void enterPlatformCenter()
    {
		
    }
    
    public void enterPlatformForum()
    {
    	
    }
    
    public boolean hasPlatformCenter()
    {
        return true;
    }
    
    public boolean hasPlatformForum()
    {
        return true;
    }
    
    public String getPlatformCenterName()
    {
        return "default text";
    }
    
    public String getPlatformForumName()
    {
        return "default text";
    }
    
    public void enterPlatformFeedback()
    {
    	
    }
    
    public boolean hasFeedback()
    {
        return true;
    }
    
    public int GetLoginType(){
		return 0;
    }

    public String getPlatformFeedbackName()
    {
        return "问题反馈";
    }
    
    public String getPlatformID() {
    	return "addefault";
    }
    
    public String getChannelID()
    {
        return GameApp.getApp().getChannelId();
    }
    
    public String getPlatformHockeyAppID()
    {
        return "YOUR_HOCKEYAPP_APP_ID";
    }
    
    public void initPurchase() {
    	
    }
    
    public int purchase(String orderId, int amt, String orderString,
    		int productId, float orgPrice, int cardTypeId,
    		String currency, String payDesc, String serverid ,String roleid) {
		// Returns 0 without starting any payment.
		return 0;
	}
    
    public void enterService(String userId, String userName, String serverName) {
    	
    }
    
    public void release() {
    	
    }

	@Override
	public void setValues(String packageName) {
		
	}

	@Override
	public void logoutPlatform() {
		isLogin = false;
	}

	@Override
	public void loginGameCallback() {
		// Marks the user logged out here as well, so the game-login callback never changes the
		// login state.
		isLogin = false;
	}

	@Override
	public int getPlatformName() {
		return 0;
	}

	@Override
	public void showPauseScreen() {
		
	}

	@Override
	public boolean supportFeature(int feature) {
		boolean ret = false;
		// Only feature 1 is reported as supported. Any other value returns false.
		switch (feature) {
		case 1:
			ret = true;
			break;

		default:
			break;
		}
		return ret;
	}

	@Override
	public String getSDKVersion() {
		return "";
	}

	@Override
	public void postinitializeGame() {}

	@Override
	public void submitExtendDataToSDK(int userId, String userName,
			int userLevel, int dbId, String serverName) {
		
	}

	@Override
	public boolean showExitScreen() {
		return false;
	}

}
