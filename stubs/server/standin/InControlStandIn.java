// Stand-in for the InControl server (see README), which commands the users' network devices and
// can't be had here; also for the ID service's login and reset-password calls. A plain HTTPS server
// on loopback that answers the calls CommandManager makes from a JSON data file (format in
// stubs/server/FORMAT.md) and keeps the app's changes for the rest of the run, in memory only.
// Run: java standin.InControlStandIn DATA.json KEYSTORE.p12 [PORT]; keystores come from certs.sh.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InControlStandIn {
    public static final String PASSWORD = "standin";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Set<String> DATE_KEYS = Set.of("last_online", "offline_at", "first_appear", "expiry_date",
            "last_sync_date", "uptime_appear", "ts", "time");
    // Kept in the data file's objects but never sent as they are
    private static final Set<String> INTERNAL_KEYS = Set.of("devices", "alerts", "features", "online",
            "remote_assistance", "interfaces", "vlan_interfaces", "clients", "events", "reader_events");
    private static final long WEEK = 7 * 24 * 3600 * 1000L;
    private static final Pattern ID_SERVICE = Pattern.compile("/[^/]+-service/internal/[^/]+/api/(.+)");
    private static final Pattern FAVORITE_GROUPS = Pattern.compile("/rest/u/([^/]+)/favgroups");
    private static final Pattern NETWORKS = Pattern.compile("/rest/o/([^/]+)/networks");
    private static final Pattern GROUP = Pattern.compile("/rest/o/([^/]+)/g/(\\d+)(?:/d/(\\d+))?(/.*)?");
    private static final Pattern PUSH = Pattern.compile("/rest/ic2app/([^/]+)(/settings)?");

    private record Token(Map<String, Object> user, String kind, long expiry) {
    }

    private record Hit(Map<String, Object> device, Map<String, Object> event, long time) {
    }

    @SuppressWarnings("serial")
    private static class Failure extends RuntimeException {
        final int status;
        final String otp;

        Failure(int status, String message, String otp) {
            super(message);
            this.status = status;
            this.otp = otp;
        }
    }

    private final long startTime = System.currentTimeMillis() / 1000 * 1000;
    private final Map<String, Object> data;
    private final long expiresIn;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
    private int resetCount;
    private final HttpsServer server;
    private final ExecutorService executor;

    public static InControlStandIn start(Path dataFile, Path keystore) throws IOException, GeneralSecurityException {
        return start(dataFile, keystore, 443);
    }

    public static InControlStandIn start(Path dataFile, Path keystore, int port) throws IOException, GeneralSecurityException {
        return new InControlStandIn(dataFile, keystore, port);
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    private InControlStandIn(Path dataFile, Path keystore, int port) throws IOException, GeneralSecurityException {
        data = map(Json.parse(Files.readString(dataFile)));
        expiresIn = ((Number) data.getOrDefault("expires_in", 3600L)).longValue();
        for (Map<String, Object> organization : items(data.get("organizations"))) {
            for (Map<String, Object> group : items(organization.get("groups"))) {
                ZoneId zone = zone(group);
                for (Map<String, Object> device : items(group.get("devices"))) {
                    resolveDates(device, zone);
                    for (Map<String, Object> event : items(device.get("events"))) {
                        resolveDates(event, zone);
                    }
                    for (Map<String, Object> event : items(device.get("reader_events"))) {
                        resolveDates(event, zone);
                    }
                }
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        Headers headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> request = new HashMap<>();
            if (String.valueOf(headers.getFirst("Content-Type")).contains("json")) {
                request.putAll(map(Json.parse(text)));
            } else {
                params(text).forEach((key, values) -> request.put(key, values.get(0)));
            }
            synchronized (this) {
                body = answer(exchange.getRequestMethod(), path, params(exchange.getRequestURI().getRawQuery()), request, headers);
            }
        } catch (Failure failure) {
            status = failure.status;
            body = object("resp_code", "ERROR", "message", failure.getMessage(),
                    "errorMessages", List.of(object("message", failure.getMessage())));
            if (failure.otp != null) {
                exchange.getResponseHeaders().set("X-OTP", failure.otp);
            }
        } catch (RuntimeException e) {
            System.err.println("InControl stand-in: " + exchange.getRequestMethod() + " " + path + ": " + e);
            status = 400;
            body = object("resp_code", "INVALID_INPUT", "message", String.valueOf(e));
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String method, String path, Map<String, List<String>> query, Map<String, Object> body, Headers headers) {
        String otp = headers.getFirst("X-OTP");
        Matcher matcher;
        if (path.equals("/api/system/ic2_sign_in_settings")) {
            return success(data.getOrDefault("sign_in", object("local_user_sign_in_enabled", true)));
        } else if (path.equals("/api/oauth2/token") && method.equals("POST")) {
            Object grantType = body.get("grant_type");
            if ("password".equals(grantType)) {
                return newTokens(checkLogin(body.get("username"), body.get("password"), otp), null);
            } else if ("refresh_token".equals(grantType)) {
                String refreshToken = str(body.get("refresh_token"));
                return newTokens(tokenUser(refreshToken, "refresh"), refreshToken);
            } else if ("dralenia_id".equals(grantType)) {
                return newTokens(tokenUser(str(body.get("access_token")), "id"), null);
            }
            throw new Failure(400, "Unsupported grant type", null);
        } else if ((matcher = ID_SERVICE.matcher(path)).matches() && method.equals("POST")) {
            if (matcher.group(1).equals("login")) {
                String token = newToken(checkLogin(body.get("email"), body.get("password"), otp), "id");
                return object("access_token", token, "token_type", "bearer", "expires_in", expiresIn);
            } else if (matcher.group(1).equals("user/resetPassword")) {
                findUser(body.get("email"));
                // Only checks that the email belongs to a user in the data file and hands back a
                // numbered reference code. No message is sent and no password changes, whereas the
                // real ID service starts a password reset for that account.
                return object("success", true, "httpStatus", "OK", "referenceCode", "RESET-" + (++resetCount));
            }
        }
        if (path.startsWith("/api/oauth2/") || ID_SERVICE.matcher(path).matches()) {
            throw new Failure(401, "No such account", null); // Google and Apple sign-in: no such accounts here
        } else if (!path.startsWith("/rest/")) {
            throw new Failure(404, "Not found", null);
        }
        String authorization = headers.getFirst("Authorization");
        String accessToken = first(query, "access_token");
        if (accessToken == null && authorization != null && authorization.startsWith("Bearer ")) {
            accessToken = authorization.substring(7);
        }
        Map<String, Object> user = tokenUser(accessToken, "access");
        if (path.equals("/rest/u/me")) {
            return success(object("user_id", str(user.get("id")), "email", user.get("email"), "fullname", user.get("name"),
                    "status", user.getOrDefault("status", "active"), "locale", user.get("locale")));
        } else if ((matcher = FAVORITE_GROUPS.matcher(path)).matches()) {
            if (!matcher.group(1).equals(str(user.get("id")))) {
                throw new Failure(403, "Forbidden", null);
            }
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> organization : organizations(user)) {
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> group : items(organization.get("groups"))) {
                    if (Boolean.TRUE.equals(group.get("favorite"))) {
                        groups.add(object("group_id", group.get("id"), "name", group.get("name")));
                    }
                }
                if (!groups.isEmpty()) {
                    rows.add(object("organization_id", organization.get("id"), "organization_name", organization.get("name"), "groups", groups));
                }
            }
            return success(rows);
        } else if (path.equals("/rest/o")) {
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> organization : organizations(user)) {
                rows.add(object("id", organization.get("id"), "name", organization.get("name"),
                        "status", organization.getOrDefault("status", "active"), "primary", organization.getOrDefault("primary", false)));
            }
            return success(rows);
        } else if ((matcher = NETWORKS.matcher(path)).matches()) {
            return networks(find(organizations(user), "id", matcher.group(1)));
        } else if ((matcher = GROUP.matcher(path)).matches()) {
            Map<String, Object> group = find(items(find(organizations(user), "id", matcher.group(1)).get("groups")), "id", matcher.group(2));
            Map<String, Object> device = matcher.group(3) == null ? null : find(items(group.get("devices")), "id", matcher.group(3));
            return groupCall((device == null ? "g " : "d ") + method + " " + (matcher.group(4) == null ? "" : matcher.group(4)),
                    group, device, query, body);
        } else if ((matcher = PUSH.matcher(path)).matches()) {
            return pushCall(method + " " + (matcher.group(2) == null ? matcher.group(1) : "settings"), matcher.group(1), user, query, body);
        }
        throw new Failure(404, "Not found", null);
    }

    private Object networks(Map<String, Object> organization) {
        List<Object> rows = new ArrayList<>();
        int organizationClients = 0;
        for (Map<String, Object> group : items(organization.get("groups"))) {
            Map<String, Object> row = output(group, zone(group));
            int online = 0;
            int clients = 0;
            List<Map<String, Object>> devices = items(group.get("devices"));
            for (Map<String, Object> device : devices) {
                online += isOnline(device) ? 1 : 0;
                clients += items(device.get("clients")).size();
            }
            row.put("online_device_count", online);
            row.put("offline_device_count", devices.size() - online);
            row.putIfAbsent("client_count", clients);
            row.putIfAbsent("longitude", 0.0);
            row.putIfAbsent("latitude", 0.0);
            row.putIfAbsent("favorite", false);
            organizationClients += ((Number) row.get("client_count")).intValue();
            rows.add(row);
        }
        return success(object("organization_id", organization.get("id"), "client_count", organizationClients, "groups", rows));
    }

    private Object groupCall(String call, Map<String, Object> group, Map<String, Object> device, Map<String, List<String>> query,
                             Map<String, Object> body) {
        ZoneId zone = zone(group);
        List<Map<String, Object>> devices = device == null ? items(group.get("devices")) : List.of(device);
        switch (call) {
            case "g PUT /favorite":
            case "g DELETE /favorite":
                group.put("favorite", call.contains("PUT"));
                return success(null);
            case "g GET /features":
            case "d GET /features":
                return success(object("features", (device == null ? group : device).getOrDefault("features", "")));
            case "g GET /d":
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> each : devices) {
                    rows.add(deviceOutput(each, zone, false));
                }
                return success(rows);
            case "d GET ":
                return success(deviceOutput(device, zone, true));
            case "g GET /client":
            case "d GET /client":
                List<String> ids = query.get("client_id_list[]");
                List<Object> clients = new ArrayList<>();
                for (Map<String, Object> each : devices) {
                    for (Map<String, Object> client : items(each.get("clients"))) {
                        if (ids == null || ids.contains(str(client.get("client_id")))) {
                            Map<String, Object> row = output(client, zone);
                            row.put("device", object("id", each.get("id"), "name", each.get("name"), "device_type", each.get("device_type")));
                            clients.add(row);
                        }
                    }
                }
                return success(clients);
            case "g GET /event_log":
            case "d GET /event_log":
                return events(devices, device == null, zone, query, false);
            case "g GET /reader_log":
            case "d GET /reader_log":
                return events(devices, device == null, zone, query, true);
            case "g PUT /device_tags":
            case "g POST /device_tags/remove":
                Map<String, Object> tagData = map(body.get("data"));
                for (Object id : list(tagData.get("device_ids"))) {
                    Map<String, Object> tagged = find(devices, "id", str(id));
                    List<Object> tags = list(tagged.computeIfAbsent("tags", key -> new ArrayList<>()));
                    tags.removeAll(list(tagData.get("tag_names")));
                    if (call.contains("PUT")) {
                        tags.addAll(list(tagData.get("tag_names")));
                    }
                }
                return success(null);
            case "d POST /wlan_suspend":
                // Only records the flag on the device's map, and later device listings report it.
                // No device is told anything, whereas the InControl server passes such commands on
                // to the network device.
                device.put("is_wlan_ap_suspended", Boolean.parseBoolean(str(body.get("suspend"))));
                return success(null);
            case "d GET /tools/ra_status":
                return success(object("status", Boolean.TRUE.equals(device.get("remote_assistance")) ? "enable" : "disable"));
            case "d GET /tools/ra":
                // Only stores the flag that ra_status reports back. The real server would switch
                // remote assistance on the device itself.
                device.put("remote_assistance", Boolean.parseBoolean(first(query, "enable")));
                return success(object("status", "success"));
            case "d POST /tools/reboot":
                // Nothing is restarted. The device's uptime_appear moves to the current whole
                // second, so deviceOutput reports it as just started, as long as it counts as
                // online.
                device.put("uptime_appear", System.currentTimeMillis() / 1000 * 1000);
                return success(null);
            default:
                throw new Failure(404, "Not found", null);
        }
    }

    private Map<String, Object> deviceOutput(Map<String, Object> device, ZoneId zone, boolean details) {
        Map<String, Object> row = output(device, zone);
        boolean online = isOnline(device);
        row.putIfAbsent("status", online ? "online" : "offline");
        row.putIfAbsent("client_count", items(device.get("clients")).size());
        if (!online) {
            row.remove("uptime_appear");
        } else if (!row.containsKey("uptime_appear")) {
            row.put("uptime_appear", format(startTime, zone));
        }
        if (details) {
            row.put("interfaces", list(device.get("interfaces")));
            row.put("vlan_interfaces", list(device.get("vlan_interfaces")));
        }
        return row;
    }

    // A page of events or card-reader events: newest first, or, with direction=1, the oldest after
    // from_date. With direction=0 and no to_date, from_date is where the page starts going back.
    private Object events(List<Map<String, Object>> devices, boolean groupProtocol, ZoneId zone, Map<String, List<String>> query,
                          boolean reader) {
        boolean ascending = "1".equals(first(query, "direction"));
        Long from = parseDate(first(query, "from_date"), zone);
        Long to = parseDate(first(query, "to_date"), zone);
        if (!ascending && to == null) {
            to = from;
            from = null;
        }
        String rowsPerPage = first(query, "row_per_page");
        List<Hit> hits = new ArrayList<>();
        for (Map<String, Object> device : devices) {
            for (Map<String, Object> event : items(device.get(reader ? "reader_events" : "events"))) {
                long time = (Long) event.get(reader ? "time" : "ts");
                if ((from == null || time >= from) && (to == null || time <= to)) {
                    hits.add(new Hit(device, event, time));
                }
            }
        }
        hits.sort(Comparator.comparingLong(Hit::time));
        if (!ascending) {
            Collections.reverse(hits);
        }
        hits = new ArrayList<>(hits.subList(0, Math.min(hits.size(), rowsPerPage != null ? Integer.parseInt(rowsPerPage) : 20)));
        if (!reader && ascending) {
            Collections.reverse(hits);
        }
        List<Object> rows = new ArrayList<>();
        for (Hit hit : hits) {
            Map<String, Object> row = output(hit.event(), zone);
            if (groupProtocol) {
                row.put("sn", hit.device().get("sn"));
                if (reader) {
                    row.put("device", object("id", hit.device().get("id"), "name", hit.device().get("name")));
                } else {
                    row.put("device_name", hit.device().get("name"));
                    row.put("device_id", hit.device().get("id"));
                }
            }
            rows.add(row);
        }
        Map<String, Object> answer = success(rows);
        if (!reader && hits.isEmpty()) {
            long now = System.currentTimeMillis() / 1000 * 1000;
            answer.put("start_time", format(ascending ? (from != null ? from : now) : (to != null ? to - WEEK : now), zone));
        } else if (!reader) {
            answer.put("start_time", format(hits.get(hits.size() - 1).time(), zone));
            answer.put("end_time", format(hits.get(0).time(), zone));
        }
        return answer;
    }

    private Object pushCall(String call, String registrationId, Map<String, Object> user, Map<String, List<String>> query,
                            Map<String, Object> body) {
        switch (call) {
            case "POST register":
                Map<String, Object> registration = object("userId", str(user.get("id")), "appVersion", body.get("app_version"),
                        "deviceType", body.get("device_type"), "deviceName", body.get("device_name"), "enabled", true);
                registrations.put(str(body.get("device_id")), registration);
                return success(registration);
            case "GET user_devices":
                List<Object> rows = new ArrayList<>();
                registrations.forEach((id, each) -> {
                    if (each.get("userId").equals(str(user.get("id")))) {
                        rows.add(object("id", object("deviceId", id, "userId", each.get("userId")), "deviceType", each.get("deviceType"),
                                "deviceName", each.get("deviceName"), "appVersion", each.get("appVersion"), "enabled", each.get("enabled")));
                    }
                });
                return success(rows);
        }
        Map<String, Object> registration = registrations.get(registrationId);
        if (registration == null || !registration.get("userId").equals(str(user.get("id")))) {
            return object("resp_code", "INVALID_INPUT", "message", "Device not found");
        }
        switch (call) {
            case "GET settings":
                List<Object> settings = new ArrayList<>();
                for (Map<String, Object> organization : organizations(user)) {
                    for (Map<String, Object> group : items(organization.get("groups"))) {
                        if (group.containsKey("alerts")) {
                            settings.add(object("organization_id", organization.get("id"), "group_id", group.get("id"),
                                    "notification_types", group.get("alerts")));
                        }
                    }
                }
                return success(object("network_settings", settings));
            case "PUT settings":
                Map<String, Object> setting = map(body.get("data"));
                Map<String, Object> group = find(items(find(organizations(user), "id", str(setting.get("organization_id"))).get("groups")),
                        "id", str(setting.get("group_id")));
                map(group.computeIfAbsent("alerts", key -> new LinkedHashMap<>())).putAll(map(setting.get("notification_types")));
                return success(null);
            default:
                if (!call.equals("DELETE " + registrationId)) {
                    throw new Failure(404, "Not found", null);
                }
                registrations.remove(registrationId);
                return success(null);
        }
    }

    private Map<String, Object> checkLogin(Object login, Object password, String otp) {
        Map<String, Object> user = null;
        for (Map<String, Object> each : items(data.get("users"))) {
            if (String.valueOf(login).equalsIgnoreCase(str(each.get("login"))) || String.valueOf(login).equalsIgnoreCase(str(each.get("email")))) {
                user = each;
            }
        }
        if (user == null || !user.get("password").equals(password)) {
            throw new Failure(401, "Invalid user name or password", null);
        }
        Object code = user.get("otp");
        if (code != null && (otp == null || otp.isEmpty())) {
            throw new Failure(401, "Two factor authentication required", "required");
        } else if (code != null && !str(code).equals(otp)) {
            throw new Failure(401, "Two factor authentication incorrect", "invalid");
        }
        return user;
    }

    private void findUser(Object email) {
        for (Map<String, Object> each : items(data.get("users"))) {
            if (String.valueOf(email).equalsIgnoreCase(str(each.get("email")))) {
                return;
            }
        }
        throw new Failure(400, "User not found", null);
    }

    private String newToken(Map<String, Object> user, String kind) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(user, kind, kind.equals("refresh") ? Long.MAX_VALUE : System.currentTimeMillis() + expiresIn * 1000));
        return token;
    }

    private Map<String, Object> newTokens(Map<String, Object> user, String refreshToken) {
        return object("access_token", newToken(user, "access"), "refresh_token", refreshToken != null ? refreshToken : newToken(user, "refresh"),
                "token_type", "bearer", "expires_in", expiresIn);
    }

    private Map<String, Object> tokenUser(String token, String kind) {
        Token found = token == null ? null : tokens.get(token);
        if (found == null || !found.kind().equals(kind) || found.expiry() < System.currentTimeMillis()) {
            throw new Failure(401, "Invalid token", null);
        }
        return found.user();
    }

    private List<Map<String, Object>> organizations(Map<String, Object> user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> organization : items(data.get("organizations"))) {
            if (!user.containsKey("organizations") || items(user.get("organizations")).contains(organization.get("id"))) {
                result.add(organization);
            }
        }
        return result;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equals(value)) {
                return item;
            }
        }
        throw new Failure(404, "Not found: " + value, null);
    }

    private static boolean isOnline(Map<String, Object> device) {
        return !Boolean.FALSE.equals(device.get("online"));
    }

    // A copy without the internal keys, with its dates written in the group's zone
    private static Map<String, Object> output(Map<String, Object> item, ZoneId zone) {
        Map<String, Object> row = new LinkedHashMap<>();
        item.forEach((key, value) -> {
            if (!INTERNAL_KEYS.contains(key)) {
                row.put(key, DATE_KEYS.contains(key) && value instanceof Long ? format((Long) value, zone) : value);
            }
        });
        return row;
    }

    // Dates in the data file: "yyyy-MM-ddTHH:mm:ss" in the group's zone, or minutes before the start
    private void resolveDates(Map<String, Object> item, ZoneId zone) {
        for (String key : DATE_KEYS) {
            Object value = item.get(key);
            if (value instanceof Number) {
                item.put(key, startTime - Math.round(((Number) value).doubleValue() * 60000));
            } else if (value instanceof String) {
                item.put(key, parseDate((String) value, zone));
            }
        }
    }

    private static ZoneId zone(Map<String, Object> group) {
        return java.util.TimeZone.getTimeZone(String.valueOf(group.get("timezone"))).toZoneId();
    }

    private static String format(long time, ZoneId zone) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(time).atZone(zone));
    }

    private static Long parseDate(String date, ZoneId zone) {
        return date == null ? null : LocalDateTime.parse(date, DATE_FORMAT).atZone(zone).toInstant().toEpochMilli();
    }

    private static Map<String, Object> success(Object data) {
        return object("resp_code", "SUCCESS", "data", data);
    }

    // A JSON object of the given keys and values; null values are left out
    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                result.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return result;
    }

    private static Map<String, List<String>> params(String text) {
        Map<String, List<String>> result = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                result.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String first(Map<String, List<String>> params, String key) {
        return params.containsKey(key) ? params.get(key).get(0) : null;
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }
}
