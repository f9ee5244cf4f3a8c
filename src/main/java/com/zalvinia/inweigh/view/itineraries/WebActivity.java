/*
 * Loads the page named by the oauth_url extra in a WebView under a title bar, and lets that page
 * report back through a JavaScript bridge. The type extra chooses the bridge: 2 adds
 * AnalyticsInterface and may show a route line, and any other value adds OAuthInterface.
 * OAuthInterface can finish the activity with a result, offer a retry, or change the loader text.
 * Cache, history and cookies are cleared before the first load and before each reload from a
 * dialog. The CommonUtils progress dialog is shown at each page start and dismissed at each page
 * finish. Load errors replace the page with a local message, and SSL errors cancel the load and
 * offer a retry or exit.
 */
package com.zalvinia.inweigh.view.itineraries;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WebActivity extends InweighBaseActivity {
    private WebView webView;
    private RelativeLayout toolbar;
    private TextView titleView, routeView;
    private ImageView backButton;
    /**
     * The text shown by the progress dialog at every page start. It begins empty, becomes the
     * mail-access text once a mail path or a bridge call sets it, and is emptied again by the
     * OAuth retry.
     */
    private String loaderMessage = "";
    private String title = "";
    /**
     * Stays -1 when the intent has no type extra, which selects OAuthInterface and a black title.
     */
    private int type = -1;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_activity);

        if (getIntent() == null)
            return;

        // The extras bundle is read without a null check, so an intent with no extras throws here.
        // The same holds for the oauth_url read further down.
        title = getIntent().getExtras().getString("title");

        if (getIntent().hasExtra("type"))
            type = getIntent().getExtras().getInt("type");

        trackScreen(title);

        webView = findViewById(R.id.wvOAuth);
        toolbar = findViewById(R.id.llToolbar);
        titleView = findViewById(R.id.tvTitle);
        routeView = findViewById(R.id.tvRoute);
        backButton = findViewById(R.id.ivBack);

        titleView.setText(title);
        // Types 3 to 6 draw the title in the primary color; all others draw it in black.
        titleView.setTextColor((type == 3 || type == 4 || type == 5 || type == 6) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.black));

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Cache, history and cookies are wiped before the first load, so the page starts without
        // cookies or cached responses from an earlier visit.
        webView.clearHistory();
        webView.clearCache(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.clearCache(true);
        webView.clearHistory();
        clearCookies(this);

        // Only one bridge is added, so a page opened with type 2 cannot call sendStatus, and any
        // other page cannot call sendInfo.
        if (type == 2) {
            webView.addJavascriptInterface(new AnalyticsInterface(), "AnalyticsWebInterface");

            if (getIntent() != null && getIntent().hasExtra("travel_from") && getIntent().hasExtra("travel_to") && getIntent().hasExtra("airline_code")) {
                // The route line appears only when all three extras exist. For example,
                // airline_code "XY", travel_from "AAA" and travel_to "BBB" give "XY AAA-BBB", and
                // an empty travel_to gives "XY AAA".
                routeView.setText(getIntent().getExtras().getString("airline_code") + " " + getIntent().getExtras().getString("travel_from") + (getIntent().getExtras().getString("travel_to").isEmpty() ? "" : "-" + getIntent().getExtras().getString("travel_to")));

                routeView.setVisibility(View.VISIBLE);
            }
        }
        else
            webView.addJavascriptInterface(new OAuthInterface(), "JSInterface");


        // The no-cache mode is applied only above API 18.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT)
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());

        // The user agent is a fixed browser string with the device's release, manufacturer and
        // build fingerprint inserted.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + "/" + Build.FINGERPRINT + "; en) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");

        // webClient is a field set up when the object is constructed, so it is ready here before
        // the first load.
        webView.setWebViewClient(webClient);
        webView.loadUrl(getIntent().getExtras().getString("oauth_url"));
        webView.setHapticFeedbackEnabled(false);
        webView.setLongClickable(false);
        // Returning true consumes every long press, so the WebView shows no selection or context
        // menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Drives the loader dialog and the mail-access text, and turns load and SSL failures into
     * local messages or dialogs.
     */
    WebViewClient webClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled before the dialog appears. OK wipes the session and reloads
            // oauth_url from scratch, and Cancel closes the activity with no result set.
            handler.cancel();
            CommonUtils.getInstance().showAlertDialog(WebActivity.this, getString(R.string.str_alert), getString(R.string.msg_ssl_error_pls_try_again), getString(R.string.str_ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.clearCache(true);
                    webView.clearHistory();
                    clearCookies(WebActivity.this);
                    webView.loadUrl(getIntent().getExtras().getString("oauth_url"));
                }
            }, getString(R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The old dialog is dismissed first, so pages started back to back leave only one
            // dialog, showing the current loaderMessage.
            CommonUtils.getInstance().dismissProgress();
            CommonUtils.getInstance().showProgressWithMessage(WebActivity.this, loaderMessage);
            super.onPageStarted(view, url, favicon);
        }


        // The API 21 and later overload. Both overloads only update the loader text and return the
        // base result, which lets the WebView load the URL itself.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Get the url and its path from the request
            String url = request.getUrl().toString();
            String urlPath = Uri.parse(url).getPath();
            // check whether the path contains the e-mail segment

            if (isEmailPath(urlPath)) {
                loaderMessage = getString(R.string.msg_access_your_mail);
                CommonUtils.getInstance().setProgressMessage(loaderMessage);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Now, get the url path from the string url using the java Uri class.
            String urlPath = Uri.parse(url).getPath();
            // check whether the path contains the e-mail segment

            if (isEmailPath(urlPath)) {
                loaderMessage = getString(R.string.msg_access_your_mail);
                CommonUtils.getInstance().setProgressMessage(loaderMessage);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        // Splits the path on "/" and needs one segment to equal the str_email_text string exactly.
        // For example, "/auth/<that text>/start" matches, while a segment that only contains the
        // text does not. A null or empty path gives false.
        private boolean isEmailPath(String path) {
            if (path == null || path.isEmpty()) {
                return false;
            }
            String[] paths = path.split("/");

            for (String p : paths) {
                if (p.equals(getString(R.string.str_email_text))) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Every finished page dismisses the dialog, including the local error page loaded
            // below.
            CommonUtils.getInstance().dismissProgress();
            super.onPageFinished(webView, url);
        }

        // The callback used before API 23, which reports only main-page failures. The page is
        // replaced with a centred "unable to load" text through loadData.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadData("<html>" +

                    "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"></head>" +
                    "<body><div class=\"responsive-container\" style=\"position: relative; width: 100%;overflow: hidden;\">\n" +
                    "    <div class=\"dummy\" style=\"padding-top: 100%; \"></div>\n" +
                    "    <div class=\"img-container\" style=\" position: absolute;\n" +
                    "    top: 0;\n" +
                    "    bottom: 0;\n" +
                    "    left: 0;\n" +
                    "    right: 0;\n" +
                    "    display: flex;\n" +
                    "    justify-content: center;\n" +
                    "    align-items: center;\">\n <p>" + getString(R.string.msg_unable_to_load) + "  </p>" +
                    "  </div>\n" +
                    "</div>" +
                    " </body> </html>", "text/html", "UTF-8");


        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // From API 23 this callback also reports failed subresources; only a failed page is
            // replaced with the message.
            super.onReceivedError(view, req, rerr);
            if (!req.isForMainFrame())
                return;
            view.loadData("<html>" +

                    "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"></head>" +
                    "<body><div class=\"responsive-container\" style=\"position: relative; width: 100%;overflow: hidden;\">\n" +
                    "    <div class=\"dummy\" style=\"padding-top: 100%; \"></div>\n" +
                    "    <div class=\"img-container\" style=\" position: absolute;\n" +
                    "    top: 0;\n" +
                    "    bottom: 0;\n" +
                    "    left: 0;\n" +
                    "    right: 0;\n" +
                    "    display: flex;\n" +
                    "    justify-content: center;\n" +
                    "    align-items: center;\">\n <p>" + getString(R.string.msg_unable_to_load) + "  </p>" +
                    "  </div>\n" +
                    "</div>" +
                    " </body> </html>", "text/html", "UTF-8");
        }

    };

    /**
     * Methods called from JavaScript run on a WebView background thread, not the UI thread, which
     * is why the dialogs and the loader text are posted with runOnUiThread.
     */
    class OAuthInterface {
        /**
         * Expects a JSON string with a "success" field. "1" either finishes with goto 1 when the
         * message is "Add Manually", or saves the email and shows the message. "0" offers a retry
         * or exit, and "2" only changes the loader text. Any other value, or a missing field, does
         * nothing, and invalid JSON only prints a stack trace.
         */
        @JavascriptInterface
        public void sendStatus(String res) {
            try {
                final JSONObject json = new JSONObject(res);

                if (json.has("success") && json.getString("success").equals("1")) {

                    if (json.has("message") && json.getString("message").equals("Add Manually")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWithResult(1);
                            }
                        });
                        return;
                    }

                    // The email is stored on the bridge thread before the dialog is posted; an
                    // absent email is stored as an empty string.
                    UserPreferences.getInstance().setUserAcceptanceEmailId(json.optString("email", ""));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.getInstance().showErrorDialogWithListener(WebActivity.this, json.optString("message", getString(R.string.msg_authorized)), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Dismissing the dialog in any way finishes with RESULT_OK and
                                    // no goto extra.
                                    finishActivity();
                                }
                            });
                        }
                    });

                } else if (json.has("success") && json.getString("success").equals("0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.getInstance().showAlertDialog(WebActivity.this, getString(R.string.str_oauth_alert), json.optString("message", getString(R.string.msg_oauth_required)), getString(R.string.retry), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry empties the loader text, wipes the session and
                                    // reloads from scratch. Cancel finishes without setting a
                                    // result.
                                    loaderMessage = "";
                                    webView.clearCache(true);
                                    webView.clearHistory();
                                    clearCookies(WebActivity.this);
                                    webView.loadUrl(getIntent().getExtras().getString("oauth_url"));
                                }
                            }, getString(R.string.cancel), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    });

                } else if (json.has("success") && json.getString("success").equals("2")) {
                    // loaderMessage is written on the bridge thread and read inside the posted
                    // Runnable on the UI thread.
                    loaderMessage = getString(R.string.msg_access_your_mail);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.getInstance().setProgressMessage(loaderMessage);
                        }
                    });
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @JavascriptInterface
        public void hideLoader()
        {
            // Sets the mail-access text on the open dialog, which stays up until the next page
            // finishes.
            loaderMessage = getString(R.string.msg_access_your_mail);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.getInstance().setProgressMessage(loaderMessage);
                }
            });
        }

        private void finishActivity() {
            finishWithResult(-1);
        }

        /**
         * Every path reports RESULT_OK. A goTo of -1 means no "goto" extra, and any other value is
         * passed back under that key.
         */
        private void finishWithResult(int goTo) {
            Intent i = new Intent();
            if (goTo != -1)
                i.putExtra("goto", goTo);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    class AnalyticsInterface {
        @JavascriptInterface
        public void sendInfo(final String value) {
            logEvent("logEvent:" + value);
            trackScreen(value);
        }

        private void logEvent(String string) {
        }
    }

    @SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
        // From API 22, removeAllCookies runs asynchronously and flush writes the store. Older
        // versions remove the cookies between startSync and stopSync, then call sync to persist
        // the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history only while history exists and the current URL
        // contains "inweigh". Otherwise the default back closes the activity.
        if (webView.canGoBack() && (webView.getUrl().contains("inweigh2") || webView.getUrl().contains("inweigh")))
            webView.goBack();
        else {
            super.onBackPressed();
        }
    }
}
