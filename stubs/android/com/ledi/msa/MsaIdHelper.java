// Stand-in for the channel SDK's device-id helper, which reports to the channel's servers: logs the call.
package com.ledi.msa;

import android.app.Activity;
import android.util.Log;

public class MsaIdHelper {
	private static final MsaIdHelper instance = new MsaIdHelper();

	public static MsaIdHelper getInstance() {
		return instance;
	}

	public void init(Activity activity) {
		Log.i("MsaIdHelper", "init " + activity.getClass().getName());
	}
}
