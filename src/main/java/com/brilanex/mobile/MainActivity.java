/*
 * Hosts the site in a full-screen WebView, loading either the URL a notification tap passed in or
 * the home page. After each finished page load it copies the site's cookie into the widget
 * preferences so placed calendar widgets can fetch with the signed-in session.
 */
package com.brilanex.mobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the site whose calendar the widget shows, and hands its session cookie to the widget. */
public class MainActivity extends Activity {

    /**
     * This is both the start page and the address whose cookies are read for the widget, so the
     * session must be set for this URL.
     */
    static final String HOME_URL = "https://calendar.example/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                storeSessionCookie();
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("notification_url");
        // A notification_url extra from a notification tap wins; without it the home page loads.
        webView.loadUrl(url != null ? url : HOME_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("notification_url");
        // An intent without the extra leaves the current page as it is instead of going home.
        if (url != null) webView.loadUrl(url);
    }

    /** A new session cookie of the site goes to the widget, and every placed widget reloads. */
    private void storeSessionCookie() {
        String cookie = CookieManager.getInstance().getCookie(HOME_URL);
        SharedPreferences prefs = getSharedPreferences("augc_widget_prefs", MODE_PRIVATE);
        // Nothing is written or redrawn when there is no cookie or it equals the stored one, so
        // ordinary page loads don't refetch every widget; a changed cookie passes.
        if (cookie == null || cookie.equals(prefs.getString("session_cookie", null))) return;
        // apply saves to disk later, but the in-memory value changes at once, so reads made by the
        // widget updates below already see the new cookie.
        prefs.edit().putString("session_cookie", cookie).apply();
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        for (int id : awm.getAppWidgetIds(new ComponentName(this, CalendarioWidget.class))) {
            CalendarioWidget.updateWidget(this, awm, id);
        }
    }
}
