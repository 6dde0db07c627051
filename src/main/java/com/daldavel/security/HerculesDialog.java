/*
 * Full-screen, non-cancelable dialog that hosts a WebView, posts the stored user-id and session to
 * a server page, and exposes itself to page scripts as "AndroidWebKit". start clears stored values
 * by session level and shows the dialog on the UI thread; close dismisses it. After a main-frame
 * load error it shows a toast, blanks the page and reposts the same body four seconds later.
 * mActivity must be set before start, close, message or the preference helpers run.
 */
package com.daldavel.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class HerculesDialog extends Dialog {

	public static Activity mActivity = null;

	/* UI Part */

	private static HerculesDialog mDialog = null;

	/**
	 * Turns each down-then-up touch pair into a performClick call, on top of normal WebView touch
	 * handling.
	 */
	private static class ClickableWebView extends WebView {

		public ClickableWebView(Context context) {
			super(context);
		} // ClickableWebView

		public boolean onTouchEvent(MotionEvent event) {
			boolean result = super.onTouchEvent(event);

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) touchDown = true;
			else if (action == MotionEvent.ACTION_UP && touchDown) {
				touchDown = false;
				performClick();
			}

			return result;

		}

		public boolean performClick() {
			super.performClick();
			return true;
		}

		/**
		 * Set on ACTION_DOWN and cleared on the matching ACTION_UP; a cancelled gesture leaves it
		 * true until the next down.
		 */
		private boolean touchDown = false;

	} // ClickableWebView

	private ClickableWebView mWebView = null;

	/**
	 * Reads the same "HerculesPreferences" file that Hercules uses for its install ID; missing
	 * keys give "".
	 */
	private static String loadProp(String name) {
		SharedPreferences pref = mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
		String data = pref.getString(name, "");
		return data != null ? data : "";
	} // loadProp

	private static void saveProp(String name, String data) {
		SharedPreferences pref = mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
		pref.edit().putString(name, data).apply();
	} // saveProp

	private static void message(String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(HerculesDialog.mActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void close() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});
	}

	/**
	 * sessionLevel 0 clears user-id and session, 1 clears only session, and 2 or more keeps both.
	 * Each call creates a new dialog and overwrites mDialog.
	 */
	public static void start(int sessionLevel) {
		if (sessionLevel < 1) saveProp("user-id", "");
		if (sessionLevel < 2) saveProp("session", "");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new HerculesDialog();
				mDialog.show();
			}
		});
	}

	@JavascriptInterface
	public static void setUserInfo(String userID, String userPW, String session) {
		// Null arguments are stored as empty strings.
		mUserID = userID != null ? userID : "";
		mUserPW = userPW != null ? userPW : "";
		mSession = session != null ? session : "";
	} // setUserInfo

	private HerculesDialog() {
		// Uses the fullscreen translucent theme from Android R onward and the plain translucent
		// theme below it.
		super(mActivity, Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? android.R.style.Theme_Translucent_NoTitleBar : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	} // HerculesDialog

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (getWindow() != null) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		this.mWebView = new ClickableWebView(HerculesDialog.mActivity);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.mWebView.setLayoutParams(layout);
		this.addContentView(this.mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.mWebView.getSettings().setJavaScriptEnabled(true);
		// start assigns mDialog before calling show, which runs onCreate, so here mDialog is this
		// dialog.
		this.mWebView.addJavascriptInterface(mDialog, "AndroidWebKit");
		this.mWebView.setVerticalScrollBarEnabled(false);
		this.mWebView.setHorizontalScrollBarEnabled(false);
		this.mWebView.setBackgroundColor(0xFF282823);

		// The post body is user-id and session joined by a newline, for example "abc\nxyz"; both
		// parts are empty after start clears them.
		final String credentials = loadProp("user-id") + "\n" + loadProp("session");

		this.mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int err, String desc, String url) {
				message("The connection to the server failed!\nPlease try again later.");

				HerculesDialog.this.mWebView.loadUrl("about:blank");

				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// Retries with the body captured at creation, so values saved in the
						// meantime are not picked up.
						HerculesDialog.this.mWebView.postUrl(HerculesDialog.this.mURL + HerculesDialog.this.mVersion, credentials.getBytes());
					}
				}, 4_000);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
				// Forwards main-frame errors to the legacy handler so both error paths retry the same way.
				if (request.isForMainFrame()) this.onReceivedError(view, err.getErrorCode(), err.getDescription().toString(), request.getUrl().toString());
			}

		});

		// The URL is mURL with mVersion appended as decimal digits.
		this.mWebView.postUrl(mURL + this.mVersion, credentials.getBytes());
	} // onCreate

	private static String mURL;
	private static String mUserID;
	private static String mUserPW;
	private static String mSession;

	private static final int mVersion = 20250219;

} // HerculesDialog
