// Stand-in for the channel SDK's start-up, which registers with the channel's servers: logs the call.
package com.qt.ld;

import android.app.Activity;
import android.util.Log;

public class LediDialogd {
	public static void quick(Activity activity, String gameId, String channelId) {
		Log.i("LediDialogd", "quick " + gameId + "," + channelId);
	}
}
