// Stand-in for the fleet tracking server that the app talks to (its pages under /Android/), which
// can't be had here. It answers the seven pages the app posts to, computing each reply from the
// request and a data file that it reads anew for every request (see sample-data.txt for its lines).
// Run: java stubs/trackserver/TrackServer.java <port, 0 for a free one> <data file>
// It prints "TrackServer listening on <port>"; point the app at it with the JVM's own setting
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, which routes every host's requests here.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackServer {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path dataFile;
    final List<String[]> users = new ArrayList<>();      // name, password, group
    final List<String[]> landmarks = new ArrayList<>();  // the 20 fields of GetLandmark.php
    final List<String[]> cars = new ArrayList<>();       // the 11 fields of GetCarinfo.php
    final List<String[]> records = new ArrayList<>();    // the 16 fields of RealTimePhone.php
    final List<String[]> places = new ArrayList<>();     // name, lat, lon

    TrackServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        TrackServer data = new TrackServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Android/", data::handle);
        server.start();
        System.out.println("TrackServer listening on " + server.getAddress().getPort());
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        int code = 200;
        try {
            load();
            reply = answer(page, form);
        } catch (RuntimeException e) {
            code = 500;
            reply = "ERROR " + e + "\n";
        }
        if (reply == null) {
            code = 404;
            reply = "no page " + page + "\n";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void load() throws IOException {
        users.clear();
        landmarks.clear();
        cars.clear();
        records.clear();
        places.clear();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            int space = line.indexOf(' ');
            if (line.startsWith("#") || space < 0) continue;
            String rest = line.substring(space + 1).trim();
            switch (line.substring(0, space)) {
                case "user": users.add(rest.split("#", -1)); break;
                case "landmark": landmarks.add(rest.split("#", -1)); break;
                case "car": cars.add(rest.split("#", -1)); break;
                case "record": records.add(rest.split(";", -1)); break;
                case "place": places.add(rest.split("#", -1)); break;
            }
        }
    }

    String answer(String page, Map<String, String> form) {
        if (page.equals("Test.php")) {
            return "Nives".equals(form.get("Data")) ? "CMASTERDATA\n" : "NODATA\n";
        }
        String group = null;
        for (String[] user : users) {
            if (user[0].equals(form.get("User")) && user[1].equals(form.get("Pwd"))) group = user[2];
        }
        if (group == null) {
            return "USERFAIL\n";
        }
        StringBuilder reply = new StringBuilder("CMASTERDATA\n");
        switch (page) {
            case "CheckUser.php":
                return "USEROK\n" + group + "\n";
            case "GetLandmark.php":
                for (String[] lm : landmarks) {
                    if (lm[14].equals(group)) reply.append(String.join("#", lm)).append('\n');
                }
                return reply.toString();
            case "GetCarinfo.php":
                for (String[] car : cars) {
                    if (car[0].equals(group)) reply.append(String.join("#", car)).append('\n');
                }
                return reply.toString();
            case "RealTimePhone.php": {
                Map<String, String[]> newest = new LinkedHashMap<>();
                for (String[] rec : records) {
                    String[] known = newest.get(rec[1]);
                    if (rec[0].equals(group) && (known == null || time(rec).isAfter(time(known)))) newest.put(rec[1], rec);
                }
                for (String[] rec : newest.values()) reply.append(String.join(";", rec)).append('\n');
                return reply.toString();
            }
            case "GetTecho2.php": {
                LocalDateTime start = LocalDateTime.parse(form.get("WhatStartTime"), TIME);
                List<String[]> day = new ArrayList<>();
                for (String[] rec : records) {
                    LocalDateTime t = time(rec);
                    if (rec[0].equals(group) && (rec[0] + rec[1]).equals(form.get("WhatTable"))
                            && !t.isBefore(start) && t.isBefore(start.plusHours(24))) day.add(rec);
                }
                day.sort((a, b) -> time(a).compareTo(time(b)));
                for (String[] rec : day) reply.append(String.join(";", rec)).append('\n');
                return reply.toString();
            }
            case "GetGis.php": {
                double lat = Double.parseDouble(form.get("Lat"));
                double lon = Double.parseDouble(form.get("Lon"));
                String nearest = "";
                double best = Double.MAX_VALUE;
                for (String[] place : places) {
                    double d = Math.hypot(Double.parseDouble(place[1]) - lat, Double.parseDouble(place[2]) - lon);
                    if (d < best) {
                        best = d;
                        nearest = place[0];
                    }
                }
                return nearest;
            }
        }
        return null;
    }

    static LocalDateTime time(String[] record) {
        return LocalDateTime.parse(record[10], TIME);
    }
}
