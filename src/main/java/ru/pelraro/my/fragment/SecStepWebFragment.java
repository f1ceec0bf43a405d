/*
 * Shows a second authentication step in a WebView and watches each page start for a URL whose host
 * is "mobile-auth". Its path "/success", "/fail" or anything else maps to a SecStepResult, put in
 * the result Intent with RESULT_OK before the activity finishes; on success the URL's "token"
 * query parameter is added. Other pages are stored as mLastUrl. Each finished page syncs cookies
 * and calls MyWorldServerManager.saveTsaCookieToPref, and a load error stops loading and shows an
 * error page.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.util.DebugLog;

public class SecStepWebFragment extends WebViewFragment {

    /**
     * Set once the success URL is seen; from then on shouldOverrideUrlLoading blocks further
     * navigation while the activity finishes.
     */
    private boolean hasSuccess;

    public enum SecStepResult {
        SUCCESS, FAIL, ERROR
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset whenever the activity is created so a new web session starts without a stale
        // success.
        hasSuccess = false;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DebugLog.v(TAG, "AUTH onPageStarted url: " + url);

                if (url == null) {
                    return;
                }

                final Uri uri = Uri.parse(url);

                // TextUtils.equals also handles a URL with no host, which simply does not match.
                if (TextUtils.equals(uri.getHost(), "mobile-auth")) {
                    Intent data = new Intent();
                    final String path = uri.getPath();

                    if (TextUtils.equals(path, "/success")) {
                        String token = uri.getQueryParameter("token");

                        data.putExtra("sec_step_result", SecStepResult.SUCCESS);
                        data.putExtra("token", token);
                        hasSuccess = true;
                    } else if (TextUtils.equals(path, "/fail")) {
                        data.putExtra("sec_step_result", SecStepResult.FAIL);
                    } else {
                        data.putExtra("sec_step_result", SecStepResult.ERROR);
                    }
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                    return;
                } else {
                    // Only ordinary pages are recorded; the "mobile-auth" URL is never stored.
                    mLastUrl = url;
                    return;
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	DebugLog.v(TAG, "AUTH: shouldOverrideUrlLoading: " + url + " hasSuccess: " + hasSuccess);
                // Returning true cancels the navigation instead of loading it in the WebView.
                if (hasSuccess) {
                	return true;
                }
            	return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                DebugLog.v(TAG, "AUTH: onPageFinished: " + url);
                super.onPageFinished(view, url);
                CookieSyncManager.getInstance().sync();
                MyWorldServerManager.saveTsaCookieToPref();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Loading stops first so the error page is not replaced by the failing page.
                view.stopLoading();
                showErrorPage(view);
            }
        });
    }
}
