// Stand-in for the Cocos2d-x engine's activity: no GL view and no native library; the GL thread is
// the calling thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	/**
	 * The engine queues the task on its GL thread instead.
	 */
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
