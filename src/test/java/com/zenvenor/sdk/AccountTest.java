/*
 * Checks the init, login, session, account switch and quit flows of the SDK class against a
 * GameServer running in the test and against MiCommplatform. MiCommplatform's calls are read from
 * its log and answered by hand with answerLogin and answerExit. Lua results come as a growing list
 * in order, so tests count the answers before a call and wait for the list to grow.
 */
package com.zenvenor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Build;
import android.provider.Settings;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.TestGame;
import com.zenvenor.server.GameServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private GameServer server;
	private AppActivity app;

	@Before
	public void startGame() throws Exception {
		server = new GameServer();
		app = TestGame.start().get();
		// The SDK and MobileInfo send their server requests to this url.
		AFSDK.AF_SetValue("Client_Url", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private int loginScreens() {
		// Each opening of the login screen logs miLogin, so the count tells how often login was
		// shown.
		return (int) TestGame.logs("MiCommplatform").stream().filter("miLogin"::equals).count();
	}

	/** Logs in through the login screen and waits for the game's answer; login is allowed again after. */
	private String login(int functionID, MiAccountInfo account) throws Exception {
		// Counting first lets the helper return this login's answer rather than an earlier one.
		final int answers = TestGame.luaResults().size();
		AFSDK.AF_CallFunction("Fun_Login", functionID);
		assertTrue(MiCommplatform.getInstance().answerLogin(0, account));
		TestGame.idleUntil(() -> TestGame.luaResults().size() > answers);
		// The extra second runs the delayed step that ends the login, such as closing the progress
		// dialog.
		shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return TestGame.luaResults().get(answers);
	}

	@Test
	public void initReportsTheMachineCodeOnlyWithThePhonePermission() throws Exception {
		SDK.isGetJurisdiction = false;
		AFSDK.AF_SetValue("Game_ID", "1001");
		AFSDK.AF_SetValue("Channel_ID", "mi");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		// Without READ_PHONE_STATE, init still runs the agreement, id helper and channel setup and
		// answers true, but sends no machine code.
		AFSDK.AF_CallFunction("Fun_Init", 4);
		shadowOf(getMainLooper()).idle();
		assertEquals("onUserAgreed org.cocos2dx.lua.AppActivity", TestGame.logs("MiCommplatform").get(0));
		assertEquals("init org.cocos2dx.lua.AppActivity", TestGame.logs("MsaIdHelper").get(0));
		assertEquals("quick 1001,mi", TestGame.logs("LediDialogd").get(0));
		assertEquals("4 INITRESULT/true", TestGame.luaResults().get(0));
		assertFalse(SDK.isGetJurisdiction);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AFSDK.AF_CallFunction("Fun_Init", 4);
		// The flag is set during the call itself. The report then goes out over HTTP, so the test
		// waits for MobileInfo's log.
		assertTrue(SDK.isGetJurisdiction);
		TestGame.idleUntil(() -> TestGame.logs("MobileInfo").size() == 1);
		assertEquals(1, server.requests.size());
		Map<String, String> request = server.requests.get(0);
		assertEquals("MACHINE_CODE", request.get("operation"));
		// This is the same ANDROID_ID the test stored above.
		assertEquals("a1b2c3", request.get("machine_code"));
		assertEquals(Build.MODEL, request.get("model"));
		assertEquals("!!! sendMachineCode response = {\"status\":1}", TestGame.logs("MobileInfo").get(0));
	}

	@Test
	public void loginIsCheckedByTheGameServer() throws Exception {
		AFSDK.AF_CallFunction("Fun_Login", 5);
		MiCommplatform.getInstance().answerLogin(0, new MiAccountInfo(123456, "s-1"));
		shadowOf(getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("请稍后...", shadowOf(progress).getMessage().toString());
		assertTrue(progress.isShowing());
		// The progress dialog stays up through the server check and closes one second later, as
		// checked below.
		TestGame.idleUntil(() -> !TestGame.luaResults().isEmpty());
		assertEquals("5 LOGINRESULT/true/123456", TestGame.luaResults().get(0));
		assertEquals("123456", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
		assertTrue(TestGame.logs("Operateed").contains("dologin uid=123456 extra="));
		Map<String, String> request = server.requests.get(0);
		assertEquals("/check_uid", request.get("path"));
		assertEquals("123456", request.get("uid"));
		assertEquals("s-1", request.get("session"));
		assertTrue(progress.isShowing());
		shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(progress.isShowing());

		// An empty session is refused by the server; login is allowed again either way.
		assertEquals("5 LOGINRESULT/false", login(5, new MiAccountInfo(123456, "")));
		server.stop();
		assertEquals("5 LOGINRESULT/false", login(5, new MiAccountInfo(123456, "s-1")));
		// One screen per login: the first one plus the two made through the helper.
		assertEquals(3, loginScreens());
	}

	@Test
	public void failedLoginScreensOpenAgainButABusyOneDoesNot() throws Exception {
		// Each of these codes reopens the login screen, so the count rises by two per round: the
		// call's own screen and the reopened one. An answer with code 0 then ends the round.
		for (int code : new int[] {-102, -12, -1}) {
			int before = loginScreens();
			AFSDK.AF_CallFunction("Fun_Login", 6);
			MiCommplatform.getInstance().answerLogin(code, null);
			shadowOf(getMainLooper()).idle();
			assertEquals(before + 2, loginScreens());
			int answers = TestGame.luaResults().size();
			MiCommplatform.getInstance().answerLogin(0, new MiAccountInfo(1, ""));
			TestGame.idleUntil(() -> TestGame.luaResults().size() > answers);
		}
	}

	@Test
	public void aSecondLoginWhileOneRunsOpensNothing() throws Exception {
		AFSDK.AF_CallFunction("Fun_Login", 7);
		// The second call finds a login running and opens nothing.
		AFSDK.AF_CallFunction("Fun_Login", 7);
		assertEquals(1, loginScreens());
		// This code does not reopen the screen and leaves the login counted as running, so the
		// switch below opens nothing either.
		MiCommplatform.getInstance().answerLogin(-18006, null);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, loginScreens());
		AFSDK.AF_CallFunction("Fun_SwitchAccount", 7);
		assertEquals(1, loginScreens());
		// The login that was running would reset the guard when it ends; none runs here.
		Field flag = SDK.class.getDeclaredField("flag");
		flag.setAccessible(true);
		flag.setBoolean(null, true);
	}

	@Test
	public void sessionIsCheckedWithTheLastLogin() throws Exception {
		login(8, new MiAccountInfo(123456, "s-1"));
		AFSDK.AF_CallFunction("Fun_CheckSession", 8);
		TestGame.idleUntil(() -> TestGame.luaResults().contains("8 CHECKSESSIONRESULT/true"));
		// Index 1, since the login check was request 0.
		Map<String, String> request = server.requests.get(1);
		assertEquals("CHECK_UID", request.get("operation"));
		assertEquals("s-1", request.get("session"));

		login(8, new MiAccountInfo(123456, ""));
		AFSDK.AF_CallFunction("Fun_CheckSession", 8);
		TestGame.idleUntil(() -> TestGame.luaResults().contains("8 CHECKSESSIONRESULT/false"));
		// Once the server stops, the login itself answers false, and the session check after it
		// answers false as well.
		server.stop();
		login(8, new MiAccountInfo(123456, "s-1"));
		int answers = TestGame.luaResults().size();
		AFSDK.AF_CallFunction("Fun_CheckSession", 8);
		TestGame.idleUntil(() -> TestGame.luaResults().size() > answers);
		assertEquals("8 CHECKSESSIONRESULT/false", TestGame.luaResults().get(answers));
	}

	@Test
	public void switchAccountClearsTheUidAndOpensTheLoginScreen() throws Exception {
		login(9, new MiAccountInfo(123456, "s-1"));
		AFSDK.AF_CallFunction("Fun_SwitchAccount", 9);
		// The uid is cleared during the call, before the new login screen is answered.
		assertEquals("", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
		assertEquals(2, loginScreens());
		MiCommplatform.getInstance().answerLogin(0, new MiAccountInfo(1, ""));
		// An empty session fails the server check, so this login answers false.
		TestGame.idleUntil(() -> TestGame.luaResults().contains("9 LOGINRESULT/false"));
	}

	@Test
	public void quitDialogEndsTheGameOnlyWhenThePlayerConfirms() {
		AFSDK.AF_CallFunction("Fun_QuitDialog", 10);
		// Code 0 leaves the game running; 10001 ends it with exit status 0 and finishes the
		// activity.
		MiCommplatform.getInstance().answerExit(0);
		assertFalse(app.isFinishing());
		AFSDK.AF_CallFunction("Fun_QuitDialog", 10);
		assertEquals(0, TestGame.exitStatus(() -> MiCommplatform.getInstance().answerExit(10001)));
		assertTrue(app.isFinishing());
	}
}
