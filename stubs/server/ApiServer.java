/*
 * Stand-in for the app's server, so that the app and its tests run on this machine. JDK only; its
 * data are the files beside it. Run from the project's root: java stubs/server/ApiServer.java [port]
 * (8080 by default, the port of the app's server_url).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {

    private static final Path DATA = Paths.get("stubs", "server");

    /** The city ids that change_city was given, in order. */
    public static final List<Integer> changedCities = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/countries", exchange ->
                send(exchange, 200, "{\"data\":{\"list\":" + Files.readString(DATA.resolve("countries.json")) + "}}"));
        server.createContext("/cities", ApiServer::cities);
        server.createContext("/change_city", ApiServer::changeCity);
        server.createContext("/flags/", exchange -> {
            Path flag = DATA.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(flag)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(flag));
            } else {
                send(exchange, 404, "{\"message\":\"No such flag\"}");
            }
        });
        server.start();
        System.out.println("ApiServer on http://localhost:" + port + "/");
        return server;
    }

    /** POST form "country" (an iso code) and "city_type": that country's cities from cities.txt. */
    private static void cities(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        String country = form.get("country");
        StringBuilder list = new StringBuilder();
        for (String line : Files.readAllLines(DATA.resolve("cities.txt"))) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[0].equals(country)) {
                list.append(list.length() == 0 ? "" : ",")
                        .append("{\"id\":").append(parts[1]).append(",\"value\":\"").append(parts[2]).append("\"}");
            }
        }
        if (list.length() == 0) {
            send(exchange, 404, "{\"message\":\"Unknown country: " + country + "\"}");
        } else {
            send(exchange, 200, "{\"data\":[" + list + "]}");
        }
    }

    /** GET ?city_id=N: records the user's new city. */
    private static void changeCity(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.matches("city_id=\\d+")) {
            send(exchange, 400, "{\"message\":\"city_id is missing\"}");
            return;
        }
        int cityId = Integer.parseInt(query.substring("city_id=".length()));
        changedCities.add(cityId);
        System.out.println("City changed to " + cityId);
        send(exchange, 200, "{\"data\":{\"city_id\":" + cityId + "}}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
