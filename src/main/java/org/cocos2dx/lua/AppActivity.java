/*
 * Main game activity: after the engine's own setup it hands itself to AFSDK and asks for the flash
 * screen. On destroy it runs the SDK's destroy hook, and its static helper opens the update
 * screen.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The program's start: joins the channel SDK and opens the flash screen. */
public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come after super.onCreate and before the flash screen, since AFSDK keeps this
		// activity as the context for all later calls.
		AFSDK.getInstance().init(this);
		Cocos2dxSupportActivity.createFlashScreenActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Passing the current ID leaves unchanged where answers go.
		AFSDK.AF_CallFunction("Fun_Android_On_Destroy", AFSDK.functionID);
		super.onDestroy();
	}

	public static void createUpdateActivity(String updateInfoUrl, String updateUrl, String version) {
		Context context = AFSDK.getInstance().getContext();
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra("activity_type", 1002);
		intent.putExtra("update_info_url", updateInfoUrl);
		intent.putExtra("update_url", updateUrl);
		intent.putExtra("version", version);
		context.startActivity(intent);
	}
}
