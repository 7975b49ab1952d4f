package com.quarono.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's API server, which these machines can't reach: the endpoints under
 * /app/api/v1/ that ChottuApiClient calls, JSON in and out, with its state in memory. A device's
 * ref_id stands for the click that led to the install: it names a link's path. Start it with its
 * port as argument, or in-process with new ApiServer(port).start().
 */
public final class ApiServer {
    private static final String API = "/app/api/v1/";
    private static final String[] UTM = {"utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"};

    private final Gson gson = new Gson();
    private final HttpServer http;
    // All state is touched only on the server's one dispatch thread.
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<String, Map<String, Object>> links = new HashMap<>();
    private final List<Object> events = new ArrayList<>();
    private final List<Object> pings = new ArrayList<>();

    private record Reply(int status, Object body) {}

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(API, this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new ApiServer(port).start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + API);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, Object> request = gson.fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        if (request == null) request = new HashMap<>();
        Reply reply = blank(request.get("api_key"))
                ? error(401, "api_key is missing")
                : answer(endpoint, request);
        System.out.println(endpoint + " -> " + reply.status);
        byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Reply answer(String endpoint, Map<String, Object> request) {
        switch (endpoint) {
            case "retrieveDeviceId": {
                String uuid = UUID.randomUUID().toString();
                Map<String, Object> device = new HashMap<>();
                device.put("ref_id", request.get("ref_id"));
                device.put("data", request.get("data"));
                devices.put(uuid, device);
                return ok(Map.of("status", "success", "uuid", uuid));
            }
            case "create_link": {
                Object destination = request.get("destination_url");
                Object domain = request.get("domain");
                if (blank(destination) || blank(domain)) {
                    return error(400, "destination_url and domain are required");
                }
                Object selected = request.get("selected_path");
                String path = blank(selected) ? UUID.randomUUID().toString().substring(0, 8) : selected.toString();
                String shortUrl = "https://" + domain + "/" + path;
                if (links.containsKey(shortUrl)) return error(409, "path " + path + " is already taken on " + domain);
                Map<String, Object> link = new HashMap<>(request);
                link.remove("api_key");
                link.remove("sig");
                link.put("path", path);
                link.put("short_url", shortUrl);
                links.put(shortUrl, link);
                Map<String, Object> created = new HashMap<>();
                created.put("short_url", shortUrl);
                created.put("link_name", link.get("link_name"));
                created.put("destination_url", destination);
                return ok(created);
            }
            case "resolve": {
                Map<String, Object> link = links.get(String.valueOf(request.get("short_url")));
                if (link == null) return error(404, "no link " + request.get("short_url"));
                return ok(Map.of("short_url", link.get("short_url"),
                        "destination_url", link.get("destination_url"),
                        "clicked_short_url", request.get("short_url")));
            }
            case "getAnyDeferredDeeplinks": {
                Map<String, Object> link = clickedLink(request.get("device_uuid"));
                if (link == null) return ok(Map.of());
                return ok(Map.of("destination_url", link.get("destination_url"),
                        "clicked_short_url", link.get("short_url")));
            }
            case "attribution": {
                Map<String, Object> link = clickedLink(request.get("device_id"));
                if (link == null) return ok(Map.of("match_found", false));
                Map<String, Object> match = new HashMap<>();
                match.put("match_found", true);
                match.put("match_type", "referrer");
                match.put("attribution_type", "install");
                match.put("clicked_short_url", link.get("short_url"));
                match.put("short_url", link.get("short_url"));
                match.put("destination_url", link.get("destination_url"));
                StringBuilder withUtm = new StringBuilder(link.get("destination_url").toString());
                char separator = withUtm.indexOf("?") < 0 ? '?' : '&';
                for (String utm : UTM) {
                    if (blank(link.get(utm))) continue;
                    match.put(utm, link.get(utm));
                    withUtm.append(separator).append(utm).append('=')
                            .append(URLEncoder.encode(link.get(utm).toString(), StandardCharsets.UTF_8));
                    separator = '&';
                }
                match.put("destination_with_utm", withUtm.toString());
                return ok(match);
            }
            case "events/batch": {
                if (!(request.get("batch") instanceof List)) return error(400, "batch must be a list");
                List<?> batch = (List<?>) request.get("batch");
                events.addAll(batch);
                return ok(Map.of("status", "success", "processed", batch.size(), "errors", List.of()));
            }
            case "device_ping":
                pings.add(request);
                return ok(Map.of("status", "success"));
            default:
                return error(404, "no endpoint " + endpoint);
        }
    }

    /** The link whose path the device's ref_id names, or null. */
    private Map<String, Object> clickedLink(Object deviceId) {
        Map<String, Object> device = devices.get(String.valueOf(deviceId));
        if (device == null || blank(device.get("ref_id"))) return null;
        for (Map<String, Object> link : links.values()) {
            if (link.get("path").equals(device.get("ref_id"))) return link;
        }
        return null;
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, Map.of("message", message));
    }
}
