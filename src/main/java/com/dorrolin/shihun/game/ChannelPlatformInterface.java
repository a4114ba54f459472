/*
 * Contract that each distribution channel's SDK wrapper implements so the game can use one API for
 * login, account state, platform pages, purchases and feature checks. DefaultPlatform is one
 * implementation.
 */
package com.dorrolin.shihun.game;

public interface ChannelPlatformInterface {
	boolean    isLogined();
	boolean    isGuest();
    void    login(String loginType);
    void	loginQQorWeixin(int nQW);
    void    changeAccount();
    String	getSessionId();
    void	guestRegister();
    String	getUserName();			//return empty if no userName
    String	getUserID();
    int		GetLoginType();
    void	enterPlatformCenter();
    void    enterPlatformForum();
    boolean	hasPlatformCenter();
    boolean hasPlatformForum();
    String	getPlatformCenterName();
    String	getPlatformForumName();
    
    void	enterPlatformFeedback();
    boolean hasFeedback();
    String	getPlatformFeedbackName();
    String	getPlatformID();
    String	getChannelID();
    String	getPlatformHockeyAppID();

    void initPurchase();
    /**
     * Starts a payment for one order. The game passes price, currency, server and role with it.
     * Returns an int status.
     */
    int     purchase(String orderId, int amt,
                     String orderString, int productId,
                     float orgPrice, int cardTypeID,
                     String currency, String payDesc,
                     String serverID ,String roleID);

    void    enterService(String userId, String userName, String serverName);
    void release();
    void setValues(String packageName);
    void logoutPlatform();
    void loginGameCallback();
    int	 getPlatformName();
    String getSDKVersion();
    void showPauseScreen();
    boolean showExitScreen();
    
    /**
     * Lets the game ask whether this channel offers a numbered optional feature before it calls
     * into that feature.
     */
    boolean supportFeature(int feature);
    void postinitializeGame();
    void submitExtendDataToSDK(int userId, String userName, final int level, int dbId, String serverName);


}
