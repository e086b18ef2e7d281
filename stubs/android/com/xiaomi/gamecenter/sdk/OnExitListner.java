// Stand-in for the Xiaomi game-center SDK's exit-dialog callback.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
	void onExit(int exitCode);
}
