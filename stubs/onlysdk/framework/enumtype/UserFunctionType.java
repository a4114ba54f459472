/*
 * Stand-in (not the real onlysdk framework): the user functions a plug-in may support; the game
 * asks by the position of the function in this list (see OnlySDKUser.isSupportFunction).
 */
package onlysdk.framework.enumtype;

public enum UserFunctionType {
	kUserFuncTypeLogIn,
	kUserFuncTypeEnterPlatformCenter,
	kUserFuncTypeEnterForum,
	kUserFuncTypeEnterFeedback,
	kUserFuncTypeEnterService,
	kUserFuncTypeAntiAddictionQuery,
	kUserFuncTypeRealNameRegister,
	kUserFuncTypeGuestRegister
}
