/*
 * Runs off the main thread to fetch and parse one month of shifts, draw it, and push the result
 * into one widget through AppWidgetManager. A SessionExpiredException becomes the signed-out
 * image. Any other failure is logged and leaves the widget showing what it had.
 */
package com.brilanex.mobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;

/** Fetches one widget's month on CalendarioWidget.executor and shows it drawn, or logged out. */
public class WidgetFetchTask implements Runnable {

    private final String monthStr;
    private final String cookie;
    private final AppWidgetManager appWidgetManager;
    private final int appWidgetId;
    private final Context context;

    public WidgetFetchTask(String monthStr, String cookie,
                           AppWidgetManager appWidgetManager, int appWidgetId,
                           Context context) {
        this.monthStr = monthStr;
        this.cookie = cookie;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        this.context = context;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        try {
            LinkedHashMap<String, List<ShiftEntry>> map = CalendarioWidget.parseShifts(
                CalendarioWidget.fetchCalendarJson(monthStr, cookie));
            // drawCalendarBitmap needs at least one day.
            if (map.isEmpty()) return;
            // True when any day has at least one shift. For example, 2026-12-09 with none and
            // 2026-12-10 with Guardia give true, and a month of empty lists gives false.
            boolean hasConfirmedShifts = false;
            for (List<ShiftEntry> shifts : map.values()) {
                if (!shifts.isEmpty()) hasConfirmedShifts = true;
            }
            bitmap = CalendarioWidget.drawCalendarBitmap(monthStr, map, hasConfirmedShifts);
        } catch (SessionExpiredException e) {
            bitmap = CalendarioWidget.createLoggedOutBitmap();
        } catch (Exception e) {
            // Other errors land here, such as a JSONException from parseShifts; returning without
            // an update keeps the earlier image.
            Log.e("WidgetFetchTask", "Error cargando " + monthStr, e);
            return;
        }
        // The month image and the signed-out image both reach the widget through the same view
        // builder, which also gets monthStr.
        appWidgetManager.updateAppWidget(appWidgetId,
            CalendarioWidget.buildWidgetViews(context, appWidgetId, monthStr, bitmap));
    }
}
