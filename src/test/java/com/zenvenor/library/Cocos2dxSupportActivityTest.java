/*
 * Drives the web page and update screens and the delayed close through Robolectric. Each test asks
 * the code to open a screen, builds the activity from the recorded intent, presses its buttons and
 * checks what was loaded, started or finished. System.exit is caught through TestGame.exitStatus,
 * and the download test serves a real file from a local HTTP server.
 */
package com.zenvenor.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxSupportActivityTest {
	private AppActivity app;

	@Before
	public void startGame() {
		app = TestGame.start().get();
		// AppActivity.onCreate already asked for the flash screen, and clearing that request lets
		// startedScreen pick up only the screen the test opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private Cocos2dxSupportActivity openWebPage(String url) {
		// setup runs create, start and resume, so the page is loaded before the test looks at it.
		Cocos2dxSupportActivity.createWebViewActivity(app, url);
		return TestGame.startedScreen().setup().get();
	}

	/**
	 * Walks down from the content root by child index; for example, 0 then 1 reaches the WebView.
	 * The cast is unchecked, so a wrong path fails with ClassCastException where the result is
	 * used.
	 */
	private static <T extends View> T child(Cocos2dxSupportActivity screen, int... path) {
		View view = screen.findViewById(android.R.id.content);
		for (int index : path) {
			view = ((ViewGroup) view).getChildAt(index);
		}
		@SuppressWarnings("unchecked") T found = (T) view;
		return found;
	}

	@Test
	public void webPageLoadsItsUrlAndGoesBackThroughItsHistory() {
		WebView asset = child(openWebPage("assets/help.html"), 0, 1);
		// A path under assets is loaded from the packaged assets, not from the network.
		assertEquals("file:///android_asset/help.html", shadowOf(asset).getLastLoadedUrl());

		Cocos2dxSupportActivity page = openWebPage("http://127.0.0.1/news.html");
		WebView webView = child(page, 0, 1);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://127.0.0.1/news.html", shadow.getLastLoadedUrl());
		// Returning true means the screen handles the link itself and loads it in the same view.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/item.html"));
		assertEquals("http://127.0.0.1/item.html", shadow.getLastLoadedUrl());

		Button back = child(page, 0, 0, 0);
		assertEquals("返回", back.getText().toString());
		// With two history entries, the first click goes back a page. The second finds no page to
		// go back to and closes the screen.
		shadow.pushEntryToHistory("http://127.0.0.1/news.html");
		shadow.pushEntryToHistory("http://127.0.0.1/item.html");
		back.performClick();
		assertFalse(page.isFinishing());
		back.performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void updateWithTheSdkOffersOnlyTheUpgrade() {
		Cocos2dxSupportActivity.createUpdateActivity(app, "http://127.0.0.1/info.html", "http://127.0.0.1/game.apk", "2.0.1");
		TestGame.startedScreen().setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// AppActivity.init found the SDK class, so only the upgrade button is offered and the
		// dialog cannot be dismissed.
		assertEquals("版本升级: 2.0.1", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals("立即升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Upgrading ends the process, and exitStatus blocks that exit so the test can check status
		// 0 and the started service afterwards.
		assertEquals(0, TestGame.exitStatus(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
		}));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Cocos2dxSupportService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://127.0.0.1/game.apk", service.getStringExtra(Cocos2dxSupportActivity.URL));
		assertTrue(app.isFinishing());
	}

	@Test
	public void updateWithoutTheSdkAsksTheTester() {
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportActivity.createUpdateActivity(app, "http://127.0.0.1/info.html", "http://127.0.0.1/game.apk", "2.0.1");
		// Peeking leaves the intent queued for startedScreen and keeps a copy so the screen can be
		// built twice more below.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		Cocos2dxSupportActivity normal = TestGame.startedScreen().setup().get();
		AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DEBUG", shadowOf(debug).getTitle().toString());
		// The negative button of the debug dialog closes the screen without any update dialog.
		debug.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(normal.isFinishing());

		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			Robolectric.buildActivity(Cocos2dxSupportActivity.class, intent).setup();
			// The positive button of the debug dialog leads to the normal update dialog, which
			// shows the info url in a WebView. Both of that dialog's buttons exit with 0, but only
			// the positive one starts the download.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("版本升级: 2.0.1", shadowOf(update).getTitle().toString());
			WebView info = (WebView) shadowOf(update).getView();
			assertEquals("http://127.0.0.1/info.html", shadowOf(info).getLastLoadedUrl());
			assertEquals(0, TestGame.exitStatus(() -> {
				update.getButton(button).performClick();
				shadowOf(getMainLooper()).idle();
			}));
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, service != null);
		}
	}

	@Test
	public void downloadServiceSavesTheUpdateAndOpensTheInstaller() throws Exception {
		byte[] apk = {'P', 'K', 3, 4, 42};
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			Cocos2dxSupportService.createDownloadService(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			ServiceController<Cocos2dxSupportService> service = Robolectric.buildService(Cocos2dxSupportService.class, start)
					.create().startCommand(0, 1);
			// The response comes in on the client's threads and its callback reaches the main
			// looper, so the test idles until the installer is started.
			TestGame.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			assertEquals(app.getFilesDir(), new File(install.getData().getPath()).getParentFile());
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void finishActivityDelayClosesAnOpenScreenAfterTheDelay() {
		ActivityController<Cocos2dxSupportActivity> screen = Robolectric.buildActivity(Cocos2dxSupportActivity.class,
				new Intent(app, Cocos2dxSupportActivity.class).putExtra("activity_type", 1001)).setup();
		Cocos2dxSupportActivity.finishActivityDelay(1000);
		// The close fires exactly at 1000 ms and not a millisecond earlier.
		shadowOf(getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
		assertFalse(screen.get().isFinishing());
		shadowOf(getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertTrue(screen.get().isFinishing());

		screen.destroy();
		// With the screen destroyed, the test expects nothing queued under 2002, so no close is
		// left pending.
		Cocos2dxSupportActivity.finishActivityDelay(0);
		assertFalse(Cocos2dxSupportActivity.mHandler.hasMessages(2002));
	}
}
