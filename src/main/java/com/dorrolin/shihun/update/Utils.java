package com.dorrolin.shihun.update;

import android.app.Activity;

public class Utils {
	/** The activity in front; GameApp keeps it current. */
	public static Activity currentActivity = null;
}
