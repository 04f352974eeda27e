/*
 * Draws every placed today widget from a stored Yrno forecast; a null forecast or empty time
 * series aborts the run. It picks the latest period that has already started and gathers the
 * periods falling on the current Tunis calendar day. DataUpdater.getShortDayInfo then turns those
 * periods into the day's max, min and symbol. The texts are formatted once, and then each widget
 * id gets a layout chosen by its reported minimum width. Any exception in this chain is logged and
 * reported, and the worker ends through the same return, so a missing forecast leaves the widgets
 * as they were.
 */
package com.bradania.tn.weather.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.b.a.g;
import com.bradania.tn.weather.AppState;
import com.bradania.tn.weather.Helpers.DataUpdater;
import com.bradania.tn.weather.Models.ShortDayInfo;
import com.bradania.tn.weather.Models.yrno.Timeseries;
import com.bradania.tn.weather.Models.yrno.Yrno;
import com.bradania.tn.weather.R;
import com.bradania.tn.weather.SplashActivity;
import com.bradania.tn.weather.utils.Analytics;
import com.bradania.tn.weather.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TodayWidgetWorker extends Worker {

    private AppState weatherManager = AppState.getInstance();
    public TodayWidgetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Logger.log("TodayWidgetWorker::TodayWidgetWorker()");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        try {
            Logger.log("TodayWidgetWorker:startWork() - START");

            final Context context = getApplicationContext();

            if (!g.a()) {
                Logger.log("@ TodayWidgetWorker: !Hawk.isBuilt()");

                g.a(getApplicationContext()).g();
            }

            // A stored value of another type throws ClassCastException here, which the outer catch
            // handles like a missing object.
            Yrno yrnoObject = (Yrno) g.a("LATEST_YRNO_OBJ");

            if (yrnoObject == null) {
                Logger.log("@ TodayWidgetWorker: yrnoObject == null");

                // Throwing jumps to the outer catch, so no widget is touched on this path.
                throw new Exception("yrnoObject == null");
            }

            List<Timeseries> forecastList = yrnoObject.getProperties().getTimeseries();

            if (forecastList == null || forecastList.isEmpty()) {

                Logger.log("@ TodayWidgetWorker:: forecastList == null || forecastList.isEmpty()");

                throw  new Exception("forecastList == null || forecastList.isEmpty(");

            }

            Timeseries currentPeriod = null;
            // The 'Z' is a quoted literal rather than an offset pattern, so the UTC zone must be
            // set explicitly or stamps would be read as device-local time.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date currentDate = new Date();

            // The last period that has already started is the current one
           for (Timeseries weatherForecast : forecastList) {
                Date fDate;
                try {
                    fDate = inputDateFormat.parse(weatherForecast.getTime());
                    // This assumes the list is in ascending time order. With now at 10:30 and
                    // periods at 09:00, 10:00 and 11:00, the loop stops at 11:00 and keeps 10:00;
                    // at exactly 10:00 it stops at 10:00 and keeps 09:00.
                    if(currentDate.getTime() <= fDate.getTime()) {
                        break;
                    }
                    currentPeriod = weatherForecast;
                } catch (Exception ex) {
                    Logger.logError(ex);
                    Logger.reportError(ex, getApplicationContext());
                }

            }

            // Null means every period starts in the future or failed to parse, so the earliest one
            // is shown instead.
            if (currentPeriod == null) {
                Logger.log("@ TodayWidgetWorker: currentPeriod == null");

                currentPeriod = forecastList.get(0);
            }

            // Days are matched only by day-of-month in Tunis time, which is UTC+1. A 23:00Z period
            // therefore counts as 00:00 on the next Tunis day and falls outside today.
            Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Tunis"));
            mCalendar.setTime(currentDate);
            int firstDayNumber = mCalendar.get(Calendar.DAY_OF_MONTH);
            List<Timeseries> totalForecastList = new ArrayList<>();

            for (Timeseries t : forecastList) {

                // Unlike the loop above, this parse is unguarded, so one bad stamp aborts the
                // whole run through the outer catch.
                mCalendar.setTime(inputDateFormat.parse(t.getTime()));
                if (mCalendar.get(Calendar.DAY_OF_MONTH) == firstDayNumber) {
                    totalForecastList.add(t);
                }
            }

            ShortDayInfo todayDayInfo = DataUpdater.getShortDayInfo(getApplicationContext(), totalForecastList);

            Logger.log("TodayWidgetWorker: "+
                    todayDayInfo.getDayDate() +"| " +
                    todayDayInfo.getMaxTemp() + " | " +
                    todayDayInfo.getMinTemp());

            // May be null, and the icon is then left as the layout defines it.
            Integer iconId = todayDayInfo.getSymbolVarDay();


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager
                    .getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class));

            String currentTemp = null;
            String cityName = null;
            String description = null;
            String weatherDate = null;
            String windSpeed= null;
            String maxTemp= null;
            String minTemp= null;

            // intValue truncates toward zero, so 21.7 shows as 21 and -0.4 as 0.
            currentTemp = String.format(context.getResources().getString(R.string.temperature_template),
                    currentPeriod.getData().getInstant().getDetails()
                        .getAirTemperature()
                        .intValue());

            cityName = yrnoObject.getGeometry().getUserCity();

            description = Analytics.getSymbolDescription(
                    getApplicationContext(),
                    currentPeriod.getData().getNext1Hours().getSummary().getSymbolCode());

            Date  fDate = inputDateFormat.parse(currentPeriod.getTime());
            // Formatted in the device locale but always in Tunis time, so a 10:00Z period reads
            // 11:00.
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            outputDateFormat.setTimeZone(TimeZone.getTimeZone("Africa/Tunis"));
            weatherDate = outputDateFormat.format(fDate);

            windSpeed = String.format(getApplicationContext().getString(R.string.windSpeed_template),
                                                      currentPeriod.getData().getInstant().getDetails().getWindSpeed());
            maxTemp = String.format(context.getResources().getString(R.string.temperature_template),
                    todayDayInfo.getMaxTemp());
            minTemp = String.format(context.getResources().getString(R.string.temperature_template),
                    todayDayInfo.getMinTemp());

            // All strings were computed before the loop. Each widget gets its own RemoteViews
            // because the layout can differ per widget.
            for (int appWidgetId : appWidgetIds) {

                int width = getWidgetWidth(appWidgetManager, appWidgetId, context);

                // Both thresholds and the width are in pixels. A width equal to the 2-cell size
                // passes have2cells through <=, while have3cells needs a width strictly above the
                // 3-cell size, so a width equal to it still gets the middle layout.
                boolean have2cells = context.getResources().getDimensionPixelSize(R.dimen.widget_today_2_cells_width) <= width;
                boolean have3cells = context.getResources().getDimensionPixelSize(R.dimen.widget_today_3_cells_width) < width;

                int layoutId =  have3cells ? R.layout.widget_today_large :
                        have2cells ? R.layout.widget_today : R.layout.widget_today_small;

                RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                // This runs even when description is null, unlike the text fields below, which are
                // null-guarded.
                setIconDescription(views, description);
                views.setTextViewText(R.id.widget_wind, windSpeed);

                if (description != null)
                    views.setTextViewText(R.id.widget_description, description);
                if (cityName != null)
                    views.setTextViewText(R.id.widget_city_name, cityName);
                views.setTextViewText(R.id.widget_weather_date, weatherDate);
                if (currentTemp != null)
                    views.setTextViewText(R.id.widget_current_temperature, currentTemp);
                if (maxTemp != null)
                    views.setTextViewText(R.id.widget_max_temperature, maxTemp);
                if (minTemp != null)
                    views.setTextViewText(R.id.widget_low_temperature, minTemp);
                if (iconId != null)
                    views.setImageViewResource(R.id.widget_icon, iconId);


                // Tapping anywhere on the root view opens SplashActivity.
                views.setOnClickPendingIntent(R.id.widget
                        , PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0));

                // Replaces the widget's whole view set, so any field not set above shows the
                // layout's default.
                appWidgetManager.updateAppWidget(appWidgetId, views);

            }
        } catch (Exception ex) {
            Logger.logError(ex);
            Logger.reportError(ex, getApplicationContext());
        }

        // Reached after success and after a caught exception alike, so the work outcome is the
        // same either way.
        Logger.log("TodayWidgetWorker:startWork() - FINISHED");
        return ListenableWorker.Result.a();
    }

    private void setIconDescription(RemoteViews remoteViews, String description) {
        remoteViews.setContentDescription(R.id.widget_icon, description);
    }

    /**
     * Only delegates, so the width rule lives in computeWidgetWidth.
     */
    private int getWidgetWidth(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        return computeWidgetWidth(appWidgetManager, appWidgetId, context);
    }

    /**
     * Converts the reported minimum width from dp to pixels with the display density, truncating
     * the result, so 110 dp at density 2.0 gives 220 px.
     */
    private int computeWidgetWidth(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options
                            .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    context.getResources().getDisplayMetrics());
        }

        // With no width reported, the 2-cell size is returned exactly, which always passes the
        // have2cells check.
        return context.getResources().getDimensionPixelSize(R.dimen.widget_today_2_cells_width);
    }

}
