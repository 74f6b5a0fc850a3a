/*
 * Serves everything from one synchronized handler in this stub: a login with a new name creates
 * that account, each login adds a UUID token that is never removed, every /api/ route needs one of
 * those tokens in x-access-token, and any runtime exception while handling a request gives status
 * 400 with errCode 400.
 */
package com.brisaria.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's web API (webapi/TBWebApiManager): accounts, config, profile, driving
 * records, pillow info and massage routines, kept in memory while it runs. Start it with
 * start(port) or from main(port); point the app at it with -Dbrisaria.domain=http://127.0.0.1:PORT.
 */
public class TBWebApiServer {
    private static final String[] TOTALS = {"distance", "drivingTime", "relyingTime", "massageTime",
            "heatingTime", "callingTime"};
    private static final String[] LISTS = {"relyingDetail", "massageDetail", "heatingDetail",
            "callingDetail", "locations", "sharpTurns"};

    private static class Account {
        String name;
        String password;
        String userid;
        String joinDate;
        List<JSONObject> records = new ArrayList<>();
        Map<String, JSONObject> pillows = new HashMap<>();
        String massageRoutines;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private int showGuessLogin = 1;
    private int showDrivingRecord = 1;
    private HttpServer server;

    public void setShowGuessLogin(int showGuessLogin) {
        this.showGuessLogin = showGuessLogin;
    }

    public void setShowDrivingRecord(int showDrivingRecord) {
        this.showDrivingRecord = showDrivingRecord;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        TBWebApiServer s = new TBWebApiServer();
        s.start(Integer.parseInt(args[0]));
        System.out.println("TBWebApiServer on http://127.0.0.1:" + s.getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> form = readForm(ex);
            Account account = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("x-access-token")));
            if (route.equals("POST /auth/login")) {
                out = login(form.get("account"), form.get("password"));
            } else if (route.equals("GET /auth/config")) {
                out = ok();
                out.put("showGuessLogin", showGuessLogin);
                out.put("showDrivingRecord", showDrivingRecord);
            } else if (!route.contains(" /api/")) {
                status = 404;
                out = failure(404);
            } else if (account == null) {
                status = 401;
                out = failure(401);
            } else {
                out = api(route, account, form);
                if (out == null) {
                    status = 404;
                    out = failure(404);
                }
            }
        } catch (RuntimeException e) {
            // a missing or malformed field, or a salt that does not match
            status = 400;
            out = failure(400);
        }
        byte[] body = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject login(String name, String password) {
        if (name == null || name.isEmpty() || password == null) {
            return failure(1);
        }
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account();
            account.name = name;
            account.password = password;
            account.userid = String.valueOf(accounts.size() + 1);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            account.joinDate = format.format(new Date());
            accounts.put(name, account);
        } else if (!account.password.equals(password)) {
            return failure(1);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JSONObject out = ok();
        out.put("token", token);
        out.put("userid", account.userid);
        return out;
    }

    private JSONObject api(String route, Account account, Map<String, String> form) {
        JSONObject out = ok();
        switch (route) {
            case "GET /api/friend/friendDetail":
                out.put("account", account.name);
                out.put("userid", account.userid);
                out.put("joinDate", account.joinDate);
                for (String key : TOTALS) {
                    out.put(total(key), 0);
                }
                int highest = 0, sharpTurns = 0;
                for (JSONObject record : account.records) {
                    for (String key : TOTALS) {
                        out.put(total(key), out.getIntValue(total(key)) + record.getIntValue(key));
                    }
                    highest = Math.max(highest, record.getIntValue("highestSpeed"));
                    sharpTurns += record.getJSONArray("sharpTurns").size();
                }
                out.put("historyHighestSpeed", highest);
                out.put("totalSharpTurns", sharpTurns);
                return out;
            case "POST /api/drivingRecord/drivingRecord":
                JSONObject record = new JSONObject();
                for (String key : TOTALS) {
                    record.put(key, Integer.parseInt(form.get(key)));
                }
                record.put("highestSpeed", Integer.parseInt(form.get("highestSpeed")));
                for (String key : LISTS) {
                    record.put(key, JSON.parseArray(form.get(key)));
                }
                for (String key : new String[]{"startDate", "endDate", "startLocation", "endLocation"}) {
                    record.put(key, form.get(key));
                }
                // the app's own salt: drivingTime + distance - 1235 + 9877
                int salt = record.getIntValue("drivingTime") + record.getIntValue("distance") - 1235 + 9877;
                if (Integer.parseInt(form.get("salt")) != salt) {
                    throw new IllegalArgumentException("salt");
                }
                account.records.add(record);
                return out;
            case "GET /api/drivingRecord/drivingRecord":
                out.put("recordsList", new JSONArray(new ArrayList<Object>(account.records)));
                return out;
            case "POST /api/pillow/myPillow":
                String index = form.remove("pillowIndex");
                if (!"0".equals(index) && !"1".equals(index)) {
                    throw new IllegalArgumentException("pillowIndex");
                }
                JSONObject pillow = new JSONObject();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    pillow.put(e.getKey(), e.getKey().equals("pillowID") ? e.getValue() : Integer.parseInt(e.getValue()));
                }
                account.pillows.put(index.equals("0") ? "main" : "second", pillow);
                return out;
            case "GET /api/pillow/myPillow":
                for (String side : new String[]{"main", "second"}) {
                    out.put(side + "PillowID", "");
                    JSONObject stored = account.pillows.get(side);
                    if (stored != null) {
                        for (Map.Entry<String, Object> e : stored.entrySet()) {
                            out.put(side + "P" + e.getKey().substring(1), e.getValue());
                        }
                    }
                }
                return out;
            case "POST /api/pillow/massageRoutines":
                account.massageRoutines = form.get("massageRoutines");
                return out;
            case "GET /api/pillow/massageRoutines":
                out.put("massageRoutines", account.massageRoutines);
                return out;
            default:
                return null;
        }
    }

    private static String total(String key) {
        return "total" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Scanner scanner = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject ok() {
        JSONObject out = new JSONObject(true);
        out.put("success", 1);
        out.put("errCode", 0);
        return out;
    }

    private static JSONObject failure(int errCode) {
        JSONObject out = new JSONObject(true);
        out.put("success", 0);
        out.put("errCode", errCode);
        return out;
    }
}
