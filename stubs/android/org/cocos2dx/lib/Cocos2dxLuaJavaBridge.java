// Stand-in for the Cocos2d-x Lua bridge: logs the Lua function id and the value, which is what the
// game's script receives.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	/**
	 * Runs no Lua and always returns 0; the engine's method is native.
	 */
	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionId + " " + value);
		return 0;
	}
}
