/*
 * Stand-in for the portal web service, which can't be had here: a small working replacement for
 * running and trying the app on this machine. Not part of the app.
 *
 * Run: java stubs/PortalStub.java PORT [REFUSED_DEVICE ...]
 * Point the app's portal5endpoint setting at http://127.0.0.1:PORT/webservices/
 *
 * It serves /webservices/eventregistration, prints one line per event with its query values, and
 * keeps each device's safeguard: SAFEGUARDSTART with a timeout stores its end, without one it
 * answers the running safeguard's time left; SAFEGUARDSTOP and SAFEGUARDALARM end it. A device
 * named on the command line gets status 403 with SAFEGUARD NOT SET FOR ACCOUNT for safeguard calls.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PortalStub {

    private static final Map<String, Long> safeguardEnds = new HashMap<>();
    private static List<String> refusedDevices;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        refusedDevices = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webservices/eventregistration", PortalStub::handle);
        server.start();
        System.out.println("Portal stub listening on http://127.0.0.1:" + port + "/webservices/");
    }

    private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        System.out.println("EVENT " + query);

        String event = query.getOrDefault("event", "");
        String device = query.getOrDefault("device", "");
        int status = 200;
        String body = "OK";
        if (event.startsWith("SAFEGUARD") && refusedDevices.contains(device)) {
            status = 403;
            body = "SAFEGUARD NOT SET FOR ACCOUNT";
        } else if (event.equals("SAFEGUARDSTART")) {
            if (query.containsKey("timeout")) {
                safeguardEnds.put(device, System.currentTimeMillis() + Long.parseLong(query.get("timeout")));
            }
            Long end = safeguardEnds.get(device);
            long left = end == null ? 0 : Math.max(0, end - System.currentTimeMillis());
            body = end == null ? "{\"Type\":\"SAFEGUARD\",\"Value\":\"STOP\"}" : "{\"Type\":\"SAFEGUARD\",\"Value\":\"" + left + "\"}";
        } else if (event.equals("SAFEGUARDSTOP") || event.equals("SAFEGUARDALARM")) {
            safeguardEnds.remove(device);
            if (event.equals("SAFEGUARDSTOP")) body = "{\"Type\":\"SAFEGUARD\",\"Value\":\"STOP\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
