/*
 * Shows a web page in a WebView, starting from the "initial_url" argument, and steers its
 * navigation. Each navigation goes through overrideUrl. A login redirect starts
 * AsyncCookieRequest, which fetches an auth cookie in the background and then reloads the page.
 * Error-code URLs and lost connectivity show a generated error page. Marked links open in an
 * external app and chat links open ChatActivity. mLastUrl is the shared state: onPageStarted
 * updates it, and refresh, the load runnable and a successful cookie request all reload it.
 * GameCallbacks gives page scripts close, back and counter methods.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.util.ConnectionUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.VersionUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class WebViewFragment extends BaseFragment implements OnRefreshListener, View.OnTouchListener {

	protected WebView mWebView;
	/**
	 * Current page URL. It starts from the initial_url argument, onPageStarted updates it, and
	 * every reload path loads it.
	 */
	protected String mLastUrl;
	private boolean mIsPtrEnabled;
	/**
	 * Fixed initial URL. goBack stops once mLastUrl equals it, and before Honeycomb a login
	 * redirect resets mLastUrl to it.
	 */
	private String mStartUrl;
	/**
	 * Error page HTML, built once by getErrorPage and then reused.
	 */
	private String mErrorMessage;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * The %s slot receives the localized page-not-found string.
	 */
	private static final String ERROR_MSG_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<html><head></head><body><br><br><br><br><center>%s</center></body><html>";

	/**
	 * Query marker. A my.pelraro.ru link that carries it opens in an external app instead of this
	 * WebView.
	 */
	private static final String OPEN_IN_NATIVE = "open_in_native_browser=1";

	protected static final String TAG = WebViewFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_webview, container, false);
		mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
		mWebView = (WebView) v.findViewById(R.id.webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Pull-to-refresh is wired only when enabled. onCreate sets the flag false before this
		// method runs.
		if (mIsPtrEnabled) {
			ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this)
					.options(UIUtils.createPtrOptions()).setup(mPullToRefreshLayout);
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Remote WebView debugging only for debuggable builds
		if (Build.VERSION.SDK_INT >= 19) {
			// Remote debugging is turned on only when the manifest marks the app debuggable. The
			// setter is static, so it affects every WebView in the process.
			if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				WebView.setWebContentsDebuggingEnabled(true);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mLastUrl = args.getString("initial_url");
			// Both URLs start equal, so goBack returns false until a different page has started.
			mStartUrl = mLastUrl;
			if (args.getBoolean("web_fullscreen", false)) {
				getActivity().getActionBar().hide();
			}
		}
		mIsPtrEnabled = false;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final WebView webView = mWebView;
		webView.setWebChromeClient(new WebChromeClient());
		final String userAgent = VersionUtils.getUserAgent();
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(userAgent);
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDomStorageEnabled(true);
		// Page scripts reach GameCallbacks under this name. Bridge methods run off the UI thread,
		// which is why back() posts its work to it.
		webView.addJavascriptInterface(new GameCallbacks(), "mailru");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return overrideUrl(view, url);
			}

			// Returning true cancels the WebView's own navigation and false lets it load the URL.
			// When offline, every navigation is replaced by the error page. The checks run in
			// order and the first match wins.
			private boolean overrideUrl(WebView view, String url) {
				DebugLog.v(TAG, "overriding url: " + url + " getUrl: " + view.getUrl());
				if (ConnectionUtils.isConnected()) {
					// A login redirect means the session cookie is missing. A new one is fetched
					// and this navigation is dropped, and onPostExecute later reloads mLastUrl.
					if (url.contains("m.my.pelraro.ru/cgi-bin/login")) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							mLastUrl = mStartUrl;
						new AsyncCookieRequest().executeParallel();
						return true;
					} else if (url.contains("m.my.pelraro.ru/cgi-bin/error?code=")) {
						showErrorPage(view);
						return true;
					} else if (url.contains("m.my.pelraro.ru/") && url.contains(OPEN_IN_NATIVE)) {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					} else if (url.startsWith("mailrumyworld") && url.contains("chat")) {
						// The last path segment is the chat partner's id, so a URL ending in /123
						// gives "123".
						String receiverId = Uri.parse(url).getLastPathSegment();
						Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
						chatIntent.putExtra("user_id", receiverId);
						startActivity(chatIntent);
						return true;
					}
				} else {
					showErrorPage(view);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				DebugLog.v(TAG, "onPageStarted url: " + url);
				// Skipping null keeps mLastUrl from being cleared.
				if (url == null)
					return;
				mLastUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Stops the refresh spinner started by the load runnable or the cookie request.
				if (mIsPtrEnabled)
					mPullToRefreshLayout.setRefreshComplete();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Stops the failed load first, so it cannot replace the error page.
				view.stopLoading();
				showErrorPage(view);
			}
		});
		// Posting defers the first load until the view is attached and laid out.
		if (mLastUrl != null)
			mWebView.post(mLoadRunnable);
	}

	protected void showErrorPage(final WebView view) {
		try {
			// The HTML is encoded as base64 so loadData takes it as is. getBytes("UTF-8") declares
			// a checked exception, which the catch logs.
			view.loadData(Base64.encodeToString(getErrorPage().getBytes("UTF-8"), Base64.DEFAULT),
					"text/html; charset=utf-8", "base64");
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		DebugLog.v(TAG, "loading in onRefresh: " + mLastUrl);
		// Reloads the current page, not the start URL.
		mWebView.loadUrl(mLastUrl);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			// After destroy the field is nulled, so the load runnable's null check skips loading.
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	private Runnable mLoadRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsPtrEnabled)
				mPullToRefreshLayout.setRefreshing(true);
			if (mLastUrl != null && mWebView != null)
				mWebView.loadUrl(mLastUrl);
		}
	};

	class GameCallbacks {

		@JavascriptInterface
		public void close() {
			getActivity().finish();
		}

		@JavascriptInterface
		public void back() {
			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onBackPressed();
				}
			});
		}

		@JavascriptInterface
		public int getNotifCount() {
			// Assumes the host activity is MainMenuActivity. Returns 0 until counters have been
			// fetched, and the two methods below do the same.
			CountersInfo countersInfo = ((MainMenuActivity) getActivity()).getLastCountersInfo();
			if (countersInfo != null)
				return countersInfo.mobile;
			else
				return 0;
		}

		@JavascriptInterface
		public int getMessageCount() {
			CountersInfo countersInfo = ((MainMenuActivity) getActivity()).getLastCountersInfo();
			if (countersInfo != null)
				return countersInfo.dialoguesUnread;
			else
				return 0;
		}

		@JavascriptInterface
		public int getGuestCount() {
			CountersInfo countersInfo = ((MainMenuActivity) getActivity()).getLastCountersInfo();
			if (countersInfo != null)
				return countersInfo.guests;
			else
				return 0;
		}
	}

	/**
	 * The result is the exception thrown while fetching the cookie, or null on success.
	 */
	public class AsyncCookieRequest extends AsyncTask<String, Void, Exception> {

		@Override
		protected Exception doInBackground(String... params) {
			final String user = PrefUtils.getLogin();
			final String pass = PrefUtils.getPassword();
			// With no stored login or password nothing is fetched and null is returned, so the
			// page simply reloads.
			if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass))
				try {
					MyWorldServerManager.getInstance().syncGetAuthCookie(user, pass);
				} catch (Exception e) {
					return e;
				}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// A failed cookie fetch is treated as fatal: a toast is shown, the error is logged and
			// the app quits.
			if (result != null) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.auth_failure, Toast.LENGTH_LONG).show();
				DebugLog.e(TAG, "Critical exception: LOGOUT! ", result);
				MainMenuActivity.quit();
			} else {
				// If the fragment was detached while the request ran, there is no view to reload.
				if (!isAdded())
					return;
				if (mIsPtrEnabled)
					mPullToRefreshLayout.setRefreshing(true);
				DebugLog.v(TAG, "loading in on postExecute: " + mLastUrl);
				mWebView.loadUrl(mLastUrl);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns true when it navigated back, so the caller can skip its default back handling.
	 */
	public boolean goBack() {
		if (mWebView.canGoBack() && !mLastUrl.equals(mStartUrl)) {
			mWebView.goBack();
			return true;
		} else {
			return false;
		}
	}

	private String getErrorPage() {
		if (mErrorMessage == null) {
			final Activity activity = getActivity();
			// When detached, it returns an empty page and leaves the cache empty, so the next call
			// tries again.
			if (activity == null)
				return "";
			mErrorMessage = String.format(ERROR_MSG_TEMPLATE, activity.getString(R.string.page_not_found));
		}
		return mErrorMessage;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives the touched view focus on press and release if it lacks it. Returning false lets
		// the view still handle the touch normally.
		final int actionCode = event.getAction();
		if ((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_UP)) {
			if (!v.hasFocus()) {
				v.requestFocus();
			}
		}
		return false;
	}

}
