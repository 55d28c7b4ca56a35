// Stand-in for the directions web service that MapUtils.searchRoutes calls, which can't be had
// here. It holds no maps: a route runs in straight great-circle lines from the origin through
// the waypoints to the destination, and addresses are never found.
// Start it with: java stubs/directions/DirectionsService.java [port]   (8099 by default)
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectionsService {
    static final int MAX_WAYPOINTS = 25;
    static final double EARTH_RADIUS_M = 6371008.8;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DirectionsService::handle);
        server.start();
        System.out.println("Directions stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = answer(parseQuery(query));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + bytes.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String answer(Map<String, String> params) {
        String origin = params.get("origin");
        String destination = params.get("destination");
        if (origin == null || origin.isEmpty() || destination == null || destination.isEmpty()) {
            return status("INVALID_REQUEST", "Both origin and destination are required");
        }
        List<String> places = new ArrayList<>();
        places.add(origin);
        String waypoints = params.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String waypoint : waypoints.split("\\|")) {
                places.add(waypoint);
            }
        }
        places.add(destination);
        if (places.size() - 2 > MAX_WAYPOINTS) {
            return status("MAX_WAYPOINTS_EXCEEDED", "At most " + MAX_WAYPOINTS + " waypoints are allowed");
        }
        List<double[]> points = new ArrayList<>();
        for (String place : places) {
            double[] point = parseLocation(place);
            if (point == null) {
                return status("NOT_FOUND", "No location found for '" + place + "': only \"lat,lng\" is known here");
            }
            points.add(point);
        }
        String mode = params.getOrDefault("mode", "driving").toLowerCase();
        // Transit here always gives ZERO_RESULTS, whereas the real service plans transit routes.
        if (mode.equals("transit")) {
            return "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
        }
        // Each mode's duration uses one constant speed in m/s over the straight distance, with
        // anything not walking or bicycling at the 13.9 used for driving; the real service's times
        // follow roads.
        double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.5 : 13.9;
        String departure = params.get("departure_time");
        long time;
        try {
            time = departure == null ? -1 : departure.equals("now")
                    ? System.currentTimeMillis() / 1000 : Long.parseLong(departure);
        } catch (NumberFormatException e) {
            return status("INVALID_REQUEST", "departure_time is not a time in seconds: " + departure);
        }

        StringBuilder legs = new StringBuilder();
        for (int i = 1; i < points.size(); i++) {
            double[] from = points.get(i - 1);
            double[] to = points.get(i);
            long distance = Math.round(greatCircle(from, to));
            long duration = Math.round(distance / speed);
            String location = "\"start_location\":" + latLng(from) + ",\"end_location\":" + latLng(to)
                    + ",\"distance\":{\"value\":" + distance + "},\"duration\":{\"value\":" + duration + "}";
            legs.append(i > 1 ? "," : "").append('{').append(location)
                    .append(",\"start_address\":\"").append(coordinates(from))
                    .append("\",\"end_address\":\"").append(coordinates(to)).append('"');
            if (time >= 0) {
                legs.append(",\"departure_time\":{\"value\":").append(time)
                        .append("},\"arrival_time\":{\"value\":").append(time + duration).append('}');
                time += duration;
            }
            legs.append(",\"steps\":[{").append(location)
                    .append(",\"html_instructions\":\"Head to <b>").append(coordinates(to)).append("</b>\"")
                    .append(",\"travel_mode\":\"").append(mode.toUpperCase()).append('"')
                    .append(",\"polyline\":{\"points\":\"").append(escape(encode(List.of(from, to)))).append("\"}}]}");
        }
        // Exactly one route is returned and the alternatives parameter is never read, unlike the
        // real service, which may return several routes when alternatives is true.
        return "{\"status\":\"OK\",\"routes\":[{\"summary\":\"Great-circle route\""
                + ",\"copyrights\":\"Computed by the directions stand-in\""
                + ",\"warnings\":[\"Straight lines between the points: no roads are known here\"]"
                + ",\"overview_polyline\":{\"points\":\"" + escape(encode(points)) + "\"}"
                + ",\"legs\":[" + legs + "]}]}";
    }

    static String status(String status, String message) {
        return "{\"status\":\"" + status + "\",\"error_message\":\"" + escape(message) + "\",\"routes\":[]}";
    }

    /** A "lat,lng" pair within range, or null. */
    static double[] parseLocation(String place) {
        String[] parts = place.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Haversine distance in metres. */
    static double greatCircle(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The standard encoded polyline: each coordinate's change, times 1e5, in 5-bit chunks. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static void encodeValue(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    static String latLng(double[] point) {
        return "{\"lat\":" + point[0] + ",\"lng\":" + point[1] + "}";
    }

    static String coordinates(double[] point) {
        return point[0] + "," + point[1];
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
