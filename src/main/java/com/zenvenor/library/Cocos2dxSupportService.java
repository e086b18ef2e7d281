/*
 * createDownloadService starts the service with the url as an extra. onStartCommand streams the
 * file to update.apk in the app's files directory and, on success, opens the system installer on
 * it. The service stops itself after success or failure, and failures are only logged.
 */
package com.zenvenor.library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads the update at the url it is started with into the app's files, hands it to the system
 * installer and stops.
 */
public class Cocos2dxSupportService extends Service {
	public static void createDownloadService(Context context, String url) {
		Intent intent = new Intent(context, Cocos2dxSupportService.class);
		// This is the key that Cocos2dxSupportActivity defines, and onStartCommand reads the url
		// back with the same key.
		intent.putExtra(Cocos2dxSupportActivity.URL, url);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra(Cocos2dxSupportActivity.URL);
		HttpUtil.get(url, null, new FileAsyncHttpResponseHandler(new File(getFilesDir(), "update.apk")) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK is needed because a service has no task of its own to start an activity
				// in.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(install);
				stopSelf();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				Log.e("Cocos2dxSupportService", "download failed: " + statusCode, throwable);
				stopSelf();
			}
		});
		// The service is not restarted after its process is killed, so a download cut off that way
		// is dropped.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
