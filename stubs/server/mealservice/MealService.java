/*
 * Stand-in for Snap A Meal's web service, which can't be had here. It takes the app's form posts
 * and answers with the JSON arrays the app reads, keeping users, unit choices, meal images and
 * readings in memory. A meal's calories are rated by people on the real service; here the
 * operator sets each user's five nutrition totals, and the latest version, through POST /operator.
 * Run alone: java stubs/server/mealservice/MealService.java [port]
 */
package mealservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MealService {

    public static final int DEFAULT_PORT = 8642;
    static final String[] NUTRIENTS = {"fat", "proteins", "crabs", "calories", "prev_calories"};

    static class User {
        String uid, firstname, email, mobile, countryCode;
        String[] units = {"mg/dl", "mmHg", "kg", "cm"};
        String[] nutrition = {"0", "0", "0", "0", "0"};
    }

    /** A posted meal: its form fields and the decoded JPEG. */
    public static class Meal {
        public final Map<String, String> fields;
        public final byte[] image;

        Meal(Map<String, String> fields, byte[] image) {
            this.fields = fields;
            this.image = image;
        }
    }

    final List<User> users = new ArrayList<User>();
    public final List<Meal> meals = new ArrayList<Meal>();
    /** Bulk-synced readings, each split on ':' as the app sends it, device key last. */
    public final List<String[]> readings = new ArrayList<String[]>();
    int latestVersion = 1;
    private HttpServer server;

    /** Answers one form post to path; null for an unknown path. */
    public synchronized String handle(String path, Map<String, String> form) {
        User user = null;
        for (User u : users) {
            if (u.uid.equals(form.get("uid"))) {
                user = u;
            }
        }
        switch (path) {
            case "/login":
                for (User u : users) {
                    if (u.mobile.equals(form.get("mobile")) && u.countryCode.equals(form.get("country_code"))) {
                        return userReply(u);
                    }
                }
                return json("not_registered");
            case "/register":
                for (User u : users) {
                    if (u.email.equalsIgnoreCase(form.get("email"))
                            || (u.mobile.equals(form.get("mobile")) && u.countryCode.equals(form.get("country_code")))) {
                        return json("cannot_register");
                    }
                }
                User created = new User();
                created.uid = String.valueOf(users.size() + 1);
                created.firstname = form.get("firstname");
                created.email = form.get("email");
                created.mobile = form.get("mobile");
                created.countryCode = form.get("country_code");
                users.add(created);
                return userReply(created);
            case "/units":
                if (user == null) {
                    return json("0");
                }
                List<String> units = new ArrayList<String>();
                units.add(user.uid);
                for (int i = 0; i < 4; i++) {
                    units.add(String.valueOf(i + 1));
                    units.add(user.units[i]);
                }
                return json(units.toArray(new String[0]));
            case "/graph":
                if (user == null) {
                    return json("0");
                }
                List<String> graph = new ArrayList<String>();
                graph.add("graph");
                for (int i = 0; i < NUTRIENTS.length; i++) {
                    graph.add(NUTRIENTS[i]);
                    graph.add(user.nutrition[i]);
                }
                return json(graph.toArray(new String[0]));
            case "/app_update":
                int posted = Integer.parseInt(form.get("app_update"));
                return json("app_update", latestVersion > posted
                        ? "Version " + latestVersion + " of Snap A Meal is out. Please update."
                        : "Snap A Meal is up to date.");
            case "/insert":
                Map<String, String> fields = new HashMap<String, String>(form);
                byte[] image = Base64.getMimeDecoder().decode(fields.remove("image"));
                meals.add(new Meal(fields, image));
                return json("data_inserted");
            case "/sync":
                StringBuilder keys = new StringBuilder();
                int number = Integer.parseInt(form.get("number"));
                for (int i = 0; i < number; i++) {
                    String[] reading = form.get("param" + i).split(":");
                    readings.add(reading);
                    keys.append(":-").append(reading[reading.length - 1]);
                }
                return json("synced", keys.toString());
            case "/operator":
                if (form.containsKey("latest_version")) {
                    latestVersion = Integer.parseInt(form.get("latest_version"));
                }
                if (form.containsKey("uid")) {
                    if (user == null) {
                        return json("0");
                    }
                    for (int i = 0; i < NUTRIENTS.length; i++) {
                        user.nutrition[i] = String.valueOf(Integer.parseInt(form.getOrDefault(NUTRIENTS[i], "0")));
                    }
                }
                return json("saved");
            default:
                return null;
        }
    }

    /** pid, firstname, lastname, dob, yob, sex, phone_m, email, uid, then four dcsmid/units pairs. */
    private static String userReply(User u) {
        return json(u.uid, u.firstname, "", "0", "0", "", u.mobile, u.email, u.uid,
                "1", u.units[0], "2", u.units[1], "3", u.units[2], "4", u.units[3]);
    }

    static String json(String... items) {
        StringBuilder sb = new StringBuilder("[");
        for (String item : items) {
            sb.append(sb.length() > 1 ? ",\"" : "\"");
            for (char ch : item.toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20 || ch > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            sb.append('"');
        }
        return sb.append(']').toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    public static MealService start(int port) throws IOException {
        MealService service = new MealService();
        service.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        service.server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply;
            int status = 200;
            try {
                reply = service.handle(exchange.getRequestURI().getPath(), parseForm(body));
                if (reply == null) {
                    status = 404;
                    reply = json("0");
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = json("0");
            }
            byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        service.server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Snap A Meal web service stand-in on http://localhost:" + port + "/");
    }
}
