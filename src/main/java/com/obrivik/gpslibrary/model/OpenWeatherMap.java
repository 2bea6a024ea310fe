/*
 * Fetches current weather and a daily forecast from the OpenWeatherMap web API for the latest GPS
 * position and passes the results to subscribed listeners. Listeners subscribe with a bit mask (1
 * current, 2 forecast, 4 historic), and the first subscription starts a repeating ten-minute timer
 * that calls updateFromServer. updateFromServer copies the real-time fix position and starts one
 * background thread for each kind of data that has listeners. Each thread fetches JSON and hands
 * parsing to the main thread, which fills weatherData or forecastList, sets the status and
 * notifies the matching listeners. The class is also its own listener for one-shot
 * requestWeather(handler) calls, which are answered from loaded data or after the next load, with
 * a five-second timeout. Removing the last listener stops the timer and clears the shared
 * instance.
 */
package com.obrivik.gpslibrary.model;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CountdownTimer;
import unnamed.DrawingUtils;
import unnamed.JsonFetcher;
import unnamed.MainThreadUtils;
import unnamed.WeatherListener;

public class OpenWeatherMap implements unnamed.WeatherListener {

    /**
     * Created lazily by sharedMap and set back to null by unsubscribe once no listener of any kind
     * remains, so a later sharedMap call starts over with no data.
     */
    static private OpenWeatherMap instance;

    /**
     * Holds scaled integers under "kWeather..." keys: pressure rounded to a whole number, humidity
     * as a percent, temperature and wind direction in tenths, and wind speed in tenths of km/h. It
     * stays null until the first fetch returns JSON.
     */
    private Map weatherData;
    private String stationName;
    /**
     * Holds one Map per calendar day, using the same scaled keys as weatherData plus min/max
     * temperature and a weekend flag; it is null until loaded and is reset to null after a parse
     * error.
     */
    private Vector forecastList;
    private String cityName;
    /**
     * updateFromServer sends a historic request only when this is nonzero and historicPosition is
     * set.
     */
    private long historicTime;
    /**
     * Keeps its last value when no fix is available, so later updates reuse the previous location.
     */
    private GPSCoordinateType position = new GPSCoordinateType();
    private GPSCoordinateType historicPosition = new GPSCoordinateType();

    /**
     * Each set is null rather than empty when it has no members; updateFromServer tests for null
     * to decide which requests to send, and unsubscribe restores null when a set empties.
     */
    private Set weatherDelegates;
    private Set forecastDelegates;
    private Set historicDelegates;

    /**
     * Non-null exactly while periodic updates are running; subscribe creates it and unsubscribe
     * cancels it when the last listener leaves.
     */
    private CountdownTimer updateTimer;
    /**
     * Five-second timeout for a pending requestWeather(handler) call; clearRequest drops the
     * handler if the timer fires first.
     */
    private CountdownTimer requestTimer;
    private WeatherStatus currentStatus = WeatherStatus.OpenWeatherMapStatusNotAvailable;
    private WeatherStatus forecastStatus = WeatherStatus.OpenWeatherMapStatusNotAvailable;
    private WeatherStatus historicStatus = WeatherStatus.OpenWeatherMapStatusNotAvailable;

    /**
     * A non-null handler marks a one-shot request as outstanding, so a second
     * requestWeather(handler) call is ignored until this one is answered or times out.
     */
    private RequestWeatherHandler requestHandler;

    private OpenWeatherMap() {}

    /**
     * Only the first call creates the timer, and that call always forces an immediate fetch; later
     * calls with force false do nothing.
     */
    private void scheduleUpdate(boolean force) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::scheduleRequestForced (force: " + force + ")");

        if (updateTimer == null) {
            if (Tracing.isClassEnabled(52))
                Tracing.TRACE(52, 4, "scheduling OpenWeatherMap update every 10 minutes...");
            // 10 * 60 * 1000 = 600000 ms between timer firings.
            updateTimer = new CountdownTimer(10 * 60 * 1000, null, true) {
                @Override
                public void onTimerFired(Object userData) { updateFromServer(); }
            };
            force = true; // we always request once immediately
        }
        if (force) {
            updateFromServer();
            // 0xFFFF sets every bit, so all three listener sets are told. Because requestWeather
            // and requestForecast set their status to Searching before their threads finish, this
            // notification reports Searching for each kind just requested.
            this.notifyDelegates(0xFFFF); // notify all
        }
        if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 1, "OpenWeatherMap::scheduleRequestForced () returns");
    }

    /**
     * The bits in updates pick which statuses change, for example 3 sets both current and
     * forecast; listeners are notified for the same mask.
     */
    private void setStatus(WeatherStatus status, int updates) {
        if ((updates & 1) != 0) currentStatus = status;
        if ((updates & 2) != 0) forecastStatus = status;
        if ((updates & 4) != 0) historicStatus = status;
        this.notifyDelegates(updates);
    }

    /**
     * Reports only the current-weather status; the forecast and historic statuses are not exposed.
     */
    public WeatherStatus getStatus() {
        return currentStatus;
    }

    public Map getWeatherData() {
        return weatherData;
    }

    /**
     * Only the loaded case adds data fields. Tenth-scaled values are divided by 10 and printed
     * with two decimals, for example a stored temperature of 215 prints as "21.50".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("OpenWeatherMap (");

        switch (currentStatus) {
            case OpenWeatherMapStatusNotAvailable:
                sb.append("status: not available");
                break;
            case OpenWeatherMapStatusSearching:
                sb.append("status: searching");
                break;
            case OpenWeatherMapStatusLoaded:
                sb.append("status: loaded");
		        DecimalFormat df = new DecimalFormat("#.00");
                sb.append(", date: ");
                sb.append(StringUtils.timeStringFromSeconds((long) weatherData.get("kWeatherUTCSeconds"), true, true));
                sb.append(", coord: ");
                sb.append(position);
                sb.append(", weatherStationName: ");
                sb.append(stationName);
                sb.append(", pressure: ");
                sb.append((Integer)weatherData.get("kWeatherPressure1000"));
                sb.append(" mbar");
                sb.append(", humidity: ");
                sb.append((Short)weatherData.get("kWeatherRelativeHumidity100"));
                sb.append("% rH");
                sb.append(", temperature: ");
                sb.append(df.format(((Short) weatherData.get("kWeatherAmbientTemp10")).shortValue() / 10.0));
                sb.append(" degree C");
                sb.append(", windSpeed: ");
                sb.append(df.format(((Integer) weatherData.get("kWeatherWindSpeed10")).intValue() / 10.0));
                sb.append(" km/h");
                break;
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Icon 0 gives the unknown drawable. Otherwise the low seven bits pick the number and bit 0x80
     * picks the night variant: 132 gives code 4, so "weathericon04n" is tried, or
     * "weathericon04nsmall" when small is set.
     */
    public static int getWeatherIconResId(short icon, boolean small, Context context) {
        int result;
        if (icon == 0) {
            if (small)
                result = R.drawable.weathericonunknownsmall;
            else
                result = R.drawable.weathericonunknown;
        } else {

            int code;
            String dayNight;

            code = icon & 0x7F;
            // Bit 0x80 is the night flag set by parseIconCode and selects the "n" variant of the
            // drawable.
            dayNight = ((icon & 0x80) != 0 ? "n" : "d");
            result = DrawingUtils.getResourceIdByName(String.format(Locale.ENGLISH, "weathericon%02d%s%s", code, dayNight, (small ? "small" : "")), context);
            // A missing night drawable (id 0) falls back to the day variant of the same code, for
            // example "weathericon04d"; if that is also missing, 0 is returned.
            if (result == 0) {
                result = DrawingUtils.getResourceIdByName(String.format(Locale.ENGLISH, "weathericon%02dd%s", code, (small ? "small" : "")), context);
            }
        }

        return result;
    }

    /**
     * Reads the first three characters as two digits plus 'd' or 'n', e.g. "04d" gives 4 and "04n"
     * gives 4 | 0x80 = 132. A null string or one shorter than three characters gives 0, which means
     * unknown icon.
     */
    private static short parseIconCode(String codeString) {
        short result;

        result = 0;

        if (codeString != null && codeString.length() >= 3) {
            // Characters after the third are ignored.
            if (codeString.length() > 3) codeString = codeString.substring(0, 3);

            result = (short) (((codeString.charAt(0) - '0') * 10) + (codeString.charAt(1) - '0'));

            switch (codeString.charAt(2)) {
                case 'n' :
                    result |= 0x80; // night flag
                    break;
                case 'd' :
                    break;
                // Any other third character keeps the plain day code and only logs a warning.
                default :
                    Log.w("WARNING", "unexpected weather icon found in OpenWeatherMap JSON");
                    break;
            }
        }

        return result;
    }

    /**
     * Marks current weather as Searching without notifying anyone, fetches on a new thread, and
     * parses on the main thread, so weatherData and stationName change only on the main thread.
     */
    private void requestWeather() {
        // %.2f rounds the coordinates to two decimals, for example 48.1372 becomes "48.14".
        final String url = String.format(Locale.ENGLISH, "http://api.openweathermap.org/data/2.5/weather?lat=%.2f&lon=%.2f&units=metric&APPID=%s",position.latitude, position.longitude, "YOUR_OPENWEATHERMAP_APP_ID");
        currentStatus = WeatherStatus.OpenWeatherMapStatusSearching;

        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 4, "requesting current weather...");

        final Thread requestJsonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject weatherJSON = JsonFetcher.fetchJson(url);
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {

                    @Override
                    public void execute() {
                        // A null result means the fetch failed; that case is handled in the else
                        // branch.
                        if (weatherJSON != null) {
                            if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "received weatherJSON: " + weatherJSON);
                            try {
                                // If a JSON key is missing, the JSONException stops the fill part
                                // way, so weatherData keeps only the keys written before the
                                // failure, and the status becomes NotAvailable.
                                if (weatherData == null)
                                    weatherData = new HashMap();
                                else
                                    weatherData.clear(); // reuse existing data memory

                                weatherData.put("kWeatherCondition", parseIconCode(weatherJSON.getJSONArray("weather").getJSONObject(0).getString("icon")));
                                stationName = weatherJSON.getString("name");
                                // The pressure is rounded, for example 1013.6 gives 1014.
                                weatherData.put("kWeatherPressure1000", (int) Math.round(weatherJSON.getJSONObject("main").getDouble("pressure")));
                                weatherData.put("kWeatherRelativeHumidity100", (short) weatherJSON.getJSONObject("main").getInt("humidity"));
                                // Temperatures are stored in tenths, for example 21.46 °C gives
                                // 215.
                                weatherData.put("kWeatherAmbientTemp10", (short) Math.round(weatherJSON.getJSONObject("main").getDouble("temp") * 10.0));
                                // Speed from metric JSON is in m/s; multiplying by 3.6 gives km/h,
                                // and by 10 gives tenths, so 4.25 m/s becomes 153.
                                weatherData.put("kWeatherWindSpeed10", (int) Math.round(weatherJSON.getJSONObject("wind").getDouble("speed") * 3.6 * 10)); // measured in km/h
                                weatherData.put("kWeatherWindDirection10", (int) Math.round(weatherJSON.getJSONObject("wind").getDouble("deg") * 10.0));
                                // The timestamp is the device's time of receipt converted to UTC,
                                // not a time read from the JSON.
                                weatherData.put("kWeatherUTCSeconds", PoorMansPalmOS.TimDesktopLocalTimeToUTC(PoorMansPalmOS.TimGetSeconds()));

                                setStatus(WeatherStatus.OpenWeatherMapStatusLoaded, 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                setStatus(WeatherStatus.OpenWeatherMapStatusNotAvailable, 1);
                            }
                        } else {
                            if (Tracing.isClassEnabled(52)) Tracing.TRACEW(52, 4, "updating current weather failed");

                            // kWeatherUTCSeconds is written last, so its presence shows that an
                            // earlier parse ran to the end; in that case the old data is kept and
                            // still reported as Loaded.
                            if (weatherData != null && weatherData.containsKey("kWeatherUTCSeconds")) {
                                if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "ignoring because we have data already...");
                                setStatus(WeatherStatus.OpenWeatherMapStatusLoaded, 1);
                            } else {
                                setStatus(WeatherStatus.OpenWeatherMapStatusNotAvailable, 1);
                            }
                        }
                    }
                });
            }
        });
        requestJsonThread.start();
    }

    /**
     * Requests 16 daily forecast lines and merges lines that fall on the same calendar day into
     * one entry of forecastList. Parsing runs on the main thread.
     */
    private void requestForecast() {
        final String url = String.format(Locale.ENGLISH, "http://api.openweathermap.org/data/2.5/forecast/daily?lat=%.2f&lon=%.2f&cnt=%d&units=metric&mode=json&APPID=%s",position.latitude, position.longitude, 16, "YOUR_OPENWEATHERMAP_APP_ID");
        forecastStatus = WeatherStatus.OpenWeatherMapStatusSearching;

        if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "requesting weather forecast...");

        final Thread requestJsonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject forecastJSON = JsonFetcher.fetchJson(url);
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {

                    @Override
                    public void execute() {
                        if (forecastJSON != null) {
                            if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "received forecastJSON: " + forecastJSON);
                            try {
                                cityName = forecastJSON.getJSONObject("city").getString("name");

                                // An initial capacity of 16 matches the cnt value in the URL.
                                if (forecastList == null)
                                    forecastList = new Vector(16);
                                else
                                    forecastList.removeAllElements();

                                for (int lineCount = forecastJSON.getJSONArray("list").length(), lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                                    boolean daysAreEqual = false;
                                    Map currentForecastLine;
                                    DateTimeType dt;
                                    JSONObject jsonForecastLine;
                                    long secondsUTC;

                                    jsonForecastLine = forecastJSON.getJSONArray("list").getJSONObject(lineIndex);
                                    // For example, a dt of 0 becomes 2082844800.
                                    secondsUTC = jsonForecastLine.getLong("dt") + 2082844800L; // convert UNIX time to Palm OS time
                                    dt = DateTimeType.fromSeconds(secondsUTC);

                                    // Compares the new line's calendar date with that of the last
                                    // stored entry; the first line has nothing to compare with, so
                                    // it is always appended.
                                    if (forecastList.size() != 0) {
                                        DateTimeType lastForecastLineDate;
                                        lastForecastLineDate = DateTimeType.fromSeconds((long) ((Map)forecastList.lastElement()).get("kWeatherUTCSeconds"));
                                        daysAreEqual = (dt.day == lastForecastLineDate.day && dt.month == lastForecastLineDate.month && dt.year == lastForecastLineDate.year);
                                    }

                                    currentForecastLine = new HashMap();
                                    currentForecastLine.put("kWeatherUTCSeconds", secondsUTC);

                                    // Lines whose weekDay is 6 or 0 are flagged as weekend.
                                    final boolean isWeekend = (dt.weekDay == 6 || dt.weekDay == 0);
                                    currentForecastLine.put("kWeatherDateIsWeekend", isWeekend);
                                    currentForecastLine.put("kWeatherCondition", parseIconCode(jsonForecastLine.getJSONArray("weather").getJSONObject(0).getString("icon")));
                                    // Unlike the current-weather pressure, this value is truncated
                                    // by the cast rather than rounded, so 1013.9 gives 1013.
                                    currentForecastLine.put("kWeatherPressure1000", (int) jsonForecastLine.getDouble("pressure"));
                                    currentForecastLine.put("kWeatherRelativeHumidity100", (short) jsonForecastLine.getInt("humidity")); // percentage
                                    currentForecastLine.put("kWeatherMinTemp10", (short) Math.round(jsonForecastLine.getJSONObject("temp").getDouble("min") * 10.0));
                                    currentForecastLine.put("kWeatherMaxTemp10", (short) Math.round(jsonForecastLine.getJSONObject("temp").getDouble("max") * 10.0));
                                    currentForecastLine.put("kWeatherWindSpeed10", (int) Math.round(jsonForecastLine.getDouble("speed") * 3.6 * 10)); // measured in km/h
                                    currentForecastLine.put("kWeatherWindDirection10", (int) Math.round(jsonForecastLine.getDouble("deg") * 10.0)); // measured in degrees

                                    // For a same-day line, the newer line replaces the last entry
                                    // but keeps the higher maximum and lower minimum. For example,
                                    // with an earlier max of 180 and a new max of 150, the merged
                                    // entry has 180.
                                    if (daysAreEqual) {
                                        Map lastForecastLine = (Map)forecastList.lastElement();
                                        if ((short) lastForecastLine.get("kWeatherMaxTemp10") > (short) currentForecastLine.get("kWeatherMaxTemp10"))
                                            currentForecastLine.put("kWeatherMaxTemp10", lastForecastLine.get("kWeatherMaxTemp10"));
                                        if ((short) lastForecastLine.get("kWeatherMinTemp10") < (short) currentForecastLine.get("kWeatherMinTemp10"))
                                            currentForecastLine.put("kWeatherMinTemp10", lastForecastLine.get("kWeatherMinTemp10"));
                                        forecastList.set(forecastList.size() - 1, currentForecastLine);
                                    } else {
                                        forecastList.add(currentForecastLine);
                                    }
                                }
                                setStatus(WeatherStatus.OpenWeatherMapStatusLoaded, 2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Resetting the list to null makes a later failed fetch report
                                // NotAvailable instead of keeping partial data.
                                forecastList = null;
                                setStatus(WeatherStatus.OpenWeatherMapStatusNotAvailable, 2);
                            }
                        } else {
                            if (Tracing.isClassEnabled(52)) Tracing.TRACEW(52, 4, "updating forecast failed");

                            // With an earlier list kept, forecastStatus stays at the Searching
                            // value set when the request started, and no listener is notified.
                            if (forecastList != null) {
                                if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "ignoring because we have data already...");
                            } else {
                                setStatus(WeatherStatus.OpenWeatherMapStatusNotAvailable, 2);
                            }
                        }
                    }
                });
            }
        });
        requestJsonThread.start();
    }

    private void requestHistoric() {
        Log.e("ERROR", "historic weather requested although it is not supported yet");
    }

    /**
     * Runs on every timer firing and on forced updates. It refreshes the position from the
     * real-time fix and then requests only the kinds that have listeners.
     */
    private void updateFromServer() {
        if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 0, "call to OpenWeatherMap::updateFromServer ()");

        GPSFixType curRealtimeGPSFix = Globals.getFixes().getRealtimeGPSFix();
        if (curRealtimeGPSFix != null && curRealtimeGPSFix.hasFix()) {
            position.copyFrom(curRealtimeGPSFix.pos);

            if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 4, "setting weather map position to " + position);
        } else {
            // Without a fix, fixed coordinates are used only at debug level 3; otherwise the
            // previous position is kept.
            if (Defines.DEBUG_LEVEL() == 3) {
                position.latitude = 54.822744444444446;
                position.longitude = 9.617733333333334;
            }
        }
        // Nothing is requested until the position has been set at least once.
        if (position.isSet()) {
            if (weatherDelegates != null) requestWeather();
            if (forecastDelegates != null) requestForecast();
        } else if (Tracing.isClassEnabled(52)) {
            Tracing.TRACE(52, 4, "skipping weather request - no position available");
        }
        if (historicDelegates != null && historicTime != 0 && historicPosition.isSet()) {
            requestHistoric();
        }
        if (Tracing.isClassEnabled(52)) Tracing.TRACE(52, 1, "OpenWeatherMap::updateFromServer () returns");
    }

    static public OpenWeatherMap sharedMap() {
        if (instance == null) {
            instance = new OpenWeatherMap();
            if (Tracing.isClassEnabled(52))
                Tracing.TRACE(52, 4, "OpenWeatherMap singleton created...");
        }
        return instance;
    }

    /**
     * Adds the listener to the set for each bit in toUpdates; adding the same listener twice has
     * no further effect. The listener is then called back at once with the current state, and the
     * periodic updates are started if they are not already running.
     */
    public void subscribe(unnamed.WeatherListener atDelegate, int toUpdates) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::subscribe:toUpdates: ()");

        if ((toUpdates & 1) != 0) {
            if (weatherDelegates == null) weatherDelegates = new HashSet();
            weatherDelegates.add(atDelegate);
        }
        if ((toUpdates & 2) != 0) {
            if (forecastDelegates == null) forecastDelegates = new HashSet();
            forecastDelegates.add(atDelegate);
        }
        if ((toUpdates & 4) != 0) {
            if (historicDelegates == null) historicDelegates = new HashSet();
            historicDelegates.add(atDelegate);
        }

        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 4, "notifying new delegate added");

        // This callback comes before any fetch for the new subscription, so the listener may see
        // NotAvailable or stale data.
        atDelegate.onWeatherReceived(this, toUpdates);

        scheduleUpdate(false);

        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 1, "OpenWeatherMap::subscribe:toUpdates: () returns");
    }

    /**
     * Removes the listener from all three sets, whatever mask it subscribed with.
     */
    public void unsubscribe(unnamed.WeatherListener atDelegate) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::unsubscribeFromUpdates ()");

        if (weatherDelegates != null) {
            weatherDelegates.remove(atDelegate);
            if (weatherDelegates.size() == 0) weatherDelegates = null;
        }
        if (forecastDelegates != null) {
            forecastDelegates.remove(atDelegate);
            if (forecastDelegates.size() == 0) forecastDelegates = null;
        }
        if (historicDelegates != null) {
            historicDelegates.remove(atDelegate);
            if (historicDelegates.size() == 0) historicDelegates = null;
        }
        // Once no set is left, the timer stops and the shared instance is cleared, so the next
        // sharedMap call creates a fresh object with no weather data.
        if (weatherDelegates == null && forecastDelegates == null && historicDelegates == null) {
            if (updateTimer != null) {
                if (Tracing.isClassEnabled(52))
                    Tracing.TRACE(52, 4, "no listeners waiting, stopping weather requests...");
                updateTimer.cancel();
                updateTimer = null;
            }
            if (this == instance) {
                if (Tracing.isClassEnabled(52))
                    Tracing.TRACE(52, 4, "OpenWeatherMap singleton destroyed");
                instance = null;
            }
        }

        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 1, "OpenWeatherMap::unsubscribeFromUpdates () returns");
    }

    /**
     * Builds the union of the listener sets chosen by the bits. A copy is made only when two sets
     * are merged, so a listener in several sets is called once, and each listener receives the
     * whole mask.
     */
    private void notifyDelegates(int updates) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 4, "notifying delegates...");

        Set delegatesToNotify = null;

        if ((updates & 1) != 0 && weatherDelegates != null) delegatesToNotify = weatherDelegates;
        if ((updates & 2) != 0 && forecastDelegates != null) {
            if (delegatesToNotify != null) {
                delegatesToNotify = new HashSet(delegatesToNotify);
                delegatesToNotify.addAll(forecastDelegates);
            } else
                delegatesToNotify = forecastDelegates;
        }
        if ((updates & 4) != 0 && historicDelegates != null) {
            if (delegatesToNotify != null) {
                delegatesToNotify = new HashSet(delegatesToNotify);
                delegatesToNotify.addAll(historicDelegates);
            } else
                delegatesToNotify = historicDelegates;
        }
        if (delegatesToNotify != null) {
            Iterator iterator = delegatesToNotify.iterator();
            while (iterator.hasNext()) {
                ((unnamed.WeatherListener) iterator.next()).onWeatherReceived(this, updates);
            }
        }
    }

    /**
     * Passes four values from weatherData to the pending handler and then ends the request. The
     * caller must make sure current weather is loaded, because the values are unboxed.
     */
    private void answerRequestWeather() {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::answerRequestWeather ()");

        if (requestHandler != null) {
            requestHandler.onCompletion(
                    (Short) weatherData.get("kWeatherCondition"),
                    (Short) weatherData.get("kWeatherAmbientTemp10"),
                    (Integer) weatherData.get("kWeatherPressure1000"),
                    (Short) weatherData.get("kWeatherRelativeHumidity100"));

            requestHandler = null;
        }
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }

        // unsubscribe from news
        unsubscribe(this);

        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 1, "OpenWeatherMap::answerRequestWeather () returns");
    }

    /**
     * Called when the five-second timeout fires: the handler is dropped without being called, and
     * this object stops listening.
     */
    private void clearRequest(CountdownTimer timer) {
        requestTimer = null;

        // unsubscribe from news
        requestHandler = null;
        unsubscribe(this);
    }

    /**
     * Answers at once if current weather is already loaded. Otherwise it subscribes this object to
     * the shared map for current weather (bit 1), which also triggers a fetch, and waits at most
     * 5000 ms.
     */
    public void requestWeather(RequestWeatherHandler atCompletion) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::requestWeather ()");

        if (requestHandler == null) {
            requestHandler = atCompletion;
            if (this.getStatus() == WeatherStatus.OpenWeatherMapStatusLoaded) {
                answerRequestWeather();
            } else {
                OpenWeatherMap.sharedMap().subscribe(this, 1); // listen for weather updates
                requestTimer = new CountdownTimer(5000, null, false) {
                    @Override
                    public void onTimerFired(Object userData) { clearRequest(this); }
                };
            }
        } else {
            if (Tracing.isClassEnabled(52))
                Tracing.TRACE(52, 4, "race condition detected, call ignored...");
        }
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 1, "OpenWeatherMap::requestWeather () returns");
    }

    /**
     * On Loaded, the answer is scheduled 10 ms later on the main thread, so answerRequestWeather
     * and its unsubscribe run after the notifying loop that delivered this call has returned. The
     * other statuses are ignored, and the timeout covers them.
     */
    @Override
    public void onWeatherReceived(OpenWeatherMap atMap, int update) {
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 0, "call to OpenWeatherMap::openWeatherMap:didUpdates: ()");

        switch (atMap.getStatus()) {
            case OpenWeatherMapStatusLoaded:
                MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() { answerRequestWeather(); }
                }, 10);
                break;
            case OpenWeatherMapStatusNotAvailable:
                break;
            case OpenWeatherMapStatusSearching:
                break;

        }
        if (Tracing.isClassEnabled(52))
            Tracing.TRACE(52, 1, "OpenWeatherMap::openWeatherMap:didUpdates: () returns");
    }

    /**
     * The values use the scaled units of weatherData: an icon code from parseIconCode, temperature
     * in tenths of a degree, pressure rounded to a whole number, and humidity in percent.
     */
    public static interface RequestWeatherHandler {
        public void onCompletion(short condition, short ambientTemperature10, int airPressure1000, short humidity100);
    }

    static public enum WeatherStatus {
        OpenWeatherMapStatusSearching,
        OpenWeatherMapStatusLoaded,
        OpenWeatherMapStatusNotAvailable
    }
}
