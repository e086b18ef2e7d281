/*
 * Two helpers for the support screens: one hides the system bars, and the other hands a result
 * string to a Lua callback.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Cocos2dxSupportClass {
	public static void supportSetImmersive(Activity activity) {
		// Content is laid out under the bars so it doesn't resize when they hide, and sticky mode
		// shows them only briefly after a swipe.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** Hands the result to the game's Lua function on the engine's GL thread. */
	public static void supportReturnResult(final int functionID, final String result) {
		((Cocos2dxActivity) AFSDK.getInstance().getContext()).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionID, result);
			}
		});
	}
}
