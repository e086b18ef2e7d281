/*
 * Helpers for the Robolectric tests. They launch the game activity, build the next requested
 * support screen, read ShadowLog output by tag, wait for work from other threads and catch
 * System.exit.
 */
package com.zenvenor.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as the system would and reads what the game and the stand-ins got. */
public final class TestGame {
	private TestGame() {
	}

	/** Launches AppActivity; the flash screen it asks for is left to startedScreen. */
	public static ActivityController<AppActivity> start() {
		// setup drives the activity through create, start and resume, so AFSDK.init has run when
		// this returns.
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	/** The Cocos2dxSupportActivity that the code asked for last, built from its intent. */
	public static ActivityController<Cocos2dxSupportActivity> startedScreen() {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// request. The controller comes back unbuilt, so the caller picks the lifecycle steps.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Cocos2dxSupportActivity.class, intent);
	}

	/** The messages logged under tag, in order. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the game's Lua functions got, as "functionID result". */
	public static List<String> luaResults() {
		// This relies on the bridge logging each call under its class name.
		return logs("Cocos2dxLuaJavaBridge");
	}

	/** Runs the main looper until the condition holds, for answers that come from other threads. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// After 20 seconds the test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling runs posted callbacks, and the short sleep gives background threads time to
			// post theirs.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs action with System.exit blocked; gives the status it asked for, or -1. */
	public static int exitStatus(Runnable action) {
		final int[] status = {-1};
		SecurityManager previous = System.getSecurityManager();
		// Every permission is allowed except exit, which records the code and throws so the test
		// process keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit blocked");
			}
		});
		try {
			action.run();
		} catch (SecurityException expected) {
		} finally {
			// The previous manager is always restored, even when action throws some other
			// exception.
			System.setSecurityManager(previous);
		}
		// Stays -1 when action never calls System.exit.
		return status[0];
	}
}
