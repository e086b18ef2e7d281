/*
 * Reports this device to the game's server as a GET to the url stored under Client_Url. The query
 * carries operation, machine_code and model.
 */
package com.zenvenor.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class MobileInfo {
	/** Sends the device's id and model to the game's server. */
	public static void sendMachineCode() {
		Context context = AFSDK.getInstance().getContext();
		RequestParams requestParams = new RequestParams();
		requestParams.put("operation", "MACHINE_CODE");
		// The ID is read through the context that AFSDK.init stored, so init must have run first.
		requestParams.put("machine_code", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		requestParams.put("model", Build.MODEL);
		HttpUtil.get(AFSDK.getInstance().getValue("Client_Url"), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The reply is only logged and is never passed back to the game.
				Log.d("MobileInfo", "!!! sendMachineCode response = " + response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e("MobileInfo", "!!! sendMachineCode failed", throwable);
			}
		});
	}
}
