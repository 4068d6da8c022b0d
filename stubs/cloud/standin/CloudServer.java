// Stands in for the app's cloud API (a server that commands the plugs), kept in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

public class CloudServer {
    /* Server texts, as WPErrorText.API_* expects them */
    static final String INVALID = "Invalid Request.";
    static final String NO_USER = "The username does not exist.";
    static final String BAD_PASSWORD = "The password is error.";
    static final String USER_EXISTS = "The username has exist.";
    static final String BAD_EMAIL = "email is wrong!";
    static final String BAD_CODE = "The verification code does not exist.";
    static final String UNAUTHORIZED = "Unauthorized Token";
    static final String OFFLINE = "The device is offline.";
    static final String GROUP_OFFLINE = "A device in this group is offline.";

    static final Gson GSON = new Gson();
    static final String PREFIX = "/zcloud/api";

    /* Held data; the seed file maps onto these with Gson (transient fields are the server's own) */
    static class Device {
        String id;
        String pid;
        String name = "";
        int majorType;
        boolean onLine = true;
        String firmwareVersion = "";
        String latestFirmware;                  // seed only: an update is pending while it differs
        JsonArray power;
        /**
         * These readings stay at their seeded values (zero for devices added later), and only
         * powerWatt and current drop to zero while every switch is off; a real plug reports live
         * measurements that change over time.
         */
        double voltage, powerWatt, current;     // raw readings as the device reports them
        TreeMap<String, Double> daily = new TreeMap<String, Double>();   // yyyy-MM-dd -> kWh
        boolean beep = true;
        transient List<Timer> timers = new ArrayList<Timer>();
    }

    static class Group {
        String groupId;
        String groupName = "";
        List<String> deviceIds = new ArrayList<String>();
        transient List<Timer> timers = new ArrayList<Timer>();
    }

    /**
     * Timers here are only stored, listed and deleted: nothing in this stub switches a device or
     * group when a timer comes due, whereas the cloud service it stands in for acts on them.
     */
    static class Timer {
        String id;
        int year, month, date, hour, minute;
        boolean[] day;                          // Mon..Sun; empty when the timer does not repeat
        transient boolean on;
    }

    static class User {
        String username;
        String password;
        List<Device> devices = new ArrayList<Device>();
        List<Group> groups = new ArrayList<Group>();
    }

    static class Fail extends Exception {
        final String info;
        Fail(String info) { this.info = info; }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();      // token -> username
    private final Map<String, String> pending = new HashMap<String, String>();     // uuid -> call, user, code
    private final Map<String, String> setups = new HashMap<String, String>();      // HOME setup token -> username
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static CloudServer start(int port, File seedOrNull) throws IOException {
        CloudServer cloud = new CloudServer(port);
        try {
            if (seedOrNull != null) cloud.load(seedOrNull);
        } catch (Fail fail) {
            throw new IOException("seed: a day is not yyyy-MM-dd");
        }
        cloud.server.start();
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(File file) throws IOException, Fail {
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        JsonElement seed = GSON.fromJson(reader, JsonObject.class).get("users");
        reader.close();
        for (User user : GSON.fromJson(seed, User[].class)) {
            for (Device device : user.devices) {
                if (device.pid == null) device.pid = "p-" + nextId++;
                if (device.power == null) device.power = switches(1);
                TreeMap<String, Double> daily = new TreeMap<String, Double>();
                for (Map.Entry<String, Double> reading : device.daily.entrySet()) {
                    daily.put(day(reading.getKey()), reading.getValue());
                }
                device.daily = daily;
            }
            for (Group group : user.groups) group.groupId = "g" + nextId++;
            users.put(user.username, user);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        int status = 200;
        JsonObject reply;
        try {
            reply = call(path, params);
            if (reply == null) {
                status = 404;
                reply = reply("info", INVALID);
            }
        } catch (Fail fail) {
            reply = reply("info", fail.info);
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject call(String path, Map<String, String> p) throws Fail {
        /* Account calls: no token */
        if (path.equals("/user_login")) {
            User user = account(need(p, "username"));
            if (!user.password.equals(need(p, "password"))) throw new Fail(BAD_PASSWORD);
            String token = hex();
            tokens.put(token, user.username);
            return reply("token", token);
        }
        if (path.equals("/user_register1") || path.equals("/user_forget_pass1")) {
            boolean reset = path.equals("/user_forget_pass1");
            String username = need(p, "username");
            if (reset) account(username);
            else if (users.containsKey(username)) throw new Fail(USER_EXISTS);
            else if (username.indexOf('@') < 1) throw new Fail(BAD_EMAIL);
            String code = String.format("%06d", random.nextInt(1000000));
            String uuid = UUID.randomUUID().toString();
            pending.put(uuid, reset + " " + username + " " + code);
            // The verification code is printed to the console and reaches nobody else, unlike the
            // real service, which delivers it to the user's email address.
            System.out.println("[cloud] verification code for " + username + ": " + code);
            System.out.flush();
            return reply("uuid", uuid);
        }
        if (path.equals("/user_register2") || path.equals("/user_forget_pass2")) {
            boolean reset = path.equals("/user_forget_pass2");
            String username = need(p, "username");
            String password = need(p, "password");
            String uuid = need(p, "uuid");
            String sent = reset + " " + username + " " + need(p, "code");
            if (!sent.equals(pending.get(uuid))) throw new Fail(BAD_CODE);
            if (reset) {
                account(username).password = password;
            } else {
                if (users.containsKey(username)) throw new Fail(USER_EXISTS);
                User user = new User();
                user.username = username;
                user.password = password;
                users.put(username, user);
            }
            pending.remove(uuid);
            return ok();
        }

        /* Everything else takes a token */
        String owner = tokens.get(p.get("token"));
        if (owner == null) throw new Fail(UNAUTHORIZED);
        User u = users.get(owner);

        if (path.equals("/user_change_pass")) {
            if (!u.password.equals(need(p, "old_password"))) throw new Fail(BAD_PASSWORD);
            u.password = need(p, "new_password");
            return ok();
        }
        if (path.equals("/device_query")) {
            JsonArray list = new JsonArray();
            for (Device d : u.devices) list.add(json(d));
            return reply("deviceList", list);
        }
        if (path.equals("/device_control")) {
            Device d = device(u, p);
            boolean on = bool(p, "on");
            if (!d.onLine) throw new Fail(OFFLINE);
            if (p.containsKey("switcher")) {
                power(d, integer(p, "switcher", 0, d.power.size() - 1)).addProperty("on", on);
            } else {
                switchAll(d, on);
            }
            return ok();
        }
        if (path.equals("/device_timer_add")) {
            device(u, p).timers.add(timer(p));
            return ok();
        }
        if (path.equals("/device_timer_query")) {
            Device d = device(u, p);
            JsonArray list = new JsonArray();
            for (Timer t : d.timers) list.add(json(t, json(d)));
            return reply("timerList", list);
        }
        if (path.equals("/device_timer_delete")) {
            String id = need(p, "timer_id");
            for (Device d : u.devices) {
                if (removeTimer(d.timers, id)) return ok();
            }
            throw new Fail(INVALID);
        }
        if (path.equals("/device_delete")) {
            Device d = device(u, p);
            u.devices.remove(d);
            for (Group g : u.groups) g.deviceIds.remove(d.id);
            return ok();
        }
        if (path.equals("/device_update")) {
            Device d = device(u, p);
            String name = need(p, "name");
            if (p.containsKey("switcher")) {
                power(d, integer(p, "switcher", 0, d.power.size() - 1)).addProperty("name", name);
            } else {
                d.name = name;
            }
            return ok();
        }
        if (path.equals("/glass_beep")) {
            Device d = device(u, p);
            d.beep = bool(p, "beep");
            return ok();
        }
        if (path.equals("/device_setup")) {
            String setupToken = hex();
            setups.put(setupToken, owner);
            JsonObject setup = reply("setupToken", setupToken);
            setup.addProperty("uuid", UUID.randomUUID().toString());
            return setup;
        }
        if (path.equals("/firmware_update")) {
            Device d = device(u, p);
            if (!d.onLine) throw new Fail(OFFLINE);
            int updating = 0;
            if (d.latestFirmware != null && !d.latestFirmware.equals(d.firmwareVersion)) {
                d.firmwareVersion = d.latestFirmware;
                updating = 1;
            }
            return reply("updateSuccess", updating);
        }
        if (path.equals("/electricity_from_one_day_to_another_day_query")) {
            Device d = device(u, p);
            String from = day(need(p, "start_date"));
            String to = day(need(p, "end_date"));
            if (from.compareTo(to) > 0) throw new Fail(INVALID);
            double kwh = 0;
            for (Double reading : d.daily.subMap(from, true, to, true).values()) kwh += reading;
            return reply("electricEnergyFromOneDayToAnotherDay", num(tenths(kwh)));
        }
        if (path.equals("/energy_current_get")) {
            Device d = device(u, p);
            if (!d.onLine) throw new Fail(OFFLINE);
            return reply("status", readings(d, new JsonObject()));
        }
        if (path.equals("/electricity_per_month_query")) {
            Device d = device(u, p);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date(need(p, "date"), "yyyy-MM"));
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            JsonArray list = new JsonArray();
            for (int i = 1; i <= days; i++) {
                cal.set(Calendar.DAY_OF_MONTH, i);
                String key = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
                Double reading = d.daily.get(key);
                JsonObject entry = new JsonObject();
                entry.addProperty("date", key);
                entry.add("energy", num(tenths(reading == null ? 0 : reading)));
                list.add(entry);
            }
            return reply("energyList", list);
        }
        if (path.equals("/device_add")) {
            String id = need(p, "mac");
            String name = need(p, "name");
            int type = integer(p, "type", 0, 255);
            String firmware = need(p, "firmware_version");
            int count = p.containsKey("switcher_count") ? integer(p, "switcher_count", 1, 3) : 1;
            for (User other : users.values()) {
                if (other != u && find(other, id) != null) throw new Fail(INVALID);
            }
            Device d = find(u, id);
            if (d == null) d = addDevice(u, id, count);
            d.name = name;
            d.majorType = type;
            d.firmwareVersion = firmware;
            d.onLine = true;
            return ok();
        }
        if (path.equals("/group_query")) {
            JsonArray list = new JsonArray();
            for (Group g : u.groups) {
                JsonObject group = new JsonObject();
                group.addProperty("groupId", g.groupId);
                group.addProperty("groupName", g.groupName);
                group.add("deviceList", members(u, g));
                list.add(group);
            }
            return reply("groupInfoList", list);
        }
        if (path.equals("/group_device_query")) {
            return reply("deviceList", members(u, group(u, p)));
        }
        if (path.equals("/group_control")) {
            Group g = group(u, p);
            boolean on = bool(p, "on");
            for (String id : g.deviceIds) {
                if (!find(u, id).onLine) throw new Fail(GROUP_OFFLINE);
            }
            for (String id : g.deviceIds) switchAll(find(u, id), on);
            return ok();
        }
        if (path.equals("/group_add")) {
            Group g = new Group();
            g.groupId = "g" + nextId++;
            g.groupName = need(p, "group_name");
            u.groups.add(g);
            return reply("groupId", g.groupId);
        }
        if (path.equals("/group_update")) {
            group(u, p).groupName = need(p, "group_name");
            return ok();
        }
        if (path.equals("/group_delete")) {
            u.groups.remove(group(u, p));
            return ok();
        }
        if (path.equals("/group_device_add")) {
            Group g = group(u, p);
            Device d = device(u, p);
            if (!g.deviceIds.contains(d.id)) g.deviceIds.add(d.id);
            return ok();
        }
        if (path.equals("/group_device_delete")) {
            Group g = group(u, p);
            if (!g.deviceIds.remove(need(p, "device_id"))) throw new Fail(INVALID);
            return ok();
        }
        if (path.equals("/group_timer_add")) {
            group(u, p).timers.add(timer(p));
            return ok();
        }
        if (path.equals("/group_timer_query")) {
            Group g = group(u, p);
            JsonArray list = new JsonArray();
            for (Timer t : g.timers) {
                JsonObject ctrl = reply("id", g.groupId);
                ctrl.addProperty("name", g.groupName);
                ctrl.add("power", switches(1));
                list.add(json(t, ctrl));
            }
            return reply("timerList", list);
        }
        if (path.equals("/group_timer_delete")) {
            if (!removeTimer(group(u, p).timers, need(p, "timer_id"))) throw new Fail(INVALID);
            return ok();
        }
        return null;
    }

    /**
     * A HOME device reaching the cloud with the setup token the app handed it (HomeDevice): it joins the devices of
     * the user the token was made for. False for a token the cloud did not make or that was used.
     */
    public synchronized boolean onboardHome(String setupToken, String id, String name) {
        User u = users.get(setups.remove(setupToken));
        if (u == null) return false;
        Device d = find(u, id);
        if (d == null) {
            d = addDevice(u, id, 1);
            d.name = name;
            d.majorType = 128;
        }
        d.onLine = true;
        return true;
    }

    private Device addDevice(User u, String id, int switchCount) {
        Device d = new Device();
        d.id = id;
        d.pid = "p-" + nextId++;
        d.power = switches(switchCount);
        u.devices.add(d);
        return d;
    }

    /* Look-ups */

    private User account(String username) throws Fail {
        User user = users.get(username);
        if (user == null) throw new Fail(NO_USER);
        return user;
    }

    private Device find(User u, String id) {
        for (Device d : u.devices) {
            if (d.id.equalsIgnoreCase(id)) return d;
        }
        return null;
    }

    /** The device named by device_id; HOME onboarding sends the bare 12-digit MAC, so "00" + it also matches. */
    private Device device(User u, Map<String, String> p) throws Fail {
        String id = need(p, "device_id");
        Device d = find(u, id);
        if (d == null) d = find(u, "00" + id);
        if (d == null) throw new Fail(INVALID);
        return d;
    }

    private Group group(User u, Map<String, String> p) throws Fail {
        String id = need(p, "group_id");
        for (Group g : u.groups) {
            if (g.groupId.equals(id)) return g;
        }
        throw new Fail(INVALID);
    }

    private boolean removeTimer(List<Timer> timers, String id) {
        for (Timer t : timers) {
            if (t.id.equals(id)) return timers.remove(t);
        }
        return false;
    }

    private Timer timer(Map<String, String> p) throws Fail {
        Timer t = new Timer();
        t.year = integer(p, "year", 1970, 9999);
        t.month = integer(p, "month", 1, 12);
        t.date = integer(p, "date", 1, 31);
        t.hour = integer(p, "hour", 0, 23);
        t.minute = integer(p, "minute", 0, 59);
        t.on = bool(p, "on");
        t.day = new boolean[0];
        if (bool(p, "repeated")) {
            String days = need(p, "day");
            if (!days.matches("[01]{7}")) throw new Fail(INVALID);
            t.day = new boolean[7];
            for (int i = 0; i < 7; i++) t.day[i] = days.charAt(i) == '1';
        }
        t.id = "t" + nextId++;
        return t;
    }

    /* Replies */

    private JsonObject json(Device d) {
        JsonObject o = GSON.toJsonTree(d).getAsJsonObject();
        o.remove("latestFirmware");
        o.remove("daily");
        o.remove("beep");
        return readings(d, o);
    }

    /** What the device reports: with every switch off it draws no power or current. */
    private JsonObject readings(Device d, JsonObject o) {
        boolean on = false;
        for (int i = 0; i < d.power.size(); i++) {
            JsonElement state = power(d, i).get("on");
            on |= state != null && state.getAsBoolean();
        }
        o.add("voltage", num(d.voltage));
        o.add("powerWatt", num(on ? d.powerWatt : 0));
        o.add("current", num(on ? d.current : 0));
        return o;
    }

    /** A timer; ctrlinfo is the controlled object with each switch set to what the timer switches to. */
    private JsonObject json(Timer t, JsonObject ctrl) {
        JsonArray power = ctrl.getAsJsonArray("power");
        for (int i = 0; i < power.size(); i++) power.get(i).getAsJsonObject().addProperty("on", t.on);
        JsonObject o = new JsonObject();
        o.add("schedinfo", GSON.toJsonTree(t));
        o.add("ctrlinfo", ctrl);
        return o;
    }

    private JsonArray members(User u, Group g) {
        JsonArray list = new JsonArray();
        for (String id : g.deviceIds) {
            Device d = find(u, id);
            if (d != null) list.add(json(d));
        }
        return list;
    }

    private static JsonObject power(Device d, int index) {
        return d.power.get(index).getAsJsonObject();
    }

    private static void switchAll(Device d, boolean on) {
        for (int i = 0; i < d.power.size(); i++) power(d, i).addProperty("on", on);
    }

    private static JsonArray switches(int count) {
        JsonArray power = new JsonArray();
        for (int i = 1; i <= count; i++) {
            JsonObject state = new JsonObject();
            state.addProperty("on", false);
            state.addProperty("name", "Switch " + i);
            power.add(state);
        }
        return power;
    }

    private static JsonObject reply(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static JsonObject ok() {
        return reply("result", true);
    }

    /** Energy as the app reads it: CostFragment divides by 10 for kWh, so tenths of a kWh. */
    private static double tenths(double kwh) {
        return Math.round(kwh * 100) / 10.0;
    }

    private static JsonPrimitive num(double value) {
        return value == Math.rint(value) ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
    }

    /* Parameters */

    private static String need(Map<String, String> p, String name) throws Fail {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new Fail(INVALID);
        return value;
    }

    private static int integer(Map<String, String> p, String name, int min, int max) throws Fail {
        try {
            int value = Integer.parseInt(need(p, name).trim());
            if (value < min || value > max) throw new Fail(INVALID);
            return value;
        } catch (NumberFormatException e) {
            throw new Fail(INVALID);
        }
    }

    private static boolean bool(Map<String, String> p, String name) throws Fail {
        String value = need(p, name);
        if (!value.equals("true") && !value.equals("false")) throw new Fail(INVALID);
        return value.equals("true");
    }

    /** A yyyy-MM-dd day (single-digit month or day accepted), written back zero-padded. */
    private static String day(String text) throws Fail {
        return new SimpleDateFormat("yyyy-MM-dd").format(date(text, "yyyy-MM-dd"));
    }

    private static java.util.Date date(String text, String pattern) throws Fail {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new Fail(INVALID);
        }
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

}
