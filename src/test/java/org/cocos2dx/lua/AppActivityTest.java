/*
 * Robolectric tests of the game's start-up: the splash screen, the policy agreement dialog, and
 * the SDK initialisation that reports back to Lua. Every test starts through
 * startToFlashScreenEnd, which starts the game, creates the started screen and idles the main
 * looper past the splash delay. The isAgreePolicy value set before that call decides whether the
 * agreement dialog appears.
 */
package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.mivivan.dgsd.mi.R;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.TestGame;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private Cocos2dxSupportActivity startToFlashScreenEnd() {
		// Clearing the flag first means the next assertion can only pass if TestGame.start set it
		// during this run.
		AFSDK.isAttachSDK = false;
		TestGame.start();
		assertTrue(AFSDK.isAttachSDK);
		ActivityController<Cocos2dxSupportActivity> flash = TestGame.startedScreen().create();
		// The splash drawable must already be set right after create, before start and resume run.
		assertNotNull(Cocos2dxSupportActivity.view.getDrawable());
		flash.start().resume().visible();
		// Idling five seconds of main-looper time runs every post delayed within that span. When
		// this returns, the splash has ended and whatever it scheduled has run.
		shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		return flash.get();
	}

	@Test
	public void startShowsFlashScreenThenAgreementThenInitsTheSdk() {
		// A null isAgreePolicy is the not-yet-agreed case, unlike the "true" set in
		// agreedPlayerSkipsTheAgreement.
		AFSDK.AF_SetValue("isAgreePolicy", null);
		Cocos2dxSupportActivity flash = startToFlashScreenEnd();

		AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("用户协议和隐私政策 ", shadowOf(agreement).getTitle().toString());
		TextView text = (TextView) shadowOf(agreement).getView();
		assertEquals(flash.getString(R.string.main_content), text.getText().toString());
		// Refusing must not end start-up: after idling, a different dialog is showing and nothing
		// has reached Lua yet.
		agreement.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(agreement, again);
		assertTrue(again.isShowing());
		assertTrue(TestGame.luaResults().isEmpty());

		// Accepting lets the init result reach Lua as the first entry, in the same "<id> <value>"
		// form the bridge stub logs.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("0 INITRESULT/true", TestGame.luaResults().get(0));
		// The activity finishes only after one more second of looper time, so the finish is a
		// delayed post rather than part of the click.
		assertFalse(flash.isFinishing());
		shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(flash.isFinishing());
	}

	@Test
	public void flashScreenShowsOnScreensWiderThanTheLogoOrOfItsHeight() {
		// The 480x160 logo scaled to each height: 900 wide on the first screen, unscaled on the second.
		int[][] shownSizes = {{900, 300}, {480, 160}};
		String[] screens = {"w1000dp-h300dp", "w480dp-h160dp"};
		for (int i = 0; i < screens.length; i++) {
			// The qualifiers are set before start so that the activity created next gets this
			// screen's width and height in dp.
			RuntimeEnvironment.setQualifiers(screens[i]);
			TestGame.start();
			TestGame.startedScreen().create();
			Bitmap shown = ((BitmapDrawable) Cocos2dxSupportActivity.view.getDrawable()).getBitmap();
			assertFalse(shown.isRecycled());
			assertEquals(shownSizes[i][0], shown.getWidth());
			assertEquals(shownSizes[i][1], shown.getHeight());
		}
	}

	@Test
	public void agreedPlayerSkipsTheAgreement() {
		AFSDK.AF_SetValue("isAgreePolicy", "true");
		startToFlashScreenEnd();
		// With "true" stored, no dialog is ever shown, yet the init result still reaches Lua.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals("0 INITRESULT/true", TestGame.luaResults().get(0));
	}
}
