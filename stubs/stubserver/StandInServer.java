package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, the server behind ru.cyvino.api.AndroidAPIManager, which can't
 * be had. It runs on 127.0.0.1 with the JDK's HTTP server, keeps its state in memory and starts
 * from the data file stubserver/data.json (users, tasks with their geo objects, scenarios,
 * announcements, past reports, the help page). It serves the paths of AndroidAPIManager.API under
 * url(), the instance config, the files it hands out (logo, help page, scenario images, report
 * media, ticket images) under /files/, and reverse geocoding in the Yandex and Google reply
 * formats under /geocoder/, answering with the nearest address among the data file's objects
 * (none far from all of them). What stands in for SMS (reset codes, passwords) and what the app
 * uploads (reports, tracking points, logs) can be read through public methods.
 */
public class StandInServer {

    /** How far (metres) from a geo object the reverse geocoder still names its address. */
    private static final double NEAR = 5000;

    private static final String API = "/api/v1";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final int TICKETS_PER_PAGE = 20;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Random random = new Random();

    private final Map<String, Object> preferences;
    private final Map<String, Object> scenarios;
    private final List<Object> tasks;
    private final List<Object> announcements;
    private final List<Object> users;
    /** token -> {user_id, uuid} */
    private final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
    /** "userId/taskId" -> reservation */
    private final Map<String, Map<String, Object>> reservations = new HashMap<String, Map<String, Object>>();
    private final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> withdrawals = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> tickets = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> trackingPoints = new ArrayList<Map<String, Object>>();
    private final List<String> logs = new ArrayList<String>();
    private final Map<String, String> resetCodes = new HashMap<String, String>();
    private final Map<String, String> sentPasswords = new HashMap<String, String>();
    /** path under /files/ -> content */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long nextId = 1000;

    private StandInServer(int port) throws IOException {
        Map<String, Object> data = map(Json.parse(new String(bytes(StandInServer.class.getResourceAsStream("data.json")), UTF8)));
        preferences = map(data.get("preferences"));
        scenarios = map(data.get("scenarios"));
        tasks = list(data.get("tasks"));
        announcements = list(data.get("announcements"));
        users = list(data.get("users"));
        // A task's "copies" are open tasks: no worker has them yet, so they are listed only among
        // the available tasks until one is reserved.
        for (Object item : new ArrayList<Object>(tasks)) {
            for (long i = 1; i <= number(item, "copies"); i++) {
                Map<String, Object> copy = map(Json.parse(Json.write(item)));
                copy.put("id", number(item, "id") * 100 + i);
                copy.put("title", text(item, "title") + " (" + i + ")");
                copy.put("open", true);
                tasks.add(copy);
            }
        }
        for (Object user : users) {
            for (Object taskId : list(map(user).get("reserved"))) {
                reserve(map(user), task(((Number) taskId).longValue()));
            }
        }
        files.put("logo.png", png(0x1565c0));
        files.put("help.html", ("<html><body>" + text(data, "help") + "</body></html>").getBytes(UTF8));
        for (Object scenario : scenarios.values()) {
            for (Object image : list(map(scenario).get("images"))) {
                files.put("images/" + text(image, "name") + ".png", png(Integer.parseInt(text(image, "color"), 16)));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        for (Object report : list(data.get("reports"))) {
            reports.add(pastReport(map(report)));
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server for the app's backend");
        System.out.println("base url:            " + server.url());
        System.out.println("instance_config_url: " + server.instanceConfigUrl());
        System.out.println("yandex_geocoder_url: " + server.yandexGeocoderUrl());
        System.out.println("google_geocoder_url: " + server.googleGeocoderUrl());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base address, handed out as the instance config's base_url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The address for the app's instance_config_url setting. */
    public String instanceConfigUrl() {
        return url() + API + "/instance";
    }

    /** The address for the app's yandex_geocoder_url setting. */
    public String yandexGeocoderUrl() {
        return url() + "/geocoder/yandex/1.x/";
    }

    /** The address for the app's google_geocoder_url setting. */
    public String googleGeocoderUrl() {
        return url() + "/geocoder/google/maps/api/geocode/json";
    }

    /** The reset code last sent "by SMS" to this phone (digits only), or null. */
    public synchronized String resetCode(String phone) {
        return resetCodes.get(phone);
    }

    /** The password last sent "by SMS" to this phone after a registration or a reset, or null. */
    public synchronized String sentPassword(String phone) {
        return sentPasswords.get(phone);
    }

    /** Uploaded reports: id, state, title, task_id, user_id, uuid, answers, files (names in the zip). */
    public synchronized List<Map<String, Object>> reports() {
        List<Map<String, Object>> uploaded = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> report : reports) {
            if (report.get("uuid") != null) {
                uploaded.add(report);
            }
        }
        return uploaded;
    }

    /** Uploaded tracking points as the app sent them, with the user_id added. */
    public synchronized List<Map<String, Object>> trackingPoints() {
        return new ArrayList<Map<String, Object>>(trackingPoints);
    }

    /** Uploaded logs, oldest first. */
    public synchronized List<String> logs() {
        return new ArrayList<String>(logs);
    }

    /** A comment from the support team: the ticket becomes unread for its author. */
    public synchronized void supportReply(long ticketId, String text) {
        Map<String, Object> ticket = find(tickets, ticketId);
        Map<String, Object> comment = obj("id", nextId++, "value", text, "created_at", now(),
                "user", obj("id", 0L, "first_name", "Поддержка", "last_name", "", "phone", "", "email", ""),
                "images", new ArrayList<Object>());
        list(ticket.get("comments")).add(comment);
        ticket.put("is_unread", true);
    }

    /** A new announcement from the office, after the data file's; a blocking one locks the app. */
    public synchronized void announce(String content, boolean blockApp) {
        announcements.add(obj("id", nextId++, "content", content, "number_of_views", 1L, "block_app", blockApp, "view_delay", 36000L));
    }

    // -------------------- HTTP --------------------

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        Object result;
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = bytes(exchange.getRequestBody());
            synchronized (this) {
                result = route(exchange.getRequestMethod(), path, form(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders(), body);
            }
        } catch (Failure failure) {
            code = failure.code;
            result = failure.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            result = obj("error", String.valueOf(e));
        }
        byte[] bytes = result instanceof byte[] ? (byte[]) result : result == null ? new byte[0] : Json.write(result).getBytes(UTF8);
        String type = !(result instanceof byte[]) ? "application/json; charset=utf-8"
                : path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // An empty body goes chunked (length 0), so the client still gets a body to read.
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object route(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
        if (path.startsWith("/files/")) {
            byte[] file = files.get(path.substring("/files/".length()));
            if (file == null) {
                throw new Failure(404, obj());
            }
            return file;
        }
        if (path.startsWith("/geocoder/yandex/")) {
            String[] lonLat = query.get("geocode").split(",");
            return yandex(nearest(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
        }
        if (path.startsWith("/geocoder/google/")) {
            String[] latLon = query.get("latlng").split(",");
            return google(nearest(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
        }
        if (!path.startsWith(API + "/")) {
            throw new Failure(404, obj());
        }
        String rest = path.substring(API.length());
        Matcher number = Pattern.compile("/([0-9]+)").matcher(rest);
        long id = number.find() ? Long.parseLong(number.group(1)) : 0;
        String route = method + " " + rest.replaceAll("/[0-9]+", "/#");
        String token = headers.getFirst("X-Authentication-Token");
        if (route.equals("GET /instance")) {
            return instance();
        } else if (route.equals("POST /sessions")) {
            return login(map(json(body)));
        } else if (route.equals("DELETE /sessions")) {
            sessions.remove(token);
            return obj();
        } else if (route.equals("POST /users")) {
            return register(map(map(json(body)).get("user")));
        } else if (route.equals("POST /password_resets")) {
            return resetPassword(query.get("phone"), query.get("code"));
        }
        Map<String, Object> session = token == null ? null : sessions.get(token);
        Map<String, Object> user = session == null ? null : find(users, number(session, "user_id"));
        if (user == null) {
            throw new Failure(401, obj());
        }
        if (route.equals("GET /profile")) {
            return obj("user", userJson(user));
        } else if (route.equals("PUT /profile")) {
            return updateProfile(user, form(new String(body, UTF8)));
        } else if (route.equals("POST /tasks/sync")) {
            return sync(user, map(map(json(body)).get("tasks")));
        } else if (route.equals("GET /tasks/reserved")) {
            List<Object> reserved = new ArrayList<Object>();
            for (Object task : tasks) {
                if (reservation(user, map(task)) != null) {
                    reserved.add(taskJson(user, map(task)));
                }
            }
            return obj("tasks", reserved);
        } else if (route.equals("GET /tasks/geo") || route.equals("GET /tasks/no_geo")) {
            return available(user, route.endsWith("/geo"), query);
        } else if (route.equals("GET /tasks/#")) {
            return obj("task", taskJson(user, task(id)));
        } else if (route.equals("GET /tasks/#/scenario")) {
            return obj("task", obj("id", id, "last_sync_at", now(), "scenario", scenario(task(id))));
        } else if (route.equals("GET /tasks/#/reserve")) {
            return reserve(user, task(id));
        } else if (route.equals("GET /tasks/#/unreserve")) {
            reservations.remove(number(user, "id") + "/" + id);
            return obj("task", obj("id", id));
        } else if (route.equals("GET /reports")) {
            return reports(user, query);
        } else if (route.equals("GET /reports/#")) {
            Map<String, Object> report = find(reports, id);
            if (report == null || number(report, "user_id") != number(user, "id")) {
                throw new Failure(404, obj());
            }
            Map<String, Object> json = reportJson(user, report);
            json.put("answers", report.get("answers"));
            return obj("report", json);
        } else if (route.equals("POST /reports")) {
            return uploadReport(user, multipart(headers, body));
        } else if (route.equals("GET /withdrawals")) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> withdrawal : withdrawals) {
                if (number(withdrawal, "user_id") == number(user, "id")) {
                    list.add(without(withdrawal, "user_id"));
                }
            }
            return obj("withdrawals", list);
        } else if (route.equals("POST /withdrawals")) {
            return withdraw(user, map(json(body)));
        } else if (route.equals("GET /announcements")) {
            return obj("announcements", announcements);
        } else if (route.equals("GET /tickets")) {
            return tickets(user, query);
        } else if (route.equals("GET /tickets/#")) {
            Map<String, Object> ticket = ticket(user, id);
            boolean withComments = "true".equals(query.get("with_comments"));
            if (withComments) {
                ticket.put("is_unread", false);
            }
            return obj("unread_tickets_count", unread(user), "ticket", ticketJson(ticket, withComments));
        } else if (route.equals("PUT /tickets/#")) {
            Map<String, Object> ticket = ticket(user, id);
            ticket.put("state", text(map(json(body)).get("ticket"), "state"));
            return obj("ticket", ticketJson(ticket, false));
        } else if (route.equals("POST /tickets")) {
            Map<String, List<byte[]>> parts = multipart(headers, body);
            Map<String, Object> ticket = obj("id", nextId++, "state", "pending", "created_at", now(), "is_unread", false,
                    "user_id", number(user, "id"), "comments", new ArrayList<Object>());
            tickets.add(ticket);
            comment(user, ticket, parts, "ticket[comments_attributes][][");
            return obj("ticket", ticketJson(ticket, false));
        } else if (route.equals("POST /comments")) {
            Map<String, List<byte[]>> parts = multipart(headers, body);
            Map<String, Object> ticket = ticket(user, Long.parseLong(part(parts, "comment[ticket_id]")));
            Map<String, Object> comment = new LinkedHashMap<String, Object>(comment(user, ticket, parts, "comment["));
            comment.put("ticket", obj("id", ticket.get("id")));
            return obj("comment", comment);
        } else if (route.equals("POST /tracking")) {
            for (Object point : list(map(json(body)).get("points"))) {
                Map<String, Object> kept = new LinkedHashMap<String, Object>(map(point));
                kept.put("user_id", user.get("id"));
                trackingPoints.add(kept);
            }
            return obj("authentication_token", token);
        } else if (route.equals("POST /logs")) {
            logs.add(text(json(body), "log"));
            return obj();
        }
        throw new Failure(404, obj());
    }

    // -------------------- users --------------------

    private Map<String, Object> instance() {
        Map<String, Object> prefs = new LinkedHashMap<String, Object>(preferences);
        // A help page of its own is given by its path.
        if (text(prefs, "help_url").startsWith("/")) {
            prefs.put("help_url", url() + prefs.get("help_url"));
        }
        // A new logo address whenever a preference changes, since the app re-reads them only then.
        prefs.put("logo", url() + "/files/logo.png?v=" + Integer.toHexString(Json.write(preferences).hashCode()));
        return obj("base_url", url(), "preferences", prefs);
    }

    private Map<String, Object> login(Map<String, Object> body) {
        Map<String, Object> credentials = map(body.get("user"));
        Map<String, Object> user = userByPhone(digits(text(credentials, "phone")));
        if (user == null || !text(user, "password").equals(text(credentials, "password"))) {
            throw new Failure(422, null);
        }
        if (Boolean.TRUE.equals(user.get("blocked"))) {
            throw new Failure(403, obj());
        }
        String uuid = text(body.get("device"), "uuid");
        for (Map<String, Object> session : new ArrayList<Map<String, Object>>(sessions.values())) {
            if (!uuid.isEmpty() && uuid.equals(session.get("uuid"))) {
                if (number(session, "user_id") != number(user, "id")) {
                    throw new Failure(422, errors("uuid", "taken"));
                }
                sessions.values().remove(session);
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, obj("user_id", user.get("id"), "uuid", uuid));
        return obj("user", userJson(user), "device", obj("uuid", uuid, "authentication_token", token));
    }

    private Map<String, Object> register(Map<String, Object> fields) {
        String phone = digits(text(fields, "phone"));
        String email = text(fields, "email");
        if (!Boolean.TRUE.equals(preferences.get("registration_enabled"))) {
            throw new Failure(422, errors("base", "registration_disabled"));
        } else if (phone.isEmpty()) {
            throw new Failure(422, errors("phone", "blank"));
        } else if (phone.length() < 10 || phone.length() > 13) {
            throw new Failure(422, errors("phone", "improbable_phone"));
        } else if (userByPhone(phone) != null) {
            throw new Failure(422, errors("phone", "taken"));
        } else if (!email.isEmpty() && userByEmail(email) != null) {
            throw new Failure(422, errors("email", "taken"));
        }
        String password = code(6);
        Map<String, Object> user = obj("id", nextId++, "phone", phone, "password", password,
                "first_name", text(fields, "first_name"), "last_name", text(fields, "last_name"), "email", email,
                "sex", number(fields, "sex"), "birthday", date(text(fields, "birthday"), "yyyy-M-d"), "comment", text(fields, "comment"),
                "support_enabled", true, "current_balance", 0L, "pay_methods", new ArrayList<Object>());
        users.add(user);
        sentPasswords.put(phone, password);
        return obj("user", userJson(user));
    }

    private Map<String, Object> resetPassword(String phone, String code) {
        phone = digits(phone);
        Map<String, Object> user = userByPhone(phone);
        if (user == null) {
            throw new Failure(422, errors("phone", "not_found"));
        }
        if (code == null) {
            resetCodes.put(phone, code(4));
        } else if (code.equals(resetCodes.get(phone))) {
            resetCodes.remove(phone);
            user.put("password", code(6));
            sentPasswords.put(phone, text(user, "password"));
        } else {
            throw new Failure(422, errors("code", "invalid"));
        }
        return obj();
    }

    private Map<String, Object> updateProfile(Map<String, Object> user, Map<String, String> fields) {
        String email = fields.get("user[email]") == null ? text(user, "email") : fields.get("user[email]").trim();
        Map<String, Object> owner = userByEmail(email);
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(422, errors("email", "invalid"));
        } else if (owner != null && owner != user) {
            throw new Failure(422, errors("email", "taken"));
        }
        user.put("email", email);
        for (String key : new String[]{"first_name", "last_name", "birthday"}) {
            if (fields.containsKey("user[" + key + "]")) {
                user.put(key, fields.get("user[" + key + "]"));
            }
        }
        if (fields.containsKey("user[sex]")) {
            user.put("sex", Long.valueOf(fields.get("user[sex]")));
        }
        return obj("user", userJson(user));
    }

    private Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> json = without(user, "password");
        json.remove("blocked");
        json.remove("reserved");
        json.put("unread_tickets_count", unread(user));
        return json;
    }

    private Map<String, Object> userByPhone(String phone) {
        for (Object user : users) {
            if (text(user, "phone").equals(phone)) {
                return map(user);
            }
        }
        return null;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Object user : users) {
            if (!email.isEmpty() && text(user, "email").equalsIgnoreCase(email)) {
                return map(user);
            }
        }
        return null;
    }

    // -------------------- tasks --------------------

    private Map<String, Object> task(long id) {
        Map<String, Object> task = find(tasks, id);
        if (task == null) {
            throw new Failure(404, obj());
        }
        return task;
    }

    private Map<String, Object> reservation(Map<String, Object> user, Map<String, Object> task) {
        return reservations.get(number(user, "id") + "/" + number(task, "id"));
    }

    /** The task as this user sees it: with the user's reservation, if any. */
    private Map<String, Object> taskJson(Map<String, Object> user, Map<String, Object> task) {
        Map<String, Object> json = without(task, "scenario");
        json.remove("scenario_version");
        Map<String, Object> reservation = reservation(user, task);
        if (reservation != null) {
            json.put("reservation", reservation);
            json.put("reservation_expired_at", reservation.get("stop_date"));
        }
        return json;
    }

    /**
     * Every task but the open ones the user has not reserved, in full where the app's copy is
     * missing or older, else by id (with the user's reservation); a scenario newer than the app's
     * is asked to be downloaded again.
     */
    private Map<String, Object> sync(Map<String, Object> user, Map<String, Object> known) {
        List<Object> list = new ArrayList<Object>();
        for (Object item : tasks) {
            Map<String, Object> task = map(item);
            if (Boolean.TRUE.equals(task.get("open")) && reservation(user, task) == null) {
                continue;
            }
            Object stored = known == null ? null : known.get(String.valueOf(task.get("id")));
            Map<String, Object> entry;
            if (stored == null || number(stored, "task_updated_at") != number(task, "updated_at")) {
                entry = taskJson(user, task);
            } else {
                entry = obj("id", task.get("id"));
                if (reservation(user, task) != null) {
                    entry.put("reservation", reservation(user, task));
                }
            }
            entry.put("need_download_scenario", stored != null && number(stored, "scenario_last_sync_at") < number(task, "scenario_version"));
            list.add(entry);
        }
        return obj("tasks", list);
    }

    /** Tasks the user has not reserved, geo ones nearest first, a page at a time. */
    private Map<String, Object> available(final Map<String, Object> user, boolean geo, Map<String, String> query) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Object item : tasks) {
            Map<String, Object> task = map(item);
            boolean hasGeo = task.get("geo_object") != null || task.get("geo_sector") != null;
            if (hasGeo == geo && reservation(user, task) == null && !Boolean.FALSE.equals(task.get("reservable_by_worker"))) {
                found.add(task);
            }
        }
        if (geo) {
            final double lat = Double.parseDouble(query.get("lat"));
            final double lng = Double.parseDouble(query.get("lng"));
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare(distance(place(a), lat, lng), distance(place(b), lat, lng));
                }
            });
        }
        List<Object> page = new ArrayList<Object>();
        for (Map<String, Object> task : page(found, query, 15)) {
            page.add(taskJson(user, task));
        }
        return obj("tasks_total_count", (long) found.size(), "tasks", page);
    }

    private Map<String, Object> reserve(Map<String, Object> user, Map<String, Object> task) {
        if (Boolean.FALSE.equals(task.get("reservable_by_worker"))) {
            throw new Failure(422, errors("task", "not_reservable"));
        }
        if (reservation(user, task) == null) {
            // The task may give its reservations' dates, in days from now, and their start rules.
            long now = now();
            long day = 24 * 3600;
            long stop = task.containsKey("reservation_stops_in_days") ? number(task, "reservation_stops_in_days") : 3;
            reservations.put(number(user, "id") + "/" + number(task, "id"), obj("id", nextId++, "reports_count", 0L,
                    "reports_per_worker", number(task, "reports_per_worker"), "rejectable_by_worker", true,
                    "start_date", now + day * number(task, "reservation_starts_in_days"), "stop_date", now + day * stop,
                    "allow_start_before_start_date", !Boolean.FALSE.equals(task.get("allow_start_before_start_date")),
                    "allow_start_after_stop_date", !Boolean.FALSE.equals(task.get("allow_start_after_stop_date"))));
        }
        Map<String, Object> json = taskJson(user, task);
        json.put("need_download_scenario", true);
        return obj("task", json);
    }

    /**
     * The task's scenario from the data file, with its ids made unique to the task and the
     * positions and parents that the app reads filled in.
     */
    private Map<String, Object> scenario(Map<String, Object> task) {
        String prefix = "t" + task.get("id") + "-";
        Map<String, Object> scenario = map(Json.parse(Json.write(scenarios.get(text(task, "scenario")))));
        scenario.put("id", prefix + scenario.get("id"));
        scenario.put("updated_at", task.get("scenario_version"));
        scenario.put("scenario_last_sync_at", task.get("scenario_version"));
        for (Object image : list(scenario.get("images"))) {
            map(image).put("id", prefix + text(image, "id"));
            map(image).put("src", url() + "/files/images/" + text(image, "name") + ".png");
            map(image).remove("color");
        }
        List<Object> steps = list(scenario.get("steps"));
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = map(steps.get(i));
            step.put("id", prefix + step.get("id"));
            step.put("position", (long) i);
            List<Object> elements = new ArrayList<Object>();
            if (!text(step, "type").endsWith("Logic")) {
                elements.addAll(list(step.get("elements")));
            }
            if (step.get("trouble") != null) {
                elements.addAll(list(map(step.get("trouble")).get("elements")));
            }
            for (int j = 0; j < elements.size(); j++) {
                Map<String, Object> element = map(elements.get(j));
                element.put("id", prefix + element.get("id"));
                element.put("step_id", step.get("id"));
                element.put("position", (long) j);
                if (!element.containsKey("type")) {
                    element.put("type", "Element::" + text(element, "format"));
                }
            }
        }
        return scenario;
    }

    // -------------------- reports --------------------

    /**
     * Keeps the zip that the app's Reporter makes and records the report with the answers read
     * from its report.json. An uploaded uuid is answered as taken; a report that fills the
     * worker's quota closes the reservation and comes back without its task.
     */
    private Map<String, Object> uploadReport(Map<String, Object> user, Map<String, List<byte[]>> parts) {
        String uuid = part(parts, "report[uuid]");
        for (Map<String, Object> report : reports) {
            if (uuid.equals(report.get("uuid"))) {
                throw new Failure(422, errors("uuid", "has already been taken"));
            }
        }
        Map<String, Object> task = task(Long.parseLong(part(parts, "report[task_id]")));
        long id = nextId++;
        Map<String, Object> json = null;
        List<Object> names = new ArrayList<Object>();
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("report[source]").get(0)));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    content.write(buffer, 0, n);
                }
                String name = entry.getName();
                names.add(name);
                if (name.equals("report.json")) {
                    json = map(Json.parse(new String(content.toByteArray(), UTF8)));
                } else {
                    files.put("reports/" + id + "/" + name.substring(name.lastIndexOf('/') + 1), content.toByteArray());
                }
            }
        } catch (IOException e) {
            throw new Failure(422, errors("source", "invalid"));
        }
        if (json == null) {
            throw new Failure(422, errors("source", "invalid"));
        }
        Map<String, Object> report = obj("id", id, "state", "pending", "title", task.get("title"), "created_at", now(),
                "payment", task.get("payment"), "reason", null, "comment", "", "task_id", task.get("id"),
                "user_id", user.get("id"), "uuid", uuid, "prepared_at", part(parts, "report[prepared_at]"),
                "answers", answers(id, map(json.get("report"))), "files", names);
        reports.add(report);
        Map<String, Object> reservation = reservation(user, task);
        boolean complete = false;
        if (reservation != null) {
            reservation.put("reports_count", number(reservation, "reports_count") + 1);
            long limit = number(reservation, "reports_per_worker");
            complete = limit > 0 && number(reservation, "reports_count") >= limit;
            if (complete) {
                reservations.values().remove(reservation);
            }
        }
        Map<String, Object> answer = reportJson(user, report);
        if (complete) {
            answer.remove("task");
        }
        return obj("report", answer);
    }

    /**
     * A report of the data file's history: the title and payment of its task unless it gives
     * them, and its answers' pictures served under /files/reports/.
     */
    private Map<String, Object> pastReport(Map<String, Object> data) throws IOException {
        Map<String, Object> task = task(number(data, "task_id"));
        Map<String, Object> report = obj("title", task.get("title"), "payment", task.get("payment"), "reason", null,
                "comment", "", "answers", new ArrayList<Object>());
        report.putAll(data);
        for (Object answer : list(report.get("answers"))) {
            map(answer).put("id", nextId++);
            for (Object image : list(map(answer).get("images"))) {
                String name = "reports/" + report.get("id") + "/" + text(image, "name") + ".png";
                files.put(name, png(Integer.parseInt(text(image, "color"), 16)));
                map(image).put("id", nextId++);
                map(image).put("answer_id", map(answer).get("id"));
                map(image).put("url", url() + "/files/" + name);
            }
        }
        return report;
    }

    private Map<String, Object> reportJson(Map<String, Object> user, Map<String, Object> report) {
        Map<String, Object> json = obj();
        for (String key : new String[]{"id", "state", "title", "created_at", "payment", "reason", "comment"}) {
            json.put(key, report.get(key));
        }
        json.put("task", taskJson(user, task(number(report, "task_id"))));
        return json;
    }

    private Map<String, Object> reports(Map<String, Object> user, Map<String, String> query) {
        List<Map<String, Object>> own = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> report : reports) {
            if (number(report, "user_id") == number(user, "id")) {
                own.add(0, report);
            }
        }
        List<Object> page = new ArrayList<Object>();
        for (Map<String, Object> report : page(own, query, 15)) {
            page.add(reportJson(user, report));
        }
        return obj("reports_total_count", (long) own.size(), "reports", page);
    }

    /** The answers of report.json's elements, as the report details show them. */
    private List<Object> answers(long reportId, Map<String, Object> report) {
        List<Object> answers = new ArrayList<Object>();
        for (Object step : list(report.get("steps"))) {
            List<Object> elements = new ArrayList<Object>(list(map(step).get("elements")));
            if (map(step).get("trouble") != null) {
                elements.addAll(list(map(map(step).get("trouble")).get("elements")));
            }
            for (Object element : elements) {
                Map<String, Object> given = map(map(element).get("answer"));
                if (given.isEmpty()) {
                    continue;
                }
                String format = text(element, "format");
                Object value = given.get("value");
                long id = nextId++;
                Map<String, Object> answer = obj("id", id, "type", format,
                        "question", text(element, "human_name").isEmpty() ? text(element, "key") : text(element, "human_name"),
                        "performed_at", number(given, "perform_time"), "value", "");
                if (format.equals("image")) {
                    List<Object> images = new ArrayList<Object>();
                    for (Object name : list(value)) {
                        images.add(obj("id", nextId++, "answer_id", id, "url", url() + "/files/reports/" + reportId + "/" + name));
                    }
                    answer.put("images", images);
                } else if (format.equals("barcode")) {
                    answer.put("barcodes", value);
                } else if (format.equals("geo_tag") && value instanceof Map) {
                    answer.put("geo_object", obj("id", nextId++, "ltd", map(value).get("lat"), "lgt", map(value).get("lon"),
                            "title", text(value, "address"), "country", text(value, "country"), "region", text(value, "region"),
                            "city", text(value, "city"), "street", text(value, "street"), "house", text(value, "house"),
                            "comments", text(value, "comment")));
                } else if (value instanceof List && Arrays.asList("select", "radio", "checkboxes", "hidden").contains(format)) {
                    answer.put("options", options(map(element), list(value)));
                } else if ((format.contains("date") || format.equals("time")) && value instanceof Number) {
                    String pattern = format.equals("time") ? "HH:mm" : format.equals("date") ? "dd.MM.yyyy"
                            : format.equals("short_date") ? "MM.yyyy" : "dd.MM.yyyy HH:mm";
                    answer.put("value", new SimpleDateFormat(pattern).format(((Number) value).longValue() * 1000));
                } else if (format.equals("table")) {
                    answer.put("value", table(map(element), list(value)));
                } else if (value instanceof List) {
                    StringBuilder joined = new StringBuilder();
                    for (Object part : list(value)) {
                        joined.append(joined.length() > 0 ? ", " : "").append(part instanceof String ? part : Json.write(part));
                    }
                    answer.put("value", joined.toString());
                } else if (value != null) {
                    answer.put("value", value instanceof String ? value : Json.write(value));
                }
                answers.add(answer);
            }
        }
        return answers;
    }

    /**
     * Chosen option indexes as the labels they stand for: a select's indexes walk down its option
     * tree, the flat kinds index its multiple_values.
     */
    private static List<Object> options(Map<String, Object> element, List<Object> indexes) {
        List<Object> options = new ArrayList<Object>();
        List<Object> level = list(element.get("options"));
        String[] labels = text(element, "multiple_values").split(";");
        for (Object index : indexes) {
            int i = ((Number) index).intValue();
            String label = String.valueOf(i);
            if (text(element, "format").equals("select") && i < level.size()) {
                label = text(level.get(i), "label");
                level = list(map(level.get(i)).get("options"));
            } else if (i < labels.length) {
                label = labels[i];
            }
            options.add(obj("name", label, "value", "true"));
        }
        return options;
    }

    /** Table rows as "row: chosen column labels", one a line. */
    private static String table(Map<String, Object> element, List<Object> rows) {
        Object columns = map(Json.parse(text(element, "multiple_values"))).get("values");
        StringBuilder table = new StringBuilder();
        for (Object row : rows) {
            table.append(table.length() > 0 ? "\n" : "").append(text(row, "key")).append(":");
            for (Object index : list(map(row).get("values"))) {
                table.append(" ").append(text(list(columns).get(((Number) index).intValue()), "label"));
            }
        }
        return table.toString();
    }

    // -------------------- money --------------------

    private Map<String, Object> withdraw(Map<String, Object> user, Map<String, Object> body) {
        long amount = number(body, "amount");
        String method = text(body, "pay_method");
        boolean known = false;
        for (Object payMethod : list(user.get("pay_methods"))) {
            known |= text(payMethod, "type").equals(method);
        }
        if (Boolean.TRUE.equals(user.get("stop_withdrawals"))) {
            throw new Failure(422, errors("base", "withdrawals_stopped"));
        } else if (!known) {
            throw new Failure(422, errors("pay_method", "invalid"));
        } else if (amount < 100 || amount > Math.min(number(user, "current_balance"), 10000)) {
            throw new Failure(422, errors("amount", "invalid"));
        }
        user.put("current_balance", number(user, "current_balance") - amount);
        Map<String, Object> withdrawal = obj("id", nextId++, "amount", amount, "created_at", now(), "pay_method", method,
                "state", "pending", "user_id", user.get("id"));
        withdrawals.add(withdrawal);
        return obj("withdrawal", without(withdrawal, "user_id"));
    }

    // -------------------- helpdesk --------------------

    private Map<String, Object> tickets(Map<String, Object> user, Map<String, String> query) {
        List<Map<String, Object>> own = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> ticket : tickets) {
            if (number(ticket, "user_id") == number(user, "id")) {
                own.add(0, ticket);
            }
        }
        List<Object> page = new ArrayList<Object>();
        for (Map<String, Object> ticket : page(own, query, TICKETS_PER_PAGE)) {
            page.add(ticketJson(ticket, false));
        }
        return obj("unread_tickets_count", unread(user), "tickets", page);
    }

    private Map<String, Object> ticket(Map<String, Object> user, long id) {
        Map<String, Object> ticket = find(tickets, id);
        if (ticket == null || number(ticket, "user_id") != number(user, "id")) {
            throw new Failure(404, obj());
        }
        return ticket;
    }

    private Map<String, Object> ticketJson(Map<String, Object> ticket, boolean withComments) {
        List<Object> comments = list(ticket.get("comments"));
        Map<String, Object> json = obj("id", ticket.get("id"), "state", ticket.get("state"), "created_at", ticket.get("created_at"),
                "is_unread", ticket.get("is_unread"), "last_comment", comments.isEmpty() ? null : comments.get(comments.size() - 1));
        if (withComments) {
            json.put("comments", comments);
        }
        return json;
    }

    private long unread(Map<String, Object> user) {
        long count = 0;
        for (Map<String, Object> ticket : tickets) {
            if (number(ticket, "user_id") == number(user, "id") && Boolean.TRUE.equals(ticket.get("is_unread"))) {
                count++;
            }
        }
        return count;
    }

    /** A comment from the multipart fields under prefix ("value", "images_attributes][][file"). */
    private Map<String, Object> comment(Map<String, Object> user, Map<String, Object> ticket, Map<String, List<byte[]>> parts, String prefix) {
        long id = nextId++;
        List<Object> images = new ArrayList<Object>();
        List<byte[]> uploaded = parts.get(prefix + "images_attributes][][file]");
        for (int i = 0; uploaded != null && i < uploaded.size(); i++) {
            String name = "tickets/" + ticket.get("id") + "/" + id + "_" + i + ".jpg";
            files.put(name, uploaded.get(i));
            images.add(obj("url", url() + "/files/" + name));
        }
        Map<String, Object> comment = obj("id", id, "value", part(parts, prefix + "value]"), "created_at", now(),
                "user", obj("id", user.get("id"), "first_name", text(user, "first_name"), "last_name", text(user, "last_name"),
                        "phone", text(user, "phone"), "email", text(user, "email")), "images", images);
        list(ticket.get("comments")).add(comment);
        return comment;
    }

    // -------------------- geocoding --------------------

    private static double[] place(Map<String, Object> task) {
        Map<String, Object> place = map(task.get("geo_object") != null ? task.get("geo_object") : task.get("geo_sector"));
        return new double[]{((Number) place.get("ltd")).doubleValue(), ((Number) place.get("lgt")).doubleValue()};
    }

    /** Metres between a place and a point, near enough for ordering. */
    private static double distance(double[] place, double lat, double lng) {
        double dLat = Math.toRadians(place[0] - lat);
        double dLng = Math.toRadians(place[1] - lng) * Math.cos(Math.toRadians(lat));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /**
     * The geo object of the data file's tasks nearest to the point, or null when none is within
     * NEAR metres: far from every known place, as in the open sea, the geocoder finds no address.
     */
    private Map<String, Object> nearest(double lat, double lng) {
        Map<String, Object> nearest = null;
        double best = NEAR;
        for (Object task : tasks) {
            if (map(task).get("geo_object") != null && distance(place(map(task)), lat, lng) < best) {
                nearest = map(map(task).get("geo_object"));
                best = distance(place(map(task)), lat, lng);
            }
        }
        return nearest;
    }

    private static Map<String, Object> yandex(Map<String, Object> place) {
        List<Object> members = new ArrayList<Object>();
        if (place != null) {
            Map<String, Object> country = obj("CountryName", text(place, "country"),
                    "AdministrativeArea", obj("AdministrativeAreaName", text(place, "region"),
                            "Locality", obj("LocalityName", text(place, "city"),
                                    "Thoroughfare", obj("ThoroughfareName", text(place, "street"),
                                            "Premise", obj("PremiseNumber", text(place, "house"))))));
            members.add(obj("GeoObject", obj("name", text(place, "street") + ", " + text(place, "house"),
                    "Point", obj("pos", place.get("lgt") + " " + place.get("ltd")),
                    "metaDataProperty", obj("GeocoderMetaData", obj("text", address(place), "AddressDetails", obj("Country", country))))));
        }
        return obj("response", obj("GeoObjectCollection", obj("featureMember", members)));
    }

    private static Map<String, Object> google(Map<String, Object> place) {
        if (place == null) {
            return obj("status", "ZERO_RESULTS", "results", new ArrayList<Object>());
        }
        List<Object> components = new ArrayList<Object>();
        String[][] parts = {{"house", "street_number"}, {"street", "route"}, {"city", "locality"},
                {"region", "administrative_area_level_1"}, {"country", "country"}};
        for (String[] part : parts) {
            components.add(obj("long_name", text(place, part[0]), "short_name", text(place, part[0]),
                    "types", new ArrayList<Object>(Arrays.asList(part[1], "political"))));
        }
        return obj("status", "OK", "results", new ArrayList<Object>(Arrays.asList(
                obj("formatted_address", address(place), "address_components", components))));
    }

    private static String address(Map<String, Object> place) {
        return text(place, "street") + ", " + text(place, "house") + ", " + text(place, "city") + ", " + text(place, "country");
    }

    // -------------------- helpers --------------------

    /** A refusal with its status and body (null: an empty body). */
    private static class Failure extends RuntimeException {
        final int code;
        final Object body;

        Failure(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1] instanceof Integer
                    ? Long.valueOf((Integer) keysAndValues[i + 1]) : keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> errors(String field, String error) {
        return obj("errors", obj(field, new ArrayList<Object>(Collections.singletonList(error))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static String text(Object map, String key) {
        Object value = map(map).get(key);
        return value == null ? "" : value.toString();
    }

    private static long number(Object map, String key) {
        Object value = map(map).get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> without(Map<String, Object> map, String key) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(map);
        copy.remove(key);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<?> items, long id) {
        for (Object item : items) {
            if (number(item, "id") == id) {
                return (Map<String, Object>) item;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> items, Map<String, String> query, int defaultSize) {
        int size = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : defaultSize;
        int from = Math.max(0, (query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1) - 1) * size;
        return items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** A date as yyyy-MM-dd, read with the given pattern; "" when there is none. */
    private static String date(String text, String pattern) {
        try {
            return text.isEmpty() ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException e) {
            return "";
        }
    }

    private static Object json(byte[] body) {
        String text = new String(body, UTF8).trim();
        try {
            return text.isEmpty() ? null : Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, obj());
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new Failure(400, obj());
            }
        }
        return fields;
    }

    private static String part(Map<String, List<byte[]>> parts, String name) {
        List<byte[]> values = parts.get(name);
        return values == null ? "" : new String(values.get(0), UTF8);
    }

    /**
     * The fields of a multipart body by name, split at the boundary that its Content-Type names.
     */
    private static Map<String, List<byte[]>> multipart(Headers headers, byte[] body) {
        Matcher type = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(headers.getFirst("Content-Type")));
        if (!type.find()) {
            throw new Failure(400, obj());
        }
        String boundary = type.group(1);
        Map<String, List<byte[]>> parts = new HashMap<String, List<byte[]>>();
        byte[] open = ("--" + boundary).getBytes(UTF8);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(UTF8);
        // at: the start of a "--boundary" line; the last one ends in "--"
        for (int at = indexOf(body, open, 0); at >= 0 && body.length > at + open.length + 1 && body[at + open.length] != '-'; ) {
            int start = at + open.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, UTF8));
            if (name.find()) {
                if (!parts.containsKey(name.group(1))) {
                    parts.put(name.group(1), new ArrayList<byte[]>());
                }
                parts.get(name.group(1)).add(Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A plain placeholder picture: one solid colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, new Color(rgb).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
