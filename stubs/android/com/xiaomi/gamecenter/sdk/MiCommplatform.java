// Stand-in for the Xiaomi game-center SDK's sign-in and billing. The login and exit screens keep
// their listener until a caller answers, as the player would; billing answers unpaid unless a
// test's own call set the next answer.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
	private static final String TAG = "MiCommplatform";
	private static final int PAY_UNPAID = -18003;
	private static final MiCommplatform instance = new MiCommplatform();

	private OnLoginProcessListener loginListener;
	private OnExitListner exitListener;
	private int nextPayCode = PAY_UNPAID;

	public static MiCommplatform getInstance() {
		return instance;
	}

	public void onUserAgreed(Activity activity) {
		Log.i(TAG, "onUserAgreed " + activity.getClass().getName());
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		Log.i(TAG, "miLogin");
		loginListener = listener;
	}

	/** The player's answer on the login screen; false when no login screen is open. */
	public boolean answerLogin(int code, MiAccountInfo accountInfo) {
		OnLoginProcessListener listener = loginListener;
		loginListener = null;
		if (listener == null) {
			return false;
		}
		listener.finishLoginProcess(code, accountInfo);
		return true;
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		Log.i(TAG, "miAppExit");
		exitListener = listener;
	}

	/** The player's answer on the exit dialog. */
	public void answerExit(int exitCode) {
		OnExitListner listener = exitListener;
		exitListener = null;
		listener.onExit(exitCode);
	}

	/** Only a test sets this; it holds for the next payment alone. */
	public void setNextPayCode(int code) {
		nextPayCode = code;
	}

	/**
	 * This calls the listener before miUniPay returns, whereas the SDK answers later, once its
	 * payment screen closes.
	 */
	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		Log.i(TAG, "miUniPay " + buyInfo);
		int code = nextPayCode;
		nextPayCode = PAY_UNPAID;
		listener.finishPayProcess(code);
	}

	public void submitRoleData(Activity activity, RoleData data) {
		Log.i(TAG, "submitRoleData " + data);
	}
}
