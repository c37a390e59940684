/*
 * Stand-in for a school's timetable server, which cannot be had here: a small JSON-RPC server
 * (POST /WebUntis/jsonrpc.do?school=NAME) that answers the calls of at.rala.untis from the data
 * file beside it (timetable.json). HTTPS on 127.0.0.1:443; the host names reach it through
 * stubs/server/hosts (-Djdk.net.hosts.file), its key store is javax.net.ssl.keyStore.
 */
package timetable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers JSON-RPC calls over HTTPS on the loopback address, port 443. main loads the schools
 * array from a JSON file, builds a TLS context from the PKCS12 key store named by system
 * properties, and sends requests under /WebUntis/jsonrpc.do to handle. handle parses the body,
 * takes the school from the school query parameter and gets the answer from call; an RpcError
 * becomes a JSON-RPC error object, and the HTTP status stays 200 either way. authenticate stores
 * the school and user in the shared sessions map under a random id, sent back as the JSESSIONID
 * cookie. Every other method needs that cookie to name a session of the same school.
 */
public class TimetableServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    /** The element types of getTimetable (1 class, 2 teacher, 3 subject, 4 room) and the lesson fields they match. */
    private static final String[] TYPE_FIELDS = {null, "class", "teacher", "subject", "room"};

    private final JsonArray schools;
    /** Open sessions: their id to the school and the user. */
    private final Map<String, JsonObject[]> sessions = new ConcurrentHashMap<>();

    TimetableServer(JsonArray schools) {
        this.schools = schools;
    }

    public static void main(String[] args) throws Exception {
        String dataFile = System.getProperty("timetable.data", "stubs/server/timetable.json");
        JsonArray schools;
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            schools = new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("schools");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/WebUntis/jsonrpc.do", new TimetableServer(schools)::handle);
        server.start();
        System.out.println("timetable server on https://127.0.0.1:443/WebUntis/jsonrpc.do");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", request.get("id"));
        try {
            JsonObject params = request.has("params") && request.get("params").isJsonObject()
                    ? request.getAsJsonObject("params") : new JsonObject();
            response.add("result", call(school(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Cookie"),
                    request.get("method").getAsString(), params, exchange));
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            response.add("error", error);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String school(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("school=")) {
                    return URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private JsonElement call(String schoolName, String cookie, String method, JsonObject params,
                             HttpExchange exchange) throws RpcError {
        JsonObject school = null;
        for (JsonElement s : schools) {
            if (s.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(schoolName)) {
                school = s.getAsJsonObject();
            }
        }
        if (school == null) {
            throw new RpcError(-8500, "invalid schoolname");
        }
        if (method.equals("authenticate")) {
            return authenticate(school, params, exchange);
        }
        JsonObject[] session = sessionOf(cookie);
        if (session == null || session[0] != school) {
            throw new RpcError(-8520, "not authenticated");
        }
        switch (method) {
            case "logout":
                sessions.values().remove(session);
                return null;
            case "getKlassen":
                return school.get("classes");
            case "getTeachers":
                if (!session[1].get("mayListTeachers").getAsBoolean()) {
                    throw new RpcError(-8509, "no right for getTeachers()");
                }
                return school.get("teachers");
            case "getSubjects":
                return school.get("subjects");
            case "getRooms":
                return school.get("rooms");
            case "getTimetable":
                return timetable(school, params);
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private JsonElement authenticate(JsonObject school, JsonObject params, HttpExchange exchange) throws RpcError {
        for (JsonElement u : school.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("user").equals(params.get("user")) && user.get("password").equals(params.get("password"))) {
                String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                sessions.put(sessionId, new JsonObject[]{school, user});
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/WebUntis");
                JsonObject result = new JsonObject();
                result.addProperty("sessionId", sessionId);
                result.add("personType", user.get("personType"));
                result.add("personId", user.get("personId"));
                result.addProperty("klasseId", user.has("klasseId") ? user.get("klasseId").getAsLong() : 0);
                return result;
            }
        }
        throw new RpcError(-8504, "bad credentials");
    }

    private JsonObject[] sessionOf(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    /**
     * The lessons of one element on each day from startDate to endDate (yyyyMMdd, today when
     * missing), with code "cancelled" on the dates a lesson is cancelled.
     */
    private JsonArray timetable(JsonObject school, JsonObject params) {
        long id = params.get("id").getAsLong();
        int type = params.get("type").getAsInt();
        LocalDate start = params.has("startDate") ? LocalDate.parse(params.get("startDate").getAsString(), DATE) : LocalDate.now();
        LocalDate end = params.has("endDate") ? LocalDate.parse(params.get("endDate").getAsString(), DATE) : start;
        JsonArray result = new JsonArray();
        // Only element types 1 to 4 are served. Any other type, such as 5, which WebUntis uses for
        // students, gives an empty list here.
        if (type < 1 || type >= TYPE_FIELDS.length) {
            return result;
        }
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            JsonElement day = new Gson().toJsonTree(Long.parseLong(date.format(DATE)));
            for (JsonElement l : school.getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                if (lesson.get(TYPE_FIELDS[type]).getAsLong() != id
                        || lesson.get("weekday").getAsInt() != date.getDayOfWeek().getValue()) {
                    continue;
                }
                JsonObject element = new JsonObject();
                element.add("id", lesson.get("id"));
                element.add("date", day);
                element.add("startTime", lesson.get("start"));
                element.add("endTime", lesson.get("end"));
                element.add("kl", embedded(lesson.get("class")));
                element.add("te", embedded(lesson.get("teacher")));
                element.add("su", embedded(lesson.get("subject")));
                element.add("ro", embedded(lesson.get("room")));
                element.addProperty("lstype", "ls");
                if (lesson.has("cancelled") && lesson.getAsJsonArray("cancelled").contains(day)) {
                    element.addProperty("code", "cancelled");
                }
                result.add(element);
            }
        }
        return result;
    }

    private static JsonArray embedded(JsonElement id) {
        JsonObject element = new JsonObject();
        element.add("id", id);
        JsonArray list = new JsonArray();
        list.add(element);
        return list;
    }

    private static class RpcError extends Exception {
        final long code;

        RpcError(long code, String message) {
            super(message);
            this.code = code;
        }
    }
}
