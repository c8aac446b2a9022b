/*
 * Checks CalendarioWidget in Robolectric. Widgets are placed on a shadow AppWidgetManager with
 * their month and cookie in the widget preferences, and their images are read after the background
 * fetch from a local calendar server started per test. Other tests call parseShifts,
 * drawCalendarBitmap and the month helpers directly, covering the year-end wrap, daylight saving
 * and malformed input.
 */
package com.brilanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import calendarapi.CalendarApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarioWidgetTest {

    /**
     * This is the only Cookie header the local server accepts; any other cookie gets 401.
     */
    static final String SESSION = "session=abc";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
        context.getSharedPreferences("augc_widget_prefs", Context.MODE_PRIVATE);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager host = shadowOf(manager);
    private HttpServer server;

    /** Starts the calendar API stand-in with one shift on 2026-12-10 and points the widget at it. */
    static HttpServer startApi(File data) throws Exception {
        // The row holds date, label, acronym, colour, desde, hasta and isWork, and leaves posicion
        // empty.
        Files.writeString(data.toPath(), "2026-12-10\tGuardia\tGUA\t#E53935\t08:00\t20:00\ttrue\t\n");
        // Port 0 takes any free port, which is read back on the next line.
        HttpServer server = CalendarApiServer.start(0, SESSION, data.toPath());
        pointApiAt(server.getAddress().getPort());
        return server;
    }

    static void pointApiAt(int port) {
        System.setProperty("augc.api.url",
            "http://127.0.0.1:" + port + CalendarApiServer.PATH + "?month=");
    }

    /** The image a widget shows, or null while it shows the placeholder. */
    static Bitmap shownImage(ShadowAppWidgetManager host, int id) throws Exception {
        // Waiting on an empty task lets fetches queued earlier on CalendarioWidget.executor finish
        // first, as long as that executor runs tasks in order.
        CalendarioWidget.executor.submit(() -> { }).get();
        Drawable d = ((ImageView) host.getViewFor(id).findViewById(R.id.widget_calendar_image))
            .getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Before
    public void setUp() throws Exception {
        server = startApi(folder.newFile("shifts.tsv"));
        // Views are rebuilt from each update's RemoteViews, so what is read reflects only the
        // latest update.
        host.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so a later test doesn't send requests to this stopped server.
        System.clearProperty("augc.api.url");
    }

    private int placeWidget(String month, String cookie) {
        int id = host.createWidget(CalendarioWidget.class, R.layout.widget_calendario_loading);
        // commit writes synchronously, so both values are in place before onUpdate. A null cookie
        // removes the key, since putString(key, null) acts as remove.
        prefs.edit().putString("widget_month_" + id, month).putString("session_cookie", cookie)
            .commit();
        host.getAppWidgetProviderFor(id).onUpdate(context, manager, new int[] {id});
        return id;
    }

    private String title(int id) {
        return ((TextView) host.getViewFor(id).findViewById(R.id.widget_month_title))
            .getText().toString();
    }

    @Test
    public void loggedInShowsTheMonthsShiftsFromTheApi() throws Exception {
        int id = placeWidget("2026-12", SESSION);

        Bitmap calendar = shownImage(host, id);
        // A drawn month is 490 px high and the signed-out image is 300 px high; the later tests
        // tell the two apart this way.
        assertEquals(490, calendar.getHeight());
        assertEquals("Diciembre 2026", title(id));
        // 2026-12-10 is the Thursday of the second week: column 3, row 1 of 93 px rows.
        assertEquals(0xFFE53935, calendar.getPixel(305, 125));
        // Wednesday 2026-12-09, column 2 of the same row, has no shift and keeps the plain
        // 0xFFEEEEEE fill.
        assertEquals(0xFFEEEEEE, calendar.getPixel(205, 125));
    }

    @Test
    public void withoutCookieShowsLoggedOutAndMakesNoRequest() throws Exception {
        // The socket is bound but never accepts, so any connection the widget made would wait in
        // its backlog of one.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointApiAt(listener.getLocalPort());
            int id = placeWidget("2026-12", null);

            assertEquals(300, shownImage(host, id).getHeight());
            listener.setSoTimeout(500);
            // accept times out after 500 ms only if no connection arrived, which proves the widget
            // never called the API.
            assertThrows(SocketTimeoutException.class, listener::accept);
        }
    }

    @Test
    public void expiredSessionShowsLoggedOut() throws Exception {
        // The server knows only session=abc, so it answers 401 and the fetch ends with the
        // signed-out image.
        int id = placeWidget("2026-12", "session=old");

        assertEquals(300, shownImage(host, id).getHeight());
    }

    @Test
    public void arrowsMoveTheStoredMonthAcrossTheYearEnd() throws Exception {
        int id = placeWidget("2026-12", SESSION);

        // Clicking fires the button's PendingIntent, and idling the main looper delivers that
        // broadcast to the provider before the stored month is read.
        host.getViewFor(id).findViewById(R.id.widget_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027-01", prefs.getString("widget_month_" + id, null));
        assertEquals("Enero 2027", title(id));
        assertEquals(490, shownImage(host, id).getHeight());

        host.getViewFor(id).findViewById(R.id.widget_btn_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two steps back from 2027-01 cross the year end again, to 2026-11.
        host.getViewFor(id).findViewById(R.id.widget_btn_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-11", prefs.getString("widget_month_" + id, null));
        assertEquals("Noviembre 2026", title(id));
    }

    @Test
    public void deletingAWidgetDropsItsMonth() {
        int id = placeWidget("2026-12", null);

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(new ComponentName(context, CalendarioWidget.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("widget_month_" + id));
    }

    @Test
    public void monthAcrossSpringDaylightSavingDrawsItsLastRow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The zone makes the six weeks contain a 23-hour day; finally restores the old zone for
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            // March 2026 in six weeks, 2026-02-23 to 2026-04-05; clocks go forward on 2026-03-29.
            LinkedHashMap<String, List<ShiftEntry>> map = CalendarioWidget.parseShifts(
                new JSONArray("[{\"date\":\"2026-02-23\",\"turnos\":[]},"
                + "{\"date\":\"2026-04-05\",\"turnos\":"
                + "[{\"label\":\"Guardia\",\"color\":\"#E53935\",\"isWork\":true}]}]"));

            Bitmap calendar = CalendarioWidget.drawCalendarBitmap("2026-03", map, true);
            // Sunday 2026-04-05: column 6 of the sixth 77 px row.
            assertEquals(0xFFE53935, calendar.getPixel(605, 417));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void parseShiftsFillsDefaultsAndRejectsMissingFields() throws Exception {
        LinkedHashMap<String, List<ShiftEntry>> map = CalendarioWidget.parseShifts(
            new JSONArray("[{\"date\":\"2026-12-01\","
            + "\"turnos\":[{\"label\":\"Mañana\",\"color\":\"#FFC107\",\"isWork\":true},"
            + "{\"label\":\"Curso\",\"acronym\":\"CUR\",\"color\":\"#43A047\",\"isWork\":true,"
            + "\"desde\":\"11:00\",\"posicion\":\"bottom\"}]}]"));

        List<ShiftEntry> shifts = map.get("2026-12-01");
        ShiftEntry first = shifts.get(0);
        ShiftEntry second = shifts.get(1);
        // Without an acronym, the first three characters of the label are used: Mañana gives Mañ.
        assertEquals("Mañ", first.acronym);
        assertEquals("full", first.posicion);
        assertNull(first.desde);
        assertEquals("CUR", second.acronym);
        assertEquals("bottom", second.posicion);
        // An entry without color gets no default; parseShifts throws JSONException instead.
        assertThrows(JSONException.class, () -> CalendarioWidget.parseShifts(new JSONArray(
            "[{\"date\":\"2026-12-01\",\"turnos\":[{\"label\":\"Tarde\",\"isWork\":true}]}]")));
    }

    @Test
    public void badMonthsAreKeptInTitlesAndResetWhenShifted() {
        // Month strings that don't parse as yyyy-MM come back unchanged as the title.
        assertEquals("2026-13", CalendarioWidget.formatMonthTitle("2026-13"));
        assertEquals("diciembre", CalendarioWidget.formatMonthTitle("diciembre"));
        // Shifting an unparsable month gives the current month, without adding the 1.
        assertEquals(CalendarioWidget.currentMonth(), CalendarioWidget.shiftMonth(1, "diciembre"));
    }
}
