/*
 * Shows a full-window dialog that hosts the support web page in a WebView. onCreate builds the
 * view, then loadData fetches the page on a background thread from a signed URL built by getUrl.
 * It saves the notify-URL header through MRGSMyComSupport.saveInfo, rewrites file inputs and hands
 * the HTML to the WebView on the main thread, using the request URL as base. The page calls back
 * through the "MRGS" JavaScript bridge, whose startUpload opens MRGSMyComSupportUtilActivity and
 * relays upload progress into page functions. Load failures show an alert built from the
 * configured error strings, a URL containing "#/close" closes the dialog, and mAlreadyDismissed
 * stops both once the dialog is gone.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class MRGSMyComSupportDialog extends Dialog {

    // The scheme, host and port of this constant decide which links stay inside the WebView;
    // SUPPORT_URL appends "/?" so query parameters can follow.
    private static final String SUPPORT_SITE = "https://widget.support.example";

    private static final String SUPPORT_URL = SUPPORT_SITE + "/?";

    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    // Kept for starting the upload activity and for running page JavaScript on its UI thread.
    private final Activity mActivity;

    // Used only as the last term of the signature input; it is never sent as a query parameter.
    private final String mSecret;

    private WebView mWebView;

    // The three error strings are read only by handleError, so they should be set before the
    // dialog is shown.
    private String mErrorMessage;

    private String mErrorTitle;

    private String mErrorButton;

    private boolean mFullscreen;

    // Set by dismiss and cleared in onCreate; handleError and dismissIfNeeded check it so a closed
    // dialog neither raises an alert nor dismisses twice.
    private boolean mAlreadyDismissed;

    /**
     * Build dialog for My.com Support
     *
     * @param context Activity that shows the dialog
     * @param appSecret Application secret
     */
    public MRGSMyComSupportDialog(Activity context, String appSecret) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mSecret = appSecret;
        mActivity = context;
    }

    /**
     * @param message Message will show if the dialog can't load page content
     */
    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    /**
     * @param title Title will show if the dialog can't load page content
     */
    public void setErrorTitle(String title) {
        mErrorTitle = title;
    }

    /**
     * @param buttonText Text will show on button if the dialog can't load page content
     */
    public void setErrorButton(String buttonText) {
        mErrorButton = buttonText;
    }

    /**
     * Whether show dialog in fullscreen mode
     *
     * @param fullscreen true to hide the status bar
     */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared before loading starts so that errors from this load can still show an alert.
        mAlreadyDismissed = false;

        // Window features must be requested before setContentView runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizing keeps the page's input fields above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // mFullscreen is read only here, so setFullscreen has an effect only when called before
        // the dialog is created.
        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout content = new LinearLayout(getContext());

        content.setOrientation(LinearLayout.VERTICAL);

        mWebView = new WebView(getContext());

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // The bridge appears to page scripts as window.MRGS, which the rewritten file inputs call
        // as MRGS.startUpload().
        mWebView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");

        mWebView.setLayoutParams(MATCH);

        content.addView(mWebView);

        setContentView(content);

        // Loading starts last because the background result and handleError both use mWebView,
        // which must already exist.
        loadData();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only closes the dialog when there is no page
        // left to return to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // The flag is set before loading is stopped, so any error raised by the aborted load finds
        // the dialog already closed and shows no alert.
        mAlreadyDismissed = true;

        // force stop loading content before dismiss
        mWebView.stopLoading();
        // Replacing the page with a blank one stops its scripts and timers from running after the
        // dialog closes.
        mWebView.loadUrl("about:blank");

        super.dismiss();
    }

    private void loadData() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // The same URL is later passed as the base URL, so relative links in the fetched
                // HTML resolve against the support site.
                final String url = getUrl();
                // A new client is created for each load, and its connections are shut down in the
                // finally block.
                HttpClient client = new DefaultHttpClient();

                try {
                    HttpGet get = new HttpGet(url);
                    HttpResponse res = client.execute(get);

                    // Only a 200 response that carries a body is rendered; other statuses show the
                    // error alert, while a 200 without a body leaves the page blank.
                    if (res.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = res.getEntity();

                        if (entity != null) {

                            // The header is saved before the body is read, so the notify URL is
                            // stored even if reading the body then throws.
                            extractAndSaveToken(res);

                            final String content = getResponseString(entity);
                            final String[] mimeAndCharset = getMimeTypeAndCharset(res);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadDataWithBaseURL(url, content, mimeAndCharset[0], mimeAndCharset[1], null);
                                }
                            });
                        }
                    } else {

                        handleError();
                    }
                } catch (Exception ex) {

                    // Every exception, whether from the network or from reading the body, leads to
                    // the same alert.
                    handleError();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }

    // The header value arrives URL-encoded and is decoded as UTF-8, so "%2F" becomes "/"; a
    // missing header is saved as "", which later makes checkTickets skip the request.
    private void extractAndSaveToken(HttpResponse response) throws UnsupportedEncodingException {

        // save token in SharedPreferences for check notifications from server
        Header urlHeader = response.getFirstHeader("SupportTicketNotifyUrl");

        final String url;
        if (urlHeader != null) {
            url = URLDecoder.decode(urlHeader.getValue(), "UTF-8");
        } else {
            url = "";
        }

        String userId = MRGSUsers.instance().getCurrentUserId();

        // Anonymous users are not stored, which matches the blank-id check in saveInfo.
        if (userId != null && userId.length() != 0) {
            MRGSMyComSupport.saveInfo(getContext(), new MRGSMyComSupport.Info(userId, url));
        }
    }

    private String getResponseString(HttpEntity entity) throws IOException {
        InputStream is = null;
        InputStreamReader rdr = null;
        BufferedReader buf = null;
        String res;


        try {
            is = entity.getContent();
            String charset = EntityUtils.getContentCharSet(entity);
            // The charset comes from the entity's Content-Type; without one the reader falls back
            // to the platform default.
            rdr = charset != null ? new InputStreamReader(is, charset) : new InputStreamReader(is);
            buf = new BufferedReader(rdr);

            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = buf.readLine()) != null) {
                // readLine strips line endings, so every line is rejoined with "\n" and the result
                // always ends with a newline, with CRLF turned into LF.
                builder.append(line).append("\n");
            }

            res = builder.toString();
        } finally {
            if (is != null) {
                is.close();
            }

            if (rdr != null) {
                rdr.close();
            }

            if (buf != null) {
                buf.close();
            }
        }


        // Replace every file input with a button that starts the native upload
        res = res.replace("type=\"file\"", "type=\"button\" onclick=\"MRGS.startUpload(); javascript:window.globalAddFileBtnOnClick();\"");

        // The replacement matches only the exact text type="file" in double quotes, so
        // single-quoted or unquoted attributes stay file inputs.
        return res;
    }

    private String getUrl() {
        // Uri.Builder encodes each value as it is appended, and the parameters appear in the order
        // they are added.
        Uri.Builder builder = Uri.parse(SUPPORT_URL).buildUpon();

        String projectId = MRGSApplication.instance()._appId;

        String userId = MRGSUsers.instance().getCurrentUserId();

        String deviceId = MRGSDevice.instance().getOpenUDID();

        String locale = Locale.getDefault().toString();

        // Compute the signature : md5("authentication_type" + "project_id" + "user_id" + project_secret)
        String sig = MRGS.md5("1" + projectId + userId + mSecret);

        // The fixed "1" here must stay equal to the first term hashed into sig, or the server's
        // signature check will not match.
        builder.appendQueryParameter("authentication_type", "1");
        builder.appendQueryParameter("project_id", projectId);
        builder.appendQueryParameter("user_id", userId);
        builder.appendQueryParameter("device_id", deviceId);
        builder.appendQueryParameter("locale", locale);
        builder.appendQueryParameter("sig", sig);

        Uri value = builder.build();

        return value != null ? value.toString() : "";
    }

    private void handleError() {
        // Once the dialog is dismissed, no alert is shown.
        if (!mAlreadyDismissed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Blanking the WebView removes any partly loaded page from behind the alert.
                    mWebView.loadUrl("about:blank");

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                    alert.setTitle(mErrorTitle);
                    alert.setMessage(mErrorMessage);
                    alert.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The button closes the whole support dialog, not just the alert.
                            dismiss();
                        }
                    });

                    alert.create().show();
                }
            });
        }
    }

    // Runs the action at once when already on the main thread, which keeps it in order with the
    // caller; otherwise it is posted to the main looper.
    private void runOnUiThread(Runnable action) {
        Looper mainLooper = Looper.getMainLooper();

        if (mainLooper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            Handler mainHandler = new Handler(mainLooper);
            mainHandler.post(action);
        }
    }

    private static String toJsStringLiteral(String value) {
        // The capacity is only a starting size, because each escaped character grows to six
        // characters.
        StringBuilder builder = new StringBuilder(value.length() + 2);
        builder.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        builder.append('\'');
        return builder.toString();
    }

    // Returns the MIME type and charset, falling back to text/html and UTF-8; "text/html;
    // charset=windows-1251" yields text/html and windows-1251, while "application/json" changes
    // only the MIME type.
    private static String[] getMimeTypeAndCharset(HttpResponse res) {
        final String[] result = new String[]{
                "text/html",
                "UTF-8",
        };

        Header contentTypeHeader = res.getFirstHeader("Content-Type");

        if (contentTypeHeader != null) {
            String contentType = contentTypeHeader.getValue();

            if (contentType != null && contentType.length() > 0) {
                String[] params = contentType.split(";");

                if (params.length > 0) {
                    result[0] = params[0].trim();

                    if (params.length >= 2) {
                        // Only the second segment is examined, and the value after "=" is trimmed,
                        // so " charset = utf-8 " yields "utf-8".
                        String[] charsetPair = params[1].trim().split("=");
                        if (charsetPair.length > 1) {
                            result[1] = charsetPair[1].trim();
                        }
                    }
                }
            }
        }

        return result;
    }

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride;

            // Match on the site's scheme, host and port. Any other link is handed to an outside app via ACTION_VIEW
            // and not loaded here.
            Uri uri = Uri.parse(url);
            Uri site = Uri.parse(SUPPORT_SITE);
            // A URL with no scheme fails the first comparison, and since SUPPORT_SITE names no
            // port, getPort gives -1 there; a link written with an explicit ":443" therefore
            // counts as outside and opens in another app.
            if (site.getScheme().equalsIgnoreCase(uri.getScheme()) && site.getHost().equalsIgnoreCase(uri.getHost()) && site.getPort() == uri.getPort()) {
                shouldOverride = false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);

                shouldOverride = true;
            }

            return shouldOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The close marker is checked when a page starts and again when it finishes, so the
            // dialog closes on whichever event reports it first.
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors reported here raise the same alert as a failed fetch in loadData.
            handleError();
        }

        private void dismissIfNeeded(String url) {
            // Any URL containing the marker matches, so ".../#/close?x=1" closes too; the flag
            // stops a second dismiss when both page events see it.
            if (url.contains("#/close") && !mAlreadyDismissed) {
                dismiss();
            }
        }
    }

    // Bridge methods are called by the WebView off the UI thread, so every access to mWebView
    // below goes through the activity's runOnUiThread.
    public class MRGSJavaScript {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startUpload() {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSLog.d("WEBVIEW javascript:window.addFileBtnOnClick()");
                    mWebView.loadUrl("javascript:window.addFileBtnOnClick()");
                }
            });

            // This static callback is replaced on every upload, so the utility activity reports to
            // the dialog that started the most recent upload.
            MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {

                @Override
                public void onUploadFinished(String response) {

                    // This fallback command is used when the response is null or cannot be parsed.
                    String jsCommand = "javascript:window.addFile('', '777')";
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only the first entry of the "file" array is used; if the array is
                            // missing, an exception is thrown and the fallback command is kept.
                            JSONObject fileObject = json.getJSONArray("file").getJSONObject(0);

                            String md5name = fileObject.optString("md5name");
                            // "0" is reported when the entry has no "error" key.
                            String error = "0";

                            if (fileObject.has("error")) {
                                error = fileObject.optString("error");
                            }

                            // Both values go through toJsStringLiteral, so md5name "ab12" becomes
                            // 'ab12' in the command.
                            jsCommand = String.format("javascript:window.addFile(%s, %s)", toJsStringLiteral(md5name), toJsStringLiteral(error));
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from My.com Support", e);
                        }
                    }

                    final String finalJsCommand = jsCommand;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            mWebView.loadUrl(finalJsCommand);

                        }
                    });
                }

                @Override
                public void onUploadStart() {
                    mActivity.runOnUiThread(new Runnable() {
                        final String finalJsCommand = "javascript:window.fileOnStartLoading()";

                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + this.finalJsCommand);
                            mWebView.loadUrl(this.finalJsCommand);
                        }
                    });
                }
            };

            // The callback is set before the activity starts, so the activity's results always
            // have a receiver.
            Intent intent = new Intent(mActivity, MRGSMyComSupportUtilActivity.class);
            mActivity.startActivity(intent);
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {

            // Logs lines such as "ERROR - x is undefined" and then leaves the default console
            // handling in place.
            String consoleMessage = String.format("%s - %s", msg.messageLevel(), msg.message());
            MRGSLog.v("[My.com Support Console] " + consoleMessage);

            return super.onConsoleMessage(msg);
        }
    }
}
