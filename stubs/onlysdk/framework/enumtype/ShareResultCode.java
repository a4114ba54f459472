/*
 * Stand-in (not the real onlysdk framework): the results of a share, as a ShareResultListener
 * hears them; the game's listener reads none of them.
 */
package onlysdk.framework.enumtype;

public enum ShareResultCode {
}
