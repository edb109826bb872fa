// Replacement for the servers the weather app talks to (Dark Sky-style forecast and time machine,
// API key + IP location, Google-style reverse geocoding, place search, radar page). JDK only
// (com.sun.net.httpserver), loopback only; every answer is computed from the request: a small
// cities table, an IP-range table and a simple deterministic weather model of place and time.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReplacementServer implements HttpHandler {

    static final class City {
        final String name, country, code, region, zone;
        final double lat, lng;

        City(String name, String country, String code, String region, double lat, double lng, String zone) {
            this.name = name; this.country = country; this.code = code; this.region = region;
            this.lat = lat; this.lng = lng; this.zone = zone;
        }
    }

    static final City[] CITIES = {
        new City("Hanoi", "Vietnam", "VN", "Hanoi", 21.0285, 105.8542, "Asia/Ho_Chi_Minh"),
        new City("Singapore", "Singapore", "SG", "Singapore", 1.3521, 103.8198, "Asia/Singapore"),
        new City("Tokyo", "Japan", "JP", "Tokyo", 35.6762, 139.6503, "Asia/Tokyo"),
        new City("Beijing", "China", "CN", "Beijing", 39.9042, 116.4074, "Asia/Shanghai"),
        new City("New Delhi", "India", "IN", "Delhi", 28.6139, 77.209, "Asia/Kolkata"),
        new City("Kathmandu", "Nepal", "NP", "Bagmati", 27.7172, 85.324, "Asia/Kathmandu"),
        new City("Dubai", "United Arab Emirates", "AE", "Dubai", 25.2048, 55.2708, "Asia/Dubai"),
        new City("Moscow", "Russia", "RU", "Moscow", 55.7558, 37.6173, "Europe/Moscow"),
        new City("Nairobi", "Kenya", "KE", "Nairobi County", -1.2921, 36.8219, "Africa/Nairobi"),
        new City("Cape Town", "South Africa", "ZA", "Western Cape", -33.9249, 18.4241, "Africa/Johannesburg"),
        new City("Paris", "France", "FR", "\u00cele-de-France", 48.8566, 2.3522, "Europe/Paris"),
        new City("London", "United Kingdom", "GB", "England", 51.5074, -0.1278, "Europe/London"),
        new City("Reykjavik", "Iceland", "IS", "Capital Region", 64.1466, -21.9426, "Atlantic/Reykjavik"),
        new City("New York", "United States", "US", "New York", 40.7128, -74.006, "America/New_York"),
        new City("Los Angeles", "United States", "US", "California", 34.0522, -118.2437, "America/Los_Angeles"),
        new City("Mexico City", "Mexico", "MX", "Mexico City", 19.4326, -99.1332, "America/Mexico_City"),
        new City("S\u00e3o Paulo", "Brazil", "BR", "S\u00e3o Paulo", -23.5505, -46.6333, "America/Sao_Paulo"),
        new City("Buenos Aires", "Argentina", "AR", "Buenos Aires", -34.6037, -58.3816, "America/Argentina/Buenos_Aires"),
        new City("Sydney", "Australia", "AU", "New South Wales", -33.8688, 151.2093, "Australia/Sydney"),
        new City("Adelaide", "Australia", "AU", "South Australia", -34.9285, 138.6007, "Australia/Adelaide"),
        new City("Auckland", "New Zealand", "NZ", "Auckland", -36.8485, 174.7633, "Pacific/Auckland"),
    };

    /** IPv4 ranges {network, prefix length, index into CITIES}: loopback and the private ranges. */
    static final long[][] IP_RANGES = {{0x7f000000L, 8, 0}, {0x0a000000L, 8, 11}, {0xac100000L, 12, 13}, {0xc0a80000L, 16, 2}};

    static final String JSON = "application/json";
    static final String[] LAYERS = {"TEMPERATURE", "WIND", "PRESSURE", "CLOUDS", "WAVES"};

    private static ReplacementServer instance;
    private final String key;

    private ReplacementServer(String key) { this.key = key; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ensureStarted(port);
        System.out.println("Replacement server on http://127.0.0.1:" + port + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the server once per JVM; if another replacement server already holds the port, uses it. */
    public static synchronized ReplacementServer ensureStarted(int port) {
        if (instance != null) return instance;
        String key = String.format("%032x", new BigInteger(128, new SecureRandom())); // this run's secret
        try {
            final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            instance = new ReplacementServer(key);
            http.createContext("/", instance);
            ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "replacement-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            http.setExecutor(pool);
            // started from a pool thread: the dispatcher thread inherits its daemon flag
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    http.start();
                }
            }).get();
        } catch (BindException e) {
            if (!answers(port)) throw new IllegalStateException("port " + port + " is taken", e);
            instance = new ReplacementServer(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/apikey").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) { super(message); this.code = code; }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Dark Sky expects forecast/{key}/{lat},{lng}[,{time}], but here the coordinates
            // follow forecast/ directly with no key segment. Query options such as units, exclude,
            // lang or extend are ignored, so values are always in Fahrenheit, mph and
            // hectopascals, Dark Sky's default us units.
            if (path.startsWith("forecast/")) {
                send(ex, 200, JSON, json(forecast(path.substring(9).split(",", -1))));
            } else if (path.equals("apikey")) {
                send(ex, 200, "text/plain", key);
            } else if (path.equals("iplocation")) {
                send(ex, 200, JSON, json(ipLocation(q.get("key"), ex.getRemoteAddress().getAddress())));
            } else if (path.equals("geocode")) {
                String[] ll = or(q, "latlng", "").split(",", -1);
                if (ll.length != 2) throw new Fail(400, "latlng must be lat,lng");
                // Google's reverse geocoder needs a key, can return several results and answers
                // ZERO_RESULTS where it knows no address. Here any valid point, even mid-ocean,
                // gets exactly one OK result naming the nearest table city.
                send(ex, 200, JSON, json(geocode(nearest(lat(ll[0]), lng(ll[1])))));
            } else if (path.equals("search")) {
                send(ex, 200, JSON, json(search(or(q, "q", ""))));
            } else if (path.equals("radar")) {
                send(ex, 200, "text/html", radar(q));
            } else {
                throw new Fail(404, "Not found: /" + path);
            }
        } catch (Fail f) {
            // Every path, geocode included, reports errors in Dark Sky's code and error body,
            // whereas Google's geocoder reports them in a status field.
            send(ex, f.code, JSON, json(obj("code", f.code, "error", f.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 500, JSON, json(obj("code", 500, "error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    static Map<String, Object> forecast(String[] p) {
        if (p.length != 2 && p.length != 3) throw new Fail(400, "expected forecast/lat,lng[,time]");
        double lat = lat(p[0]), lng = lng(p[1]);
        // The zone is the nearest table city's rather than the point's own, as Dark Sky would give
        // it, so a point at Santiago, Chile, nearest to Buenos Aires among the entries, gets
        // America/Argentina/Buenos_Aires.
        ZoneId zone = ZoneId.of(nearest(lat, lng).zone);
        long at = System.currentTimeMillis() / 1000;
        List<Object> hours = new ArrayList<Object>(), days = new ArrayList<Object>();
        if (p.length == 2) {
            long start = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond();
            for (int i = 0; i < 49; i++) hours.add(point(lat, lng, start + i * 3600L));
            LocalDate today = LocalDate.now(zone);
            for (int i = 0; i < 8; i++) days.add(day(lat, lng, today.plusDays(i), zone));
        } else {
            // Only a number is taken as the time, whereas Dark Sky also accepts an ISO 8601
            // date-time string, which gets a 400 here.
            at = (long) number(p[2], -1e11, 1e11);
            LocalDate date = Instant.ofEpochSecond(at).atZone(zone).toLocalDate();
            long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            for (long t = date.atStartOfDay(zone).toEpochSecond(); t < end; t += 3600) hours.add(point(lat, lng, t));
            days.add(day(lat, lng, date, zone));
        }
        double offset = zone.getRules().getOffset(Instant.ofEpochSecond(at)).getTotalSeconds() / 3600.0;
        // Dark Sky's reply also carries flags and, where available, a minutely block and alerts,
        // but this reply never has them.
        return obj("latitude", lat, "longitude", lng, "timezone", zone.getId(),
                "currently", point(lat, lng, at),
                "hourly", block(hours, p.length == 2 ? " for the next two days." : " throughout the day."),
                "daily", block(days, " this week."), "offset", offset);
    }

    Map<String, Object> ipLocation(String given, InetAddress ip) {
        if (!key.equals(given)) throw new Fail(401, "invalid access key");
        if (ip instanceof Inet4Address) {
            long addr = new BigInteger(1, ip.getAddress()).longValue();
            for (long[] r : IP_RANGES) {
                if (addr >>> (32 - r[1]) == r[0] >>> (32 - r[1])) {
                    City c = CITIES[(int) r[2]];
                    return obj("ip", ip.getHostAddress(), "country_code", c.code, "country", c.country,
                            "city", c.name, "latitude", c.lat, "longitude", c.lng);
                }
            }
        }
        throw new Fail(404, "no location known for " + ip.getHostAddress());
    }

    static Map<String, Object> geocode(City c) {
        List<Object> parts = list(obj("long_name", c.name, "short_name", c.name, "types", list("locality", "political")),
                obj("long_name", c.region, "short_name", c.region, "types", list("administrative_area_level_1", "political")),
                obj("long_name", c.country, "short_name", c.code, "types", list("country", "political")));
        StringBuilder name = new StringBuilder(c.name);
        if (!c.region.equals(c.name)) name.append(", ").append(c.region);
        if (!c.country.equals(c.region)) name.append(", ").append(c.country);
        return obj("status", "OK", "results", list(obj("formatted_address", name.toString(), "address_components", parts)));
    }

    static Map<String, Object> search(String text) {
        String t = plain(text).trim();
        List<Object> first = new ArrayList<Object>(), then = new ArrayList<Object>();
        for (City c : CITIES) {
            String n = plain(c.name);
            if (t.isEmpty() || !n.contains(t)) continue;
            (n.startsWith(t) ? first : then).add(obj("address_name", c.name + ", " + c.country,
                    "country_name", c.country, "latitude", c.lat, "longitude", c.lng));
        }
        first.addAll(then);
        return obj("key", text, "results", first);
    }

    static String radar(Map<String, String> q) {
        String layer = or(q, "layer", "").toUpperCase(Locale.US);
        int kind = Arrays.asList(LAYERS).indexOf(layer);
        if (kind < 0) throw new Fail(400, "unknown layer: " + layer);
        double lat = lat(q.get("lat")), lng = lng(q.get("lon"));
        boolean celsius = unit(q, "temp", "C", "F"), kmh = unit(q, "wind", "Kmh", "Mph");
        int width = (int) number(or(q, "width", "360"), 1, 10000), height = (int) number(or(q, "height", "360"), 1, 10000);
        City c = nearest(lat, lng);
        Map<String, Object> w = point(lat, lng, System.currentTimeMillis() / 1000);
        double tempF = d(w, "temperature"), mph = d(w, "windSpeed");
        double[] v = {celsius ? (tempF - 32) * 5 / 9 : tempF, kmh ? mph * 1.609344 : mph, d(w, "pressure"),
                d(w, "cloudCover") * 100, 0.1 + 0.06 * mph};
        double[] lo = {celsius ? -30 : -22, 0, 980, 0, 0}, hi = {celsius ? 45 : 113, kmh ? 80 : 50, 1040, 100, 4};
        String[] units = {celsius ? "\u00b0C" : "\u00b0F", kmh ? "km/h" : "mph", "hPa", "%", "m"};
        int hue = (int) (240 * (1 - clamp((v[kind] - lo[kind]) / (hi[kind] - lo[kind]), 0, 1)));
        // the texts come from the tables, so nothing needs escaping
        String title = layer.charAt(0) + layer.substring(1).toLowerCase(Locale.US), place = c.name + ", " + c.country;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + " - " + place + "</title></head>"
                + "<body style=\"margin:0;font-family:sans-serif\"><div id=\"map\" data-layer=\"" + layer + "\" style=\"width:"
                + width + "px;height:" + height + "px;box-sizing:border-box;padding:12px;overflow:hidden;text-align:center;"
                + "color:#fff;background:hsl(" + hue + ",70%,35%)\"><p>" + title + "</p><p>" + place + "</p>"
                + "<p id=\"value\" style=\"font-size:40px;font-weight:bold\">" + String.format(Locale.US, "%.1f %s", v[kind], units[kind])
                + "</p><p>" + lat + ", " + lng + "</p></div></body></html>";
    }

    static boolean unit(Map<String, String> q, String name, String first, String second) {
        String u = or(q, name, first);
        if (!u.equalsIgnoreCase(first) && !u.equalsIgnoreCase(second)) throw new Fail(400, name + " must be " + first + " or " + second);
        return u.equalsIgnoreCase(first);
    }

    // ---- weather model (deterministic in place and time) ----

    static final double YEAR = 365.2422;

    /** One Dark Sky data point at Unix time t (seconds). */
    static Map<String, Object> point(double lat, double lng, long t) {
        double days = t / 86400.0, doy = ((days % YEAR) + YEAR) % YEAR;
        double solarHour = ((days - Math.floor(days)) * 24 + lng / 15 + 48) % 24;
        double phi = Math.toRadians(lat), decl = declination(doy);
        double sinElev = Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        boolean day = sinElev > Math.sin(Math.toRadians(-0.833));
        double season = Math.cos(2 * Math.PI * (doy - 200) / YEAR) * Math.signum(lat);
        double diurnal = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double cloud = clamp(0.5 + 0.35 * wave(lat, lng, days, 1, 2.9) + 0.25 * wave(lat, lng, days, 2, 0.83), 0, 1);
        double tempC = 27 - 0.0055 * lat * lat + 0.22 * Math.abs(lat) * season
                + 5 * (1 - 0.5 * cloud) * diurnal + 3 * wave(lat, lng, days, 3, 4.7);
        double humidity = clamp(0.55 + 0.3 * cloud - 0.15 * diurnal + 0.1 * wave(lat, lng, days, 4, 3.3), 0.1, 1);
        double intensity = cloud > 0.7 ? (cloud - 0.7) * 0.2 : 0;
        double probability = clamp((cloud - 0.6) * 2.5, 0, 1);
        double wind = Math.max(0, 7 + 5 * wave(lat, lng, days, 6, 2.3) + 4 * wave(lat, lng, days, 7, 0.61) + 0.1 * Math.abs(lat));
        int bearing = (int) (((200 + 160 * wave(lat, lng, days, 8, 5.1)) % 360 + 360) % 360);
        double pressure = 1013 + 9 * wave(lat, lng, days, 9, 4.1) - 12 * (cloud - 0.5);
        double g = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
        double dewF = f(243.12 * g / (17.62 - g)), tempF = f(tempC);
        double apparent = tempF;
        if (tempF <= 50 && wind >= 3) {
            double v = Math.pow(wind, 0.16);
            apparent = 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        } else if (tempF >= 80) {
            apparent = 0.5 * (tempF + 61 + (tempF - 68) * 1.2 + humidity * 100 * 0.094) + (tempF - 80) * humidity;
        }
        int uv = day ? (int) Math.round(12 * Math.max(0, sinElev) * (1 - 0.7 * cloud)) : 0;
        String icon = icon(cloud, intensity, tempF, wind, humidity, day);
        // Dark Sky leaves precipType out when precipIntensity is zero and also reports fields such
        // as windGust, visibility and ozone. Here precipType is always set, from temperature
        // alone, and those fields are absent.
        return obj("time", t, "summary", summary(icon, intensity, cloud), "icon", icon,
                "precipIntensity", r(intensity, 4), "precipProbability", r(probability, 2),
                "precipType", tempF < 32 ? "snow" : "rain", "temperature", r(tempF, 2),
                "apparentTemperature", r(apparent, 2), "dewPoint", r(dewF, 2), "humidity", r(humidity, 2),
                "pressure", r(pressure, 1), "windSpeed", r(wind, 2), "windBearing", bearing,
                "cloudCover", r(cloud, 2), "uvIndex", uv);
    }

    static final String[] AVERAGED = {"precipIntensity", "dewPoint", "humidity", "pressure", "windSpeed", "cloudCover"};

    /** One daily point: the hours of the local date aggregated, sunrise and sunset from the day length. */
    static Map<String, Object> day(double lat, double lng, LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toEpochSecond(), end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        double min = 999, max = -999, appMax = -999, prob = 0, n = 0, bx = 0, by = 0;
        double[] sum = new double[AVERAGED.length];
        int uv = 0;
        for (long t = start; t < end; t += 3600, n++) {
            Map<String, Object> p = point(lat, lng, t);
            min = Math.min(min, d(p, "temperature"));
            max = Math.max(max, d(p, "temperature"));
            appMax = Math.max(appMax, d(p, "apparentTemperature"));
            prob = Math.max(prob, d(p, "precipProbability"));
            uv = Math.max(uv, (Integer) p.get("uvIndex"));
            bx += Math.cos(Math.toRadians(d(p, "windBearing")));
            by += Math.sin(Math.toRadians(d(p, "windBearing")));
            for (int i = 0; i < sum.length; i++) sum[i] += d(p, AVERAGED[i]);
        }
        for (int i = 0; i < sum.length; i++) sum[i] = r(sum[i] / n, i == 0 ? 4 : 2);
        double noon = date.toEpochDay() * 86400 + (12 - lng / 15) * 3600;
        double decl = declination((((noon / 86400) % YEAR) + YEAR) % YEAR), phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double half = Math.toDegrees(Math.acos(clamp(cosH, -1, 1))) / 15 * 3600, avgF = (min + max) / 2;
        String icon = icon(sum[5], sum[0], avgF, sum[4], sum[2], true), summary = summary(icon, sum[0], sum[5]);
        // Dark Sky daily points also give moonPhase, temperatureHigh, temperatureLow and the times
        // of each extreme, but here only these fields and the averages added below appear.
        Map<String, Object> m = obj("time", start, "summary", summary.charAt(0) + summary.substring(1).toLowerCase(Locale.US)
                + " throughout the day.", "icon", icon, "sunriseTime", Math.round(noon - half), "sunsetTime", Math.round(noon + half),
                "precipProbability", r(prob, 2), "precipType", avgF < 32 ? "snow" : "rain", "temperatureMin", r(min, 2),
                "temperatureMax", r(max, 2), "apparentTemperatureMax", r(appMax, 2), "uvIndex", uv,
                "windBearing", (int) ((Math.toDegrees(Math.atan2(by, bx)) + 360) % 360));
        for (int i = 0; i < sum.length; i++) m.put(AVERAGED[i], sum[i]);
        return m;
    }

    /** A data block: its icon is the most frequent icon of its points, the summary says so. */
    static Map<String, Object> block(List<Object> data, String span) {
        Map<String, Integer> count = new HashMap<String, Integer>();
        String best = null;
        for (Object o : data) {
            String icon = ((String) ((Map<?, ?>) o).get("icon")).replace("-night", "-day");
            count.put(icon, count.containsKey(icon) ? count.get(icon) + 1 : 1);
            if (best == null || count.get(icon) > count.get(best)) best = icon;
        }
        return obj("summary", summary(best, 0.02, 0.8) + span, "icon", best, "data", data);
    }

    static String icon(double cloud, double intensity, double tempF, double wind, double humidity, boolean day) {
        if (intensity >= 0.005) return tempF < 32 ? "snow" : tempF < 34 ? "sleet" : "rain";
        if (humidity > 0.93 && wind < 5) return "fog";
        if (wind >= 18) return "wind";
        if (cloud >= 0.75) return "cloudy";
        if (cloud >= 0.3) return day ? "partly-cloudy-day" : "partly-cloudy-night";
        return day ? "clear-day" : "clear-night";
    }

    static String summary(String icon, double intensity, double cloud) {
        if (icon.equals("rain")) return intensity < 0.01 ? "Drizzle" : intensity < 0.04 ? "Light Rain" : "Rain";
        if (icon.equals("snow")) return intensity < 0.04 ? "Light Snow" : "Snow";
        if (icon.equals("sleet")) return "Sleet";
        if (icon.equals("fog")) return "Foggy";
        if (icon.equals("wind")) return "Windy";
        if (icon.equals("cloudy")) return cloud >= 0.95 ? "Overcast" : "Mostly Cloudy";
        if (icon.startsWith("partly")) return "Partly Cloudy";
        return "Clear";
    }

    static double declination(double doy) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / YEAR);
    }

    /** A slow periodic swing in -1..1 whose phase drifts smoothly with the place. */
    static double wave(double lat, double lng, double days, int k, double periodDays) {
        return Math.sin(2 * Math.PI * days / periodDays + 0.13 * lat * (k + 1) + 0.07 * lng * (k + 2) + 1.1 * k);
    }

    // ---- helpers ----

    static City nearest(double lat, double lng) {
        City best = null;
        double bestD = 9;
        for (City c : CITIES) { // haversine
            double a = Math.pow(Math.sin(Math.toRadians(c.lat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin(Math.toRadians(c.lng - lng) / 2), 2);
            if (a < bestD) {
                bestD = a;
                best = c;
            }
        }
        return best;
    }

    static double lat(String s) { return number(s, -90, 90); }

    static double lng(String s) { return number(s, -180, 180); }

    static double number(String s, double min, double max) {
        if (s == null) throw new Fail(400, "missing number");
        try {
            double v = Double.parseDouble(s.trim());
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException e) {
            // answered with 400 below
        }
        throw new Fail(400, "bad number: " + s);
    }

    static String or(Map<String, String> q, String key, String fallback) {
        return q.containsKey(key) ? q.get(key) : fallback;
    }

    static double f(double c) { return c * 9 / 5 + 32; }

    static double d(Map<String, Object> m, String k) { return ((Number) m.get(k)).doubleValue(); }

    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    static double r(double v, int digits) {
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(sb, v);
        return sb.toString();
    }

    static void json(StringBuilder sb, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map;
            sb.append(map ? '{' : '[');
            String sep = "";
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                sb.append(sep);
                sep = ",";
                if (map) {
                    json(sb, ((Map.Entry<?, ?>) o).getKey());
                    sb.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                json(sb, o);
            }
            sb.append(map ? '}' : ']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Double) {
            sb.append(BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString());
        } else {
            sb.append(v);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

}
