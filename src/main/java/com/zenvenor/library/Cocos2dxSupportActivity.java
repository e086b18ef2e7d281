/*
 * Hosts three screens in one activity, chosen by the activity_type extra that onCreate switches
 * on: a full-screen image that fades in and out, a WebView page under a title bar with one button,
 * or an update prompt. Static fields (activityState, mHandler, view, bitmap, mWebView) are shared
 * by every instance, and each onCreate replaces the handler and the mode with its own. The handler
 * runs on the main looper and drives the later steps: the agreement dialog, the SDK start once the
 * user agrees, and a delayed finish. When the flash screen's fade-out ends, it passes control back
 * to AFSDK with a delayed message.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivan.dgsd.mi.R;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lua.AppActivity;

public class Cocos2dxSupportActivity extends Activity {
	/**
	 * Values of the activity_type extra; a missing extra reads as 0, which falls to the default
	 * branch and sets no content.
	 */
	private static final int ACTIVITY_TYPE_FLASHSCREEN = 1000;
	private static final int ACTIVITY_TYPE_WEBVIEW = 1001;
	private static final int ACTIVITY_TYPE_UPDATE = 1002;
	/**
	 * Message codes for mHandler, dispatched in doHandleMessage.
	 */
	private static final int WHAT_INITSDK = 2001;
	private static final int WHAT_FINISH_DELAY = 2002; 
	private static final int WHAT_SHOWAGREEMENT = 2003;
	/**
	 * Mode of the last created instance, set to 0 again in onDestroy; finishActivityDelay reads a
	 * nonzero value as a live instance.
	 */
	private static int activityState;

	private static final String ACTIVITY_TYPE = "activity_type";
	public static final String URL = "url";

	/**
	 * Extra keys read by the update dialogs for the info page, the download address and the
	 * version shown in titles.
	 */
	private static String UPDATEINFOURL = "update_info_url";
	private static String UPDATEURL = "update_url";
	private static String VERSION = "version";
	private static boolean UPDATEHADRUN = false;

	/**
	 * Static so the flash-screen animation listeners can reach the image view and free the bitmap
	 * when the fade-out ends.
	 */
	public static ImageView view;
	public static Bitmap bitmap;
	/**
	 * Rebuilt in every onCreate, so posted messages reach the most recently created instance.
	 */
	public static Handler mHandler;

	public static final void createFlashScreenActivity(Context context) {
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra(ACTIVITY_TYPE, Cocos2dxSupportActivity.ACTIVITY_TYPE_FLASHSCREEN);
		context.startActivity(intent);
	}

	public static final void createWebViewActivity(Context context, String url) {
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra(ACTIVITY_TYPE, Cocos2dxSupportActivity.ACTIVITY_TYPE_WEBVIEW);
		intent.putExtra(URL, url);
		context.startActivity(intent);
	}

	/**
	 * Hands the three values to AppActivity instead of starting this activity itself.
	 */
	public static final void createUpdateActivity(Context context, String updateInfoUrl, String updateUrl, String version) {
		AppActivity.createUpdateActivity(updateInfoUrl, updateUrl, version);
	}

	/**
	 * Posts the finish message after time milliseconds, but only once a handler exists and
	 * activityState is nonzero.
	 */
	public static final void finishActivityDelay(long time){
		if(mHandler!=null && activityState!=0){
			mHandler.sendEmptyMessageDelayed(WHAT_FINISH_DELAY,time);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the run methods call later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Cocos2dxSupportClass.supportSetImmersive(this);
		// Created before the mode switch so the flash screen and finishActivityDelay can post to
		// it straight away.
		createHandler();

		Intent intent = getIntent();
		activityState = intent.getIntExtra(ACTIVITY_TYPE, 0);
		switch (activityState) {
		case ACTIVITY_TYPE_FLASHSCREEN:
		{
			// Tells AFSDK, with message 2000, that the flash screen is about to start.
			AFSDK.getInstance().sendEmptyMessage(2000);
			runFlashScreen();
			break;
		}
		case ACTIVITY_TYPE_WEBVIEW:
			runWebView();
			break;

		case ACTIVITY_TYPE_UPDATE:
			runUpdate();
			break;

		default:
			break;
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time focus returns, since a dialog or other window
		// can bring back the system bars.
		if (hasFocus) {
			Cocos2dxSupportClass.supportSetImmersive(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Once this is 0, finishActivityDelay stops posting.
		activityState = 0;
		// Leaving by the back key skips the title button, so the shared WebView is cleared here.
		if (mWebView != null && mWebView.getContext() == this) {
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Chains two 1500 ms fades: the fade-in's end starts the fade-out, and the fade-out's end
	 * frees the bitmap and posts to AFSDK. The activity itself is not finished here.
	 */
	private final void runFlashScreen() {
		view = new ImageView(this);
		bitmap = getFlashScreenImage();
		view.setImageBitmap(bitmap);
		setContentView(view);

		final AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
		out.setStartTime(500);
		out.setDuration(1500);

		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.i("runFlashScreen", "!!!out end");
				// Detaches the image first so the view never draws a recycled bitmap.
				view.setImageDrawable(null);
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				System.gc();
				Bundle bundle = new Bundle();
				bundle.putString("key", "isAgreePolicy");
				// Posted to AFSDK as message 1011 one second after the fade-out, with the string
				// "isAgreePolicy" under "key".
				AFSDK.getInstance().sendMessageDelayed(1011, bundle, 1000);
			}
			@Override
			public void onAnimationStart(Animation animation) {
				Log.i("runFlashScreen", "!!!out start");
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setStartTime(500);
		alphaAnimation.setDuration(1500);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.i("runFlashScreen", "!!!in start");
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.i("runFlashScreen", "!!!in end");
				view.startAnimation(out);
			}
		});
		view.startAnimation(alphaAnimation);
	}

	private final Bitmap getFlashScreenImage() {
		// Finds the drawable named flash_logo at runtime; if it is missing, the id is 0 and
		// openRawResource throws. The raw bytes are decoded at their stored size, and the steps
		// below then fit them to the screen.
		int resourceId = getResources().getIdentifier("flash_logo", "drawable", this.getPackageName());
		InputStream inputStream = getResources().openRawResource(resourceId);
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap bitmap1 = bitmap;
		// Scales to the full screen height with the aspect ratio kept, then crops a width wider than
		// the screen around the centre. For a 1000x2000 image on a 1080x2340 screen: scale 1.17,
		// width 1170, x = 45, crop 1080 wide.
		float scale = (float) getWindowHeight() / bitmap1.getHeight();

		Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1,
												   (int) (bitmap1.getWidth() * scale),
												   getWindowHeight(),
												   true);
		// Each intermediate bitmap is recycled as soon as its successor exists, so only the
		// returned one stays alive; one handed back unchanged is its own successor and is kept.
		if (bitmap2 != bitmap1 && !bitmap1.isRecycled()) {
			bitmap1.recycle();
		}
		bitmap1 = bitmap2;

		// When the scaled image is narrower than the screen, x is clamped to 0 and the crop keeps
		// the full width. For example, a 500x2000 image on a 1080x2340 screen gives width 585, x =
		// max(-247, 0) = 0 and a crop 585 wide.
		int x = Math.max((bitmap1.getWidth() - getWindowWidth()) / 2, 0);
		bitmap2 = Bitmap.createBitmap(bitmap1, x, 0, Math.min(bitmap1.getWidth(), getWindowWidth()), getWindowHeight());
		if (bitmap2 != bitmap1 && !bitmap1.isRecycled()) {
			bitmap1.recycle();
		}

		return bitmap2;
	}

	private final void runWebView() {
		View view = getWebViewDisplay();
		setContentView(view);

		// Grows the page from 30% to full size around its own centre over 300 ms.
		Animation animation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,  Animation.RELATIVE_TO_SELF,0.5f,  Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * Shared with the title button's listener, which steps back through its history or drops it.
	 */
	private static WebView mWebView;
	private int titleHeight;
	private int buttonHeight;
	private float textsize;

	/**
	 * Title height is a tenth of the real screen height clamped to 50..150 px. For 2340 px: 234 is
	 * capped to 150, the button gets 144, and the text size is 144/10 = 14 (integer division),
	 * which is above the minimum of 12.
	 */
	private void initWebViewMetrics() {
		titleHeight = getWindowHeight() / 10;
		titleHeight = titleHeight > 50 ? titleHeight : 50;
		titleHeight = titleHeight < 150 ? titleHeight : 150;

		buttonHeight = titleHeight - 6;
		textsize = buttonHeight / 10;
		textsize = textsize > 12 ? textsize : 12;
	}

	private void initWebView() {
		mWebView = getWebView();
	}

	/**
	 * Metrics must be set before getWebViewTitle reads titleHeight, buttonHeight and textsize.
	 */
	private View getWebViewDisplay() {
		initWebViewMetrics();
		initWebView();

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(getWebViewTitle());
		linearLayout.addView(mWebView);

		return linearLayout;
	}

	private WebView getWebView() {
		WebView webView = new WebView(this);
		// Full screen width, filling the height left below the title.
		webView.setLayoutParams(new ViewGroup.LayoutParams(getWindowWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setBuiltInZoomControls(false);

		webView.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});


		Intent intent = getIntent();
		String url = intent.getStringExtra(URL);
		if (url != null && url.contains("assets/")) {
			url = url.replace("assets/","file:///android_asset/");
		}
		webView.loadUrl(url);

		return webView;
	}

	private RelativeLayout getWebViewTitle() {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(getWindowWidth(), titleHeight));
		layout.setBackgroundColor(Color.WHITE);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(getWebViewTitleButton());

		return layout;
	}

	private Button getWebViewTitleButton() {
		Button button = new Button(this);
		// One fifth of the screen width wide and 6 px shorter than the title bar.
		button.setLayoutParams(new ViewGroup.LayoutParams(getWindowWidth() / 5, buttonHeight));
		button.setTextColor(Color.BLACK);
		button.setTextSize(textsize);
		button.setText("返回");
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back through page history first and finishes only when none is left,
				// dropping the shared WebView reference.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					mWebView = null;
					finish();
				}
			}
		});

		return button;
	}

	/**
	 * With the SDK attached, only the forced update prompt appears; otherwise a debug dialog lets
	 * the tester choose the update flow or skip it.
	 */
	private final void runUpdate() {
		if (AFSDK.isAttachSDK) {
			UpdateDialog();
		} else {
			testUpdateDialog();
		}
	}

	/**
	 * "Run update" opens the update dialog; "Run normally" finishes only this activity and leaves
	 * the process running.
	 */
	private final void testUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
		builder.setTitle("DEBUG");
		builder.setMessage("update test");
		builder.setCancelable(false);
		builder.setPositiveButton("Run update", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showUpdateDialog();
			}
		});

		builder.setNegativeButton("Run normally", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Cocos2dxSupportActivity.this.finish();
			}
		});

		builder.show();
	}

	private final void showUpdateDialog() {
		WebView webView = new WebView(this);
		// Width is taken from the screen height: 2340 / 3 * 2 = 1560 px.
		int width = getWindowHeight() / 3 * 2;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		webView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		webView.getSettings().setBuiltInZoomControls(false);
		webView.loadUrl(getIntent().getStringExtra(UPDATEINFOURL));

		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
		builder.setView(webView);
		builder.setTitle("版本升级: " + getIntent().getStringExtra(VERSION));
		builder.setCancelable(false);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownLoadService();
			}
		});
		
		builder.setNegativeButton ("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeApplication();
			}
		});
		
		builder.show();
	}

	/**
	 * Not cancelable and has only the positive button, so its one way out is the download path.
	 */
	private final void UpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
		builder.setTitle("版本升级: " + getIntent().getStringExtra(VERSION));
		builder.setMessage("       发现新版本，请立即升级！");
		builder.setCancelable(false);
		builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownLoadService();
			}
		});
		builder.show();
	}

	/**
	 * The download service is started with the update_url extra before the process is ended.
	 */
	private final void startDownLoadService() {
		Cocos2dxSupportService.createDownloadService(this, getIntent().getStringExtra(UPDATEURL));
		closeApplication();
	}

	private final void closeApplication() {
		((Activity) AFSDK.getInstance().getContext()).finish();
		System.exit(0);
	}

	private void createHandler() {
		// Bound to the main looper, so dialogs and finish run on the UI thread even when a message
		// comes from elsewhere.
		mHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Cocos2dxSupportActivity.this.doHandleMessage(msg);
			}
		};
	}

	/**
	 * Without the SDK attached, init reports success straight back through supportReturnResult as
	 * "INITRESULT/true" under AFSDK.functionID. Codes that have no case are ignored.
	 */
	private void doHandleMessage(Message msg) {
		Log.i("doHandleMessage", "doHandleMessage msg: " + msg);
		switch (msg.what) {
			//初始化SDK
			case WHAT_INITSDK:
			{
				if(AFSDK.isAttachSDK) {
					AFSDK.AF_Init();
				}else {
					Cocos2dxSupportClass.supportReturnResult(AFSDK.functionID,"INITRESULT/"+true);
				}
			}
			break;
			case WHAT_SHOWAGREEMENT:{
				showAgreementPolicy();
			}
			break;
			case WHAT_FINISH_DELAY: {
				finish();
			}
			break;
			default: {

			}
			break;
		}
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		// Real metrics include the system bar areas, so sizes match the immersive full-screen
		// window.
		display.getRealMetrics(dm);

		return dm;
	}

	private int getWindowWidth() {
		return getDisplayMetrics().widthPixels;
	}

	private int getWindowHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private int getDialogTheme() {
		// Above Honeycomb (API 11) the Holo light theme is used.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
	}
	/**
	 * Refusing builds and shows the same dialog again, so the only way forward is to agree, which
	 * posts WHAT_INITSDK. LinkMovementMethod makes link spans in main_content clickable.
	 */
	public void showAgreementPolicy(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogTheme());
		builder.setTitle("用户协议和隐私政策 ");
		builder.setCancelable(false);
		builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAgreementPolicy();				
			}
		});
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.sendEmptyMessage(WHAT_INITSDK);
				
			}
		});
		
		TextView view = new TextView(this);
		view.setText(R.string.main_content);
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setTextColor(Color.BLACK);
		builder.setView(view);
		builder.show();
	}
}
