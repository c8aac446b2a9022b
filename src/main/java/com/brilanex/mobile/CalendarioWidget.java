/*
 * Draws a month calendar of shifts into a home-screen widget. Each widget instance keeps its
 * displayed month in "augc_widget_prefs" under "widget_month_<id>"; the prev and next buttons
 * shift it and onDeleted removes it. The same preferences hold "session_cookie", which decides
 * whether a fetch happens at all. updateWidget first shows the month title, then either paints a
 * signed-out image or queues a WidgetFetchTask on a single background thread. The static helpers
 * fetch a month's JSON, group it into per-date shift lists and paint them as a bitmap grid.
 */
package com.brilanex.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarioWidget extends AppWidgetProvider {

    /**
     * One worker thread, so fetches for all widgets run one after another in submission order
     * rather than in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The yyyy-MM month string is appended directly after "month=".
     */
    private static final String API_URL = "https://calendar.example/api/widget/calendar?month=";

    @Override
    public final void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each id gets its own refresh; the fetch part runs later on the executor, so this returns
        // before any data arrives.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and onDeleted, so
        // it must run before the custom handling below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        int widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

        if ("com.brilanex.mobile.WIDGET_PREV_MONTH".equals(action) ||
            "com.brilanex.mobile.WIDGET_NEXT_MONTH".equals(action)) {

            SharedPreferences prefs = context.getSharedPreferences(
                "augc_widget_prefs", Context.MODE_PRIVATE);
            String key = "widget_month_" + widgetId;
            // A widget that has never navigated has no stored month and starts from the current
            // one.
            String monthStr = prefs.getString(key, currentMonth());
            int delta = "com.brilanex.mobile.WIDGET_PREV_MONTH".equals(action)
                ? -1 : 1;
            // For example, month part 01 with delta -1 becomes month 12 of the previous year,
            // because shiftMonth goes through Calendar.
            String newMonth = shiftMonth(delta, monthStr);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // updateWidget call below already reads the new month.
            prefs.edit().putString(key, newMonth).apply();

            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            // Shows the new title straight away, before the slower refresh finishes.
            RemoteViews v = new RemoteViews(context.getPackageName(),
                R.layout.widget_calendario_loading);
            v.setTextViewText(R.id.widget_month_title,
                formatMonthTitle(newMonth));
            awm.updateAppWidget(widgetId, v);

            updateWidget(context, awm, widgetId);
        }
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Forgets the stored month of each removed widget; remove on a key that was never set has
        // no effect.
        SharedPreferences.Editor editor = context.getSharedPreferences(
            "augc_widget_prefs", Context.MODE_PRIVATE).edit();
        for (int id : appWidgetIds) {
            editor.remove("widget_month_" + id);
        }
        editor.apply();
    }

    public static void updateWidget(Context context,
                              AppWidgetManager appWidgetManager,
                              int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
            "augc_widget_prefs", Context.MODE_PRIVATE);
        // A null cookie is treated as signed out, and no request is made.
        String cookie = prefs.getString("session_cookie", null);
        String monthStr = prefs.getString(
            "widget_month_" + appWidgetId,
            currentMonth());

        // The first update shows the title and buttons without a calendar image, so the buttons
        // work while the fetch runs.
        RemoteViews initial = buildWidgetViews(
            context, appWidgetId, monthStr, null);
        appWidgetManager.updateAppWidget(appWidgetId, initial);

        if (cookie == null) {
            Bitmap loggedOut = createLoggedOutBitmap();
            RemoteViews v = buildWidgetViews(
                context, appWidgetId, monthStr, loggedOut);
            appWidgetManager.updateAppWidget(appWidgetId, v);
            return;
        }

        // The network work runs off the calling thread, since onUpdate and onReceive run on the
        // main thread, where Android forbids network access.
        executor.execute(new WidgetFetchTask(
            monthStr, cookie,
            appWidgetManager, appWidgetId, context));
    }

    public static RemoteViews buildWidgetViews(Context context,
                                         int appWidgetId,
                                         String monthStr,
                                         Bitmap calendarBitmap) {
        // Every call builds fresh views and rebinds all click intents, because updateAppWidget
        // replaces whatever views the widget showed before.
        RemoteViews views = new RemoteViews(
            context.getPackageName(),
            R.layout.widget_calendario_loading);

        views.setTextViewText(
            R.id.widget_month_title,
            formatMonthTitle(monthStr));

        // A null bitmap leaves the image view as the layout defines it.
        if (calendarBitmap != null) {
            views.setImageViewBitmap(
                R.id.widget_calendar_image,
                calendarBitmap);
        }

        views.setOnClickPendingIntent(
            R.id.widget_btn_prev,
            createActionIntent(context, appWidgetId,
                "com.brilanex.mobile.WIDGET_PREV_MONTH"));
        views.setOnClickPendingIntent(
            R.id.widget_btn_next,
            createActionIntent(context, appWidgetId,
                "com.brilanex.mobile.WIDGET_NEXT_MONTH"));

        Intent openApp = new Intent(context, WidgetConfirmActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code appWidgetId + 1000 keeps each widget's activity intent apart.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from outside any activity. A
        // tap anywhere on the image, including the painted "Abrir app" box, lands here.
        views.setOnClickPendingIntent(
            R.id.widget_calendar_image,
            PendingIntent.getActivity(
                context, appWidgetId + 1000, openApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    public static PendingIntent createActionIntent(Context context,
                                                     int widgetId,
                                                     String action) {
        Intent intent = new Intent(context, CalendarioWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.parse("widget://" + widgetId + "/" + action));
        return PendingIntent.getBroadcast(
            context, widgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Turns a yyyy-MM string into a Spanish month name and year; month part 03 gives index 2,
     * "Marzo", followed by the year part. A null input, no dash, a non-numeric month or one
     * outside 1 to 12 throws inside the try, and the input is returned as given.
     */
    public static String formatMonthTitle(String monthStr) {
        String[] MESES = {"Enero", "Febrero", "Marzo", "Abril",
            "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre",
            "Noviembre", "Diciembre"};
        try {
            String[] parts = monthStr.split("-");
            int m = Integer.parseInt(parts[1]) - 1;
            return MESES[m] + " " + parts[0];
        } catch (Exception e) {
            return monthStr;
        }
    }

    /**
     * Today in yyyy-MM, the same form used for stored months and the request parameter.
     */
    public static String currentMonth() {
        return new java.text.SimpleDateFormat(
            "yyyy-MM", Locale.getDefault()).format(new java.util.Date());
    }

    /**
     * Day 1 is set before adding, so today's day such as the 31st cannot spill into the following
     * month. Calendar carries the year, so month 12 plus 1 gives month 01 of the next year.
     * Unparseable input falls back to the current month instead of throwing.
     */
    public static String shiftMonth(int delta, String monthStr) {
        try {
            String[] parts = monthStr.split("-");
            int year  = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]) - 1;
            Calendar c = Calendar.getInstance();
            c.set(year, month, 1);
            c.add(Calendar.MONTH, delta);
            return new java.text.SimpleDateFormat(
                "yyyy-MM", Locale.getDefault()).format(c.getTime());
        } catch (Exception e) {
            return currentMonth();
        }
    }

    /**
     * Paints a 700 by 300 signed-out notice: a glyph, a bold heading, two grey lines and a
     * button-like rounded box spanning x 220 to 480, centred on W/2 = 350 like the text. The box
     * is only pixels and has no click target of its own.
     */
    public static Bitmap createLoggedOutBitmap() {
        int W = 700, H = 300;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFFF5F5F5);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF00897B);
        canvas.drawText("\uD83D\uDD12", W / 2f, 110f, paint);

        paint.setTextSize(22);
        paint.setColor(0xFF212121);
        paint.setFakeBoldText(true);
        canvas.drawText("Sesión no iniciada", W / 2f, 170f, paint);

        paint.setTextSize(16);
        paint.setFakeBoldText(false);
        paint.setColor(0xFF757575);
        canvas.drawText("Abre la app AUGC e inicia sesión", W / 2f, 205f, paint);
        canvas.drawText("para ver tu cuadrante aquí", W / 2f, 228f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF00897B);
        canvas.drawRoundRect(220, 248, 480, 285, 20, 20, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(15);
        paint.setFakeBoldText(true);
        canvas.drawText("Abrir app", W / 2f, 271f, paint);

        return bmp;
    }

    /**
     * Expects an array of day objects, each with a "date" string and a "turnos" array. In each
     * shift, "label", "color" and "isWork" are required, and a missing one throws JSONException;
     * "desde" and "hasta" default to null and "posicion" to "full". The map keeps response order,
     * and a repeated date replaces the earlier list while keeping its first position.
     */
    public static LinkedHashMap<String, java.util.List<ShiftEntry>> parseShifts(JSONArray apiData)
            throws JSONException {
        LinkedHashMap<String, java.util.List<ShiftEntry>> map = new LinkedHashMap<>();
        for (int i = 0; i < apiData.length(); i++) {
            JSONObject day = apiData.getJSONObject(i);
            String dateKey = day.getString("date");
            JSONArray arr  = day.getJSONArray("turnos");
            java.util.List<ShiftEntry> list = new java.util.ArrayList<>();
            for (int j = 0; j < arr.length(); j++) {
                JSONObject t = arr.getJSONObject(j);
                ShiftEntry e = new ShiftEntry();
                e.label = t.getString("label");
                // The fallback is evaluated even when acronym is present; a label "Noche" gives
                // "Noc".
                e.acronym = t.optString("acronym", t.getString("label")
                        .substring(0, Math.min(3, t.getString("label").length())));
                e.color = t.getString("color");
                e.desde = t.optString("desde", null);
                e.hasta = t.optString("hasta", null);
                e.isWork = t.getBoolean("isWork");
                e.posicion = t.optString("posicion", "full");
                list.add(e);
            }
            map.put(dateKey, list);
        }
        return map;
    }

    /**
     * Lays out every date from the earliest to the latest key as a 7-column grid, one row per
     * week, with the first key under the "L" header. The L..D header order therefore assumes the
     * range starts on a Monday. The map must hold at least one date, because an empty key list
     * makes get(0) throw.
     */
    public static Bitmap drawCalendarBitmap(String monthStr,
                                      LinkedHashMap<String, java.util.List<ShiftEntry>> map,
                                      boolean hasConfirmedShifts) {
        int W           = 700;
        int H           = 490;
        int DAY_HEADER  = 24;
        // 700 / 7 = 100 pixels per column.
        int CELL_W      = W / 7;

        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFFFFFFFF);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String[] DAYS = {"L", "M", "X", "J", "V", "S", "D"};

        paint.setTextSize(16f);
        paint.setColor(0xFF757575);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(DAYS[i],
                i * CELL_W + CELL_W / 2f,
                DAY_HEADER - 6, paint);
        }

        // Sort keys
        java.util.ArrayList<String> allDatesList = new java.util.ArrayList<>(map.keySet());
        // yyyy-MM-dd strings sort lexically in date order, so the first and last elements are the
        // earliest and latest dates.
        java.util.Collections.sort(allDatesList);
        String firstDate = allDatesList.get(0);
        String lastDate = allDatesList.get(allDatesList.size() - 1);

        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal;
        Calendar endCal;
        try {
            cal = Calendar.getInstance(Locale.getDefault());
            endCal = Calendar.getInstance(Locale.getDefault());
            cal.setTime(df.parse(firstDate));
            endCal.setTime(df.parse(lastDate));
        } catch (Exception e) {
            android.util.Log.e("CalendarioWidget", "Error parseando fechas: " + e.getMessage());
            // An unparseable date yields a bitmap with only the weekday header.
            return bmp;
        }

        long diffMillis = endCal.getTimeInMillis() - cal.getTimeInMillis();
        // Day span inclusive of both ends, e.g. 35 days for five full weeks; rounding absorbs the
        // hour that a daylight saving change adds or takes away.
        int daysCount = (int) Math.round(diffMillis / (24.0 * 60 * 60 * 1000)) + 1;
        int bodyH = H - DAY_HEADER;
        // Rows = daysCount / 7, so 35 days give 5 rows of 466 / 5 = 93 pixels and 42 days give 6
        // rows of 77. A count that is not a multiple of 7 rounds the row count down.
        int cellH = bodyH / (daysCount / 7); // Aproximado

        String todayStr = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date());

        for (int i = 0; i < daysCount; i++) {
            // Each day is cloned from the start and moved i days forward, so cal itself stays on
            // the first date.
            Calendar dayDate = (Calendar) cal.clone();
            dayDate.add(Calendar.DAY_OF_MONTH, i);
            String dateKey = df.format(dayDate.getTime());

            int col = i % 7;
            int row = i / 7;
            // The 1-pixel inset, with width and height 2 smaller, leaves a 2-pixel gap between
            // neighbours; column 3 of row 1 starts at x 301, y 24 + cellH + 1.
            float x = col * CELL_W + 1;
            float y = DAY_HEADER + row * cellH + 1;
            float w = CELL_W - 2;
            float h = cellH  - 2;

            java.util.List<ShiftEntry> shifts = map.get(dateKey);
            // Padding days from the surrounding weeks fail this prefix test and get a grey number
            // below.
            boolean isCurrentMonth = dateKey.startsWith(monthStr);

            // A date absent from the map, or with an empty list, is a plain grey cell.
            if (shifts == null || shifts.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFEEEEEE);
                canvas.drawRect(x, y, x + w, y + h, paint);
            } else {
                float midY = y + h / 2f;

                // Among shifts with the same posicion the last wins, and any value other than
                // "top" or "bottom" counts as full.
                ShiftEntry full = null, top = null, bottom = null;
                for (int j = 0; j < shifts.size(); j++) {
                    ShiftEntry s = shifts.get(j);
                    if ("top".equals(s.posicion)) top = s;
                    else if ("bottom".equals(s.posicion)) bottom = s;
                    else full = s;
                }

                // Un turno completo junto a una sola mitad ocupa la otra mitad
                if (full != null && top != null && bottom == null) {
                    // With one half taken, the full shift moves into the free half so both show.
                    // With both halves taken, full stays set and is drawn alone.
                    bottom = full;
                    full = null;
                } else if (full != null && bottom != null && top == null) {
                    top = full;
                    full = null;
                }

                if (full != null) {
                    drawCell(canvas, paint, x, y, x + w, y + h, full, true);
                } else {
                    // Without a full shift the cell splits at midY, and an empty half is painted
                    // grey like an empty day.
                    if (top != null) {
                        drawCell(canvas, paint, x, y, x + w, midY, top, false);
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xFFEEEEEE);
                        canvas.drawRect(x, y, x + w, midY, paint);
                    }
                    if (bottom != null) {
                        drawCell(canvas, paint, x, midY, x + w, y + h, bottom, false);
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xFFEEEEEE);
                        canvas.drawRect(x, midY, x + w, y + h, paint);
                    }
                }
            }
            
            paint.setStyle(Paint.Style.FILL);

            paint.setTextAlign(Paint.Align.RIGHT);
            String dayNum = String.valueOf(dayDate.get(Calendar.DAY_OF_MONTH));
            paint.setTextSize(16f);
            paint.setFakeBoldText(true);
            // Today's number sits in a white circle of radius 14, centred 12 pixels in from the
            // top-right corner. It is coloured with the first shift's colour, or a fixed blue when
            // the day has none, and the +5 lowers the baseline to centre the digits.
            if (dateKey.equals(todayStr)) {
                float bx = x + w - 12;
                float by = y + 12;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                canvas.drawCircle(bx, by, 14, paint);
                int txtColor = (shifts != null && !shifts.isEmpty())
                    ? Color.parseColor(shifts.get(0).color)
                    : 0xFF276289;
                paint.setColor(txtColor);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(dayNum, bx, by + 5, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
            } else {
                // Other days are black inside the shown month and grey outside it.
                paint.setColor(isCurrentMonth ? 0xFF000000 : 0xFF888888);
                canvas.drawText(dayNum, x + w - 3, y + 16, paint);
            }
            paint.setFakeBoldText(false);
            paint.setStyle(Paint.Style.FILL);
        }

        // Painted last, so the notice lies over the centre of the grid.
        if (!hasConfirmedShifts) {
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTextSize(14f);
            txt.setColor(0xFFBDBDBD);
            canvas.drawText("Sin turnos registrados", W / 2f, H / 2f, txt);
        }

        return bmp;
    }

    /**
     * Fills the rectangle with the shift colour and centres its short label, shrinking it to fit;
     * a full cell may add a time line below. entry.color must be a string Color.parseColor
     * accepts, or IllegalArgumentException is thrown.
     */
    public static void drawCell(Canvas c,
                          Paint p,
                          float left, float top,
                          float right, float bottom,
                          ShiftEntry entry,
                          boolean isFull) {
        float h = bottom - top;
        float w = right  - left;

        p.setStyle(Paint.Style.FILL);
        String desde   = entry.desde;
        String acronym = entry.acronym;

        int bgColor = Color.parseColor(entry.color);
        p.setColor(bgColor);
        c.drawRect(left, top, right, bottom, p);

        int red = Color.red(bgColor);
        int green = Color.green(bgColor);
        int blue = Color.blue(bgColor);
        // Brightness with weights 299/587/114: pure red (255,0,0) gives 76, below 128, so it gets
        // white text; yellow (255,255,0) gives 225 and gets black.
        int lum = (299 * red + 587 * green + 114 * blue) / 1000;
        int txtColor = lum >= 128 ? 0xFF000000 : 0xFFFFFFFF;

        // An empty acronym falls back to the label's first three characters, as in parseShifts.
        String label = (acronym != null && !acronym.isEmpty())
            ? acronym
            : entry.label.substring(0, Math.min(3, entry.label.length()));

        p.setFakeBoldText(true);
        p.setColor(txtColor);
        p.setTextAlign(Paint.Align.CENTER);

        float maxW = w - 6f;
        // Starts at 45% of the height, capped at 22, so a 93-pixel full cell gets min(41.85, 22) =
        // 22. It then drops 1 at a time until the label fits the width minus 6, stopping at 8 even
        // if the label is still wider.
        float textSize = Math.min(h * 0.45f, 22f);
        p.setTextSize(textSize);
        while (p.measureText(label) > maxW && textSize > 8f) {
            textSize -= 1f;
            p.setTextSize(textSize);
        }

        // ascent is negative and descent positive, so subtracting their half-sum lowers the
        // baseline until the glyphs centre on the rectangle's middle.
        float centerY = top + h / 2f - (p.descent() + p.ascent()) / 2f;
        float centerX = left + w / 2f;
        c.drawText(label, centerX, centerY, p);

        // The time needs a full cell, a work shift, a start other than null or "00:00", and over
        // 30 pixels of height.
        boolean showTime = isFull &&
            entry.isWork &&
            desde != null &&
            !desde.equals("00:00") &&
            h > 30;

        if (showTime) {
            p.setFakeBoldText(false);
            // The time line is unbolded and muted, 0.6 of the label size, and sits 0.85
            // label-heights below; a 22-pixel label gives 13.2-pixel time text.
            p.setTextSize(Math.max(7f, textSize * 0.6f));
            p.setColor(lum >= 128 ? 0xFF444444 : 0xCCFFFFFF);
            String timeStr = desde + "\u2013" + entry.hasta;
            c.drawText(timeStr, centerX, centerY + textSize * 0.85f, p);
        }
    }

    /**
     * Sends an authenticated GET for one month and returns the body as a JSON array. A 401 becomes
     * SessionExpiredException, so it stays distinguishable from other failures. Any other non-200
     * code becomes a plain Exception, and a body that is not a top-level array becomes a
     * JSONException.
     */
    public static JSONArray fetchCalendarJson(String monthStr, String cookie)
            throws Exception {
        // The system property "augc.api.url" can point the widget at another server.
        URL url = new URL(System.getProperty("augc.api.url", API_URL) + monthStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("User-Agent", "AUGCApp/1.0 Widget");
        // 10 seconds each for connecting and reading, so a stalled server cannot hold the single
        // executor thread indefinitely.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        try {
            int code = conn.getResponseCode();
            android.util.Log.d("CalendarioWidget",
                "API [" + monthStr + "] HTTP " + code);

            if (code == 401) {
                android.util.Log.w("CalendarioWidget", "Sesión caducada");
                throw new SessionExpiredException();
            }
            if (code != 200) {
                android.util.Log.e("CalendarioWidget", "Error HTTP: " + code);
                throw new Exception("HTTP " + code);
            }

            // No charset is given, so the platform default decodes the body. Lines are joined
            // without their breaks, which JSON tolerates because breaks outside strings are only
            // whitespace.
            BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
            StringBuilder sb  = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            String raw = sb.toString();
            // Logs at most the first 200 characters of the body.
            android.util.Log.d("CalendarioWidget",
                "Respuesta: " + raw.substring(0, Math.min(200, raw.length())));
            return new JSONArray(raw);
        } finally {
            // Runs on every path, including the thrown 401 and HTTP errors, so the connection is
            // always released.
            conn.disconnect();
        }
    }
}
