/*
 * Stand-in (not the real onlysdk framework): the results of a share, as a ShareResultListener
 * hears them.
 */
package onlysdk.framework.enumtype;

public enum ShareResultCode {
	kShareSuccess,
	kShareFail
}
