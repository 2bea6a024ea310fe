// Stand-in (stubs/) for the weather and Kp index servers that the app asks by their own URLs
// (api.openweathermap.org's current weather, www-app3.gfz-potsdam.de's and ftp.gfz-potsdam.de's Kp tables), which
// can't be had here: an HTTP proxy on 127.0.0.1 only, which the JVM's proxy settings (http.proxyHost/ftp.proxyHost
// and their ports) point at. It answers from the weather observations and the monthly Kp tables it is given:
// the current weather of the observing station nearest to the position asked for, its observation nearest to now;
// the Kp table of the month the URL names (qlyymm.tab: the current month, pqlyymm.tab: the month before).
package com.obrivik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherStandIn {

    static class Observation {
        String station, icon;
        double latitude, longitude, temperature, pressure, windSpeed, windDegrees;
        int humidity;
        long unixSeconds;
    }

    private final HttpServer server;
    private final List<Observation> observations = new ArrayList<>();
    private final Map<YearMonth, String> kpTables = new HashMap<>();

    public WeatherStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The port that the proxy settings take. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A station's observation: icon code (e.g. "04d"), temperature in degrees C, pressure in hPa, humidity in %, wind in m/s and degrees. */
    public synchronized void addObservation(String station, double latitude, double longitude, long unixSeconds, String icon,
                                            double temperature, double pressure, int humidity, double windSpeed, double windDegrees) {
        Observation o = new Observation();
        o.station = station;
        o.latitude = latitude;
        o.longitude = longitude;
        o.unixSeconds = unixSeconds;
        o.icon = icon;
        o.temperature = temperature;
        o.pressure = pressure;
        o.humidity = humidity;
        o.windSpeed = windSpeed;
        o.windDegrees = windDegrees;
        observations.add(o);
    }

    /** A month's Kp table: a line a day, "yymmdd" and the day's eight 3-hour values, tab separated. */
    public synchronized void addKpTable(int year, int month, String table) {
        kpTables.put(YearMonth.of(year, month), table);
    }

    private synchronized byte[] answer(URI uri) {
        String host = uri.getHost(), path = uri.getPath();
        if ("api.openweathermap.org".equals(host) && "/data/2.5/weather".equals(path)) {
            Matcher lat = Pattern.compile("lat=(-?[0-9.]+)").matcher(uri.getQuery()), lon = Pattern.compile("lon=(-?[0-9.]+)").matcher(uri.getQuery());
            return lat.find() && lon.find() ? weather(Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))) : null;
        }
        YearMonth now = YearMonth.now(ZoneOffset.UTC), month = null;
        Matcher archive = Pattern.compile("/kp([0-9]{2})([0-9]{2})\\.tab").matcher(path);
        if ("www-app3.gfz-potsdam.de".equals(host) && "/kp_index/qlyymm.tab".equals(path))
            month = now;
        else if ("www-app3.gfz-potsdam.de".equals(host) && "/kp_index/pqlyymm.tab".equals(path))
            month = now.minusMonths(1);
        else if ("ftp.gfz-potsdam.de".equals(host) && archive.find())
            month = YearMonth.of(2000 + Integer.parseInt(archive.group(1)), Integer.parseInt(archive.group(2)));
        String table = month != null ? kpTables.get(month) : null;
        return table != null ? table.getBytes(StandardCharsets.US_ASCII) : null;
    }

    /** The current weather of the nearest station: its observation nearest to now; null without observations. */
    private byte[] weather(double latitude, double longitude) {
        Observation station = null;
        for (Observation o : observations)
            if (station == null || distance(o, latitude, longitude) < distance(station, latitude, longitude))
                station = o;
        if (station == null)
            return null;
        long now = System.currentTimeMillis() / 1000;
        Observation found = station;
        for (Observation o : observations)
            if (o.station.equals(station.station) && Math.abs(o.unixSeconds - now) < Math.abs(found.unixSeconds - now))
                found = o;
        return String.format(Locale.ENGLISH, "{\"coord\":{\"lat\":%.4f,\"lon\":%.4f},\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f,"
                + "\"pressure\":%.1f,\"humidity\":%d},\"wind\":{\"speed\":%.2f,\"deg\":%.1f},\"dt\":%d,\"name\":\"%s\"}",
            found.latitude, found.longitude, found.icon, found.temperature, found.pressure, found.humidity, found.windSpeed, found.windDegrees,
            found.unixSeconds, found.station).getBytes(StandardCharsets.UTF_8);
    }

    private static double distance(Observation o, double latitude, double longitude) {
        double x = (o.longitude - longitude) * Math.cos(Math.toRadians(latitude)), y = o.latitude - latitude;
        return x * x + y * y;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI());
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }
}
