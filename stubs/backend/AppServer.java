// Stand-in for the app's server (backend.example and the picture and portal hosts), which can't
// be had here. It keeps users, codes, invites and messages in memory and listens on
// 127.0.0.1:80; stubs/hosts points the code's hosts at it. Values arrive form-encoded and, but
// for the Base64 image, URL-encoded once more by the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

    private static final int PAGE_SIZE = 10;
    private static HttpServer httpServer;

    private static class User {
        String uid, phone, country, name = "", age = "", sex = "", city = "", teaser = "", interest = "", quiet = "0", pushID;
        byte[] image;
        long beamEnd;

        boolean hasProfile() {
            return name.length() > 0;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> uidByPhone = new HashMap<String, String>();
    private final Map<String, String> codeByPhone = new HashMap<String, String>();
    private final Set<String> verifiedPhones = new HashSet<String>();
    private final Map<String, List<String>> pendingRequests = new HashMap<String, List<String>>();
    private final Map<String, List<String>> pendingResponses = new HashMap<String, List<String>>();
    private final List<String[]> messages = new ArrayList<String[]>();

    /** Starts the server once in this JVM; where another copy already holds the port, that one serves. */
    public static synchronized void start() throws IOException {
        if (httpServer != null) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            final AppServer appServer = new AppServer();
            server.createContext("/", exchange -> appServer.handle(exchange));
            server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "app-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            httpServer = server;
        } catch (BindException e) {
            System.out.println("app server: port 80 is already served in this JVM");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = "".getBytes();
        int status = 200;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.startsWith("/userimages/") && path.endsWith(".jpg")) {
                byte[] image = userImage(path.substring("/userimages/".length(), path.length() - 4));
                if (image == null) {
                    status = 404;
                } else {
                    body = image;
                    type = "image/jpeg";
                }
            } else if (path.startsWith("/verify")) {
                String query = exchange.getRequestURI().getQuery();
                String code = query != null && query.startsWith("code=") ? query.substring(5) : "";
                body = (verifyLink(code) ? "Your number is verified." : "Unknown code.").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.endsWith(".php")) {
                Map<String, String> params = readForm(exchange.getRequestBody());
                body = answer(path.substring(1, path.length() - 4), params).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : buffer.toString(StandardCharsets.ISO_8859_1).split("&")) {
            int cut = pair.indexOf('=');
            if (cut > 0) {
                String key = URLDecoder.decode(pair.substring(0, cut), StandardCharsets.ISO_8859_1);
                String value = URLDecoder.decode(pair.substring(cut + 1), StandardCharsets.ISO_8859_1);
                // The app URL-encodes its values before the form encoding, all but the Base64 image.
                params.put(key, key.equals("image") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized String answer(String call, Map<String, String> p) throws JSONException {
        User user = users.get(p.get("userid"));
        switch (call) {
            case "setVerifyCode":
                codeByPhone.put(p.get("phone"), p.get("code"));
                verifiedPhones.remove(p.get("phone"));
                return "OK";
            case "checkVerifyCode":
                boolean verified = verifiedPhones.contains(p.get("phone")) && p.get("code") != null && p.get("code").equals(codeByPhone.get(p.get("phone")));
                return new JSONObject().put("verified", verified ? "1" : "0").toString();
            case "registerUser":
                return registerUser(p.get("phone"), p.get("country"));
            case "getProfile":
                JSONArray profile = new JSONArray();
                if (user != null && user.hasProfile()) {
                    profile.put(listEntry(user).put("city", user.city));
                }
                return profile.toString();
            case "queryUsers":
                return queryUsers(user, p);
            case "getMainData":
                if (user == null) {
                    return "ERROR";
                }
                return new JSONObject().put("requests", deliver(pendingRequests, user)).put("responses", deliver(pendingResponses, user)).toString();
            case "getMessages":
                return getMessages(user, p);
            default:
                break;
        }
        if (user == null) {
            return "ERROR";
        }
        switch (call) {
            case "updateProfile":
                if (p.containsKey("image")) {
                    user.image = Base64.getMimeDecoder().decode(p.get("image"));
                } else {
                    user.name = p.get("name");
                    user.age = p.get("age");
                    user.city = p.get("city");
                    user.sex = p.get("sex");
                }
                return "OK";
            case "setTeaser":
                user.teaser = "NULL".equals(p.get("teaser")) ? "" : p.get("teaser");
                user.interest = "NULL".equals(p.get("interest")) ? "" : p.get("interest");
                return "OK";
            case "setQuiet":
                user.quiet = p.get("quiet");
                return "OK";
            case "setPushID":
                user.pushID = p.get("pushid");
                return "OK";
            case "setInviteRequest":
                return addPending(pendingRequests, p.get("recipient"), user);
            case "setConfirmRequest":
                return addPending(pendingResponses, p.get("recipient"), user);
            case "setMessage":
                messages.add(new String[]{String.valueOf(messages.size() + 1), user.uid, p.get("message")});
                return "OK";
            case "beamUserUp":
                user.beamEnd = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
                return "OK;" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(user.beamEnd));
            default:
                return "ERROR";
        }
    }

    private String registerUser(String phone, String country) throws JSONException {
        String uid = uidByPhone.get(phone);
        if (uid == null) {
            User user = new User();
            user.uid = uid = String.valueOf(users.size() + 1);
            user.phone = phone;
            users.put(uid, user);
            uidByPhone.put(phone, uid);
        }
        User user = users.get(uid);
        user.country = country;
        if (!user.hasProfile()) {
            return new JSONObject().put("state", "NEW").put("uid", uid).toString();
        }
        JSONObject data = new JSONObject().put("uid", uid).put("name", user.name).put("age", user.age).put("sex", user.sex)
                .put("city", user.city).put("teaser", user.teaser).put("interest", user.interest).put("quiet", user.quiet);
        return new JSONObject().put("state", "OLD").put("data", data).toString();
    }

    private synchronized boolean verifyLink(String code) {
        boolean found = false;
        for (Map.Entry<String, String> entry : codeByPhone.entrySet()) {
            if (entry.getValue().equals(code)) {
                verifiedPhones.add(entry.getKey());
                found = true;
            }
        }
        return found;
    }

    private synchronized byte[] userImage(String uid) {
        User user = users.get(uid);
        return user == null ? null : user.image;
    }

    private String queryUsers(User self, Map<String, String> p) throws JSONException {
        List<User> found = new ArrayList<User>();
        long now = System.currentTimeMillis();
        for (User user : users.values()) {
            if (user != self && user.hasProfile() && !"1".equals(user.quiet) && matches(user, p)) {
                // Beamed users go first, the others keep their order.
                found.add(user.beamEnd > now ? countBeamed(found, now) : found.size(), user);
            }
        }
        int offset = isNil(p.get("expected")) ? 0 : new JSONArray(p.get("expected")).getInt(0);
        JSONArray payload = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + PAGE_SIZE; i++) {
            payload.put(listEntry(found.get(i)).put("city", found.get(i).city));
        }
        return new JSONObject().put("nextExpect", new JSONArray().put(offset + payload.length())).put("payload", payload).toString();
    }

    private static int countBeamed(List<User> found, long now) {
        int count = 0;
        while (count < found.size() && found.get(count).beamEnd > now) {
            count++;
        }
        return count;
    }

    private String getMessages(User self, Map<String, String> p) throws JSONException {
        int lastID = isNil(p.get("lastid")) ? 0 : Integer.parseInt(p.get("lastid"));
        JSONArray found = new JSONArray();
        for (String[] message : messages) {
            User sender = users.get(message[1]);
            if (Integer.parseInt(message[0]) > lastID && (sender == self || matches(sender, p))) {
                found.put(new JSONObject().put("userid", sender.uid).put("username", sender.name).put("message", message[2]));
            }
        }
        return new JSONObject().put("lastID", String.valueOf(Math.max(lastID, messages.size()))).put("messageArray", found).toString();
    }

    private static boolean isNil(String value) {
        return value == null || value.length() == 0 || value.equalsIgnoreCase("nil");
    }

    /** Each filter value that is not "nil" must match: country, city and sex ignoring case, age within the range, interest within theirs. */
    private static boolean matches(User user, Map<String, String> p) {
        if (!isNil(p.get("country")) && !p.get("country").equalsIgnoreCase(user.country)) {
            return false;
        }
        if (!isNil(p.get("city")) && !p.get("city").equalsIgnoreCase(user.city)) {
            return false;
        }
        if (!isNil(p.get("sex")) && !p.get("sex").equalsIgnoreCase(user.sex)) {
            return false;
        }
        if (!isNil(p.get("interest")) && !user.interest.toLowerCase().contains(p.get("interest").toLowerCase())) {
            return false;
        }
        int age = toNumber(user.age, -1);
        return age >= toNumber(p.get("agefrom"), Integer.MIN_VALUE) && age <= toNumber(p.get("ageto"), Integer.MAX_VALUE);
    }

    private static int toNumber(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String addPending(Map<String, List<String>> pending, String recipient, User sender) {
        if (!users.containsKey(recipient)) {
            return "ERROR";
        }
        pending.computeIfAbsent(recipient, key -> new ArrayList<String>()).add(sender.uid);
        return "OK";
    }

    /** Hands out what waits for the user, each entry once. */
    private JSONArray deliver(Map<String, List<String>> pending, User user) throws JSONException {
        JSONArray entries = new JSONArray();
        List<String> waiting = pending.remove(user.uid);
        for (String uid : waiting == null ? new ArrayList<String>() : waiting) {
            entries.put(listEntry(users.get(uid)).put("phone", users.get(uid).phone));
        }
        return entries;
    }

    private static JSONObject listEntry(User user) throws JSONException {
        return new JSONObject().put("uid", user.uid).put("name", user.name).put("teaser", user.teaser).put("interest", user.interest);
    }
}
