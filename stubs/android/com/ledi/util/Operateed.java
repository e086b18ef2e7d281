// Stand-in for the channel SDK's reporting, which goes to the channel's servers: logs each report.
package com.ledi.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Operateed {
	private static final String TAG = "Operateed";

	public static void getChannelInfo(Context context) {
		Log.i(TAG, "getChannelInfo " + context.getPackageName());
	}

	public static void dologin(Activity activity, String uid, String extra) {
		Log.i(TAG, "dologin uid=" + uid + " extra=" + extra);
	}

	public static void roleInfo1(Activity activity, String serverId, String serverName, String roleName,
			String roleId, String roleLevel, String vipLevel, String createTime) {
		Log.i(TAG, "roleInfo1 " + serverId + "," + serverName + "," + roleName + "," + roleId + ","
				+ roleLevel + "," + vipLevel + "," + createTime);
	}

	public static void Payment(Activity activity, String serverId, String serverName, String roleName,
			String roleId, String orderId, String moneyName, int somePrice, Double amount, String desc,
			String cpOrderId, String status) {
		Log.i(TAG, "Payment " + serverId + "," + serverName + "," + roleName + "," + roleId + "," + orderId
				+ "," + moneyName + "," + somePrice + "," + amount + "," + desc + "," + cpOrderId + "," + status);
	}
}
