/*
 * Bridges the game's Lua scripts and a channel SDK class that is looked up by name at run time.
 * init stores the activity, finds that class and runs its setup methods. registerFunction maps the
 * game's call names to static SDK methods, and AF_CallFunction invokes them on the UI thread.
 * Answers come back as numbered messages to a main-looper handler, which turns them into result
 * strings for the Lua function whose ID was stored last.
 */
package com.zenvenor.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Link between the game's Lua scripts, the support activities and the channel class SDK: keeps the
 * game's values, runs the SDK's registered functions and answers the game through numbered messages.
 */
public class AFSDK {
	private static final String TAG = "AFSDK";
	private static final String SDK_CLASS = "com.zenvenor.sdk.SDK";
	private static final int WHAT_INITSDK = 2001;
	private static final int WHAT_SHOWAGREEMENT = 2003;

	private static AFSDK instance;
	/**
	 * Set to true only when init finds the SDK class; nothing here sets it back to false.
	 */
	public static boolean isAttachSDK = false;
	/** The game's Lua function that results go to. */
	public static int functionID;

	private Activity mContext;
	private Class<?> sdkClass;
	/**
	 * A later setValue replaces the earlier value, and getValue gives null for a key that was
	 * never set.
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	/**
	 * Call names such as Fun_Init map to the names of public static no-argument methods of the SDK
	 * class.
	 */
	private final Map<String, String> functions = new HashMap<String, String>();
	/**
	 * Messages are handled on the UI thread, whichever thread sends them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			doHandleMessage(msg);
		}
	};

	public static AFSDK getInstance() {
		if (instance == null) {
			instance = new AFSDK();
		}
		return instance;
	}

	/**
	 * The activity is stored before the class lookup, so getContext works even without an SDK.
	 * globalInit always runs before androidOnCreate.
	 */
	public void init(Activity activity) {
		mContext = activity;
		try {
			sdkClass = Class.forName(SDK_CLASS);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "no SDK class " + SDK_CLASS);
			return;
		}
		isAttachSDK = true;
		invoke("globalInit");
		invoke("androidOnCreate");
	}

	public Context getContext() {
		return mContext;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void registerFunction(String funName, String methodName) {
		functions.put(funName, methodName);
	}

	public static void AF_SetValue(String key, String value) {
		getInstance().setValue(key, value);
	}

	/** Called by the game's scripts through the Lua bridge; the result goes to functionID. */
	public static void AF_CallFunction(String funName, int functionID) {
		// One ID is shared by all calls, so an answer that arrives after a newer call goes to the
		// newer caller's function.
		AFSDK.functionID = functionID;
		getInstance().callFunction(funName);
	}

	public static void AF_Init() {
		getInstance().callFunction("Fun_Init");
	}

	private void callFunction(String funName) {
		// An unknown name is only logged, and the game gets no answer for that call.
		final String methodName = functions.get(funName);
		if (methodName == null) {
			Log.w(TAG, "no function registered as " + funName);
			return;
		}
		Log.d(TAG, "AF_CallFunction " + funName + " -> " + methodName);
		// runOnUiThread runs the method at once when already on the UI thread and posts it
		// otherwise.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invoke(methodName);
			}
		});
	}

	private void invoke(String methodName) {
		try {
			// getMethod finds only public methods with no parameters, and invoke(null) needs a
			// static one. Any failure, including an exception thrown by the SDK method or a null
			// sdkClass when init found no class, is logged and swallowed.
			sdkClass.getMethod(methodName).invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "SDK." + methodName + " failed", e);
		}
	}

	public void sendEmptyMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	public void sendMessageDelayed(int what, Bundle data, long delay) {
		Message msg = mHandler.obtainMessage(what);
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, delay);
	}

	public void ToastMessage(final String text) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Whether the app holds READ_PHONE_STATE. */
	public static boolean getJurisdiction() {
		return getInstance().mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void doHandleMessage(Message msg) {
		Log.i(TAG, "doHandleMessage msg: " + msg);
		switch (msg.what) {
			case 1000:
				// Reports the init, then closes the open support screen after 500 ms.
				Cocos2dxSupportClass.supportReturnResult(functionID, "INITRESULT/" + true);
				Cocos2dxSupportActivity.finishActivityDelay(500);
				break;
			case 1002:
				// The uid is read when the message is handled, so Game_Sdk_Uid must be stored
				// before 1002 is sent.
				Cocos2dxSupportClass.supportReturnResult(functionID, "LOGINRESULT/true/" + getValue("Game_Sdk_Uid"));
				break;
			case 1003:
				Cocos2dxSupportClass.supportReturnResult(functionID, "LOGINRESULT/false");
				break;
			case 1006:
				Cocos2dxSupportClass.supportReturnResult(functionID, "CHECKSESSIONRESULT/true");
				break;
			case 1007:
				Cocos2dxSupportClass.supportReturnResult(functionID, "CHECKSESSIONRESULT/false");
				break;
			case 1011: {
				// The flash screen is over: init straight away once the agreement was accepted.
				String key = msg.getData().getString("key");
				// Only the exact string true counts as agreed; an unset key or any other value
				// leads to WHAT_SHOWAGREEMENT.
				boolean agreed = "true".equals(getValue(key));
				Cocos2dxSupportActivity.mHandler.sendEmptyMessage(agreed ? WHAT_INITSDK : WHAT_SHOWAGREEMENT);
			}
			break;
			default:
				break;
		}
	}
}
