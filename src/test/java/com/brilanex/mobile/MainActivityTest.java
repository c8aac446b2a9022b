/*
 * Runs MainActivity and WidgetConfirmActivity in Robolectric. It checks which URL the WebView
 * loads on launch and on a new intent, and that a finished page load hands the cookie to a placed
 * widget, which then redraws from the local calendar server. It also checks that confirming the
 * widget dialog starts the app and closes the dialog's activity.
 */
package com.brilanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static WebView webView(MainActivity activity) {
        // The activity's content view is the WebView itself, set by setContentView in onCreate.
        return (WebView) shadowOf(activity).getContentView();
    }

    @Test
    public void notificationUrlIsShownInsteadOfTheHomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("notification_url", "https://calendar.example/noticias/7")).setup();
        assertEquals("https://calendar.example/noticias/7",
            shadowOf(webView(controller.get())).getLastLoadedUrl());

        // newIntent delivers a second intent to the running activity through onNewIntent, and its
        // extra replaces the page.
        controller.newIntent(new Intent().putExtra("notification_url", "https://calendar.example/n/8"));
        assertEquals("https://calendar.example/n/8",
            shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void signInStoresTheCookieAndShowsTheCalendarOnPlacedWidgets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = CalendarioWidgetTest.startApi(folder.newFile("shifts.tsv"));
        try {
            ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
            host.setAlwaysRecreateViewsDuringUpdate(true);
            // No cookie is stored yet, so once placed the widget shows the 300 px signed-out
            // image.
            int id = host.createWidget(CalendarioWidget.class, R.layout.widget_calendario_loading);
            assertEquals(300, CalendarioWidgetTest.shownImage(host, id).getHeight());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(MainActivity.HOME_URL, shadowOf(webView(activity)).getLastLoadedUrl());
            // Robolectric loads no real pages, so the cookie is set by hand and onPageFinished is
            // called directly, as if sign-in had just finished.
            CookieManager.getInstance().setCookie(MainActivity.HOME_URL, CalendarioWidgetTest.SESSION);
            shadowOf(webView(activity)).getWebViewClient()
                .onPageFinished(webView(activity), MainActivity.HOME_URL);

            assertEquals(CalendarioWidgetTest.SESSION, context.getSharedPreferences(
                "augc_widget_prefs", Context.MODE_PRIVATE).getString("session_cookie", null));
            // The new cookie makes storeSessionCookie refresh every placed widget, and the local
            // server accepts it, giving the 490 px month image.
            assertEquals(490, CalendarioWidgetTest.shownImage(host, id).getHeight());
        } finally {
            server.stop(0);
            // This test starts the server itself, outside CalendarioWidgetTest's setUp and
            // tearDown, so it must clear the property too.
            System.clearProperty("augc.api.url");
        }
    }

    @Test
    public void confirmingOnTheWidgetOpensTheApp() {
        WidgetConfirmActivity activity =
            Robolectric.buildActivity(WidgetConfirmActivity.class).setup().get();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog dismissal posts its listener as a message on the main looper; idling runs it, so
        // finish has been called.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity returns the intent the activity passed to startActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
