/*
 * Drives MapUtils' static entry points under Robolectric against a local HTTP server that plays
 * the directions endpoint. setUp gives the runtime an application Context, sets bf.aNY false and
 * h.mapServices true, then starts a loopback server whose handler counts requests, keeps the last
 * raw query and answers with the current httpStatus and body fields. A test may change those
 * fields before it searches. searchRoutes answers through onSuccess and onError, which only queue
 * their arguments, so assertError and assertRouteFound wait on those queues rather than on the
 * call's return. tearDown stops the server after each test.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.konylabs.android.KonyMain;
import com.konylabs.api.location.h;
import com.konylabs.js.api.bf;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaTable;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {
    /**
     * decodeExpandsPolyline expects this to expand to three points, the same coordinates the
     * TWO_LEGS legs start and end at, which is why a route built from it has three polylinePoints.
     */
    private static final String POLYLINE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * One OK route of two legs: distances 1200 + 800 = 2000 and durations 100 + 60 = 160 are the
     * totals assertRouteFound expects, and the route runs from lat 38.5 to lng -126.453, the start
     * and end values it checks.
     */
    private static final String TWO_LEGS = "{\"status\":\"OK\",\"routes\":[{\"copyrights\":\"c\","
            + "\"overview_polyline\":{\"points\":\"" + POLYLINE + "\"},\"legs\":["
            + leg("38.5", "-120.2", "40.7", "-120.95", 1200, 100, "Head north", "abc")
            + "," + leg("40.7", "-120.95", "43.252", "-126.453", 800, 60, "Turn left", "def") + "]}]}";

    private HttpServer server;
    /**
     * Incremented on the server's own thread; tests where validation or the network check must
     * stop the search assert it is still 0 afterwards.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the handler writes it on the server thread and the test thread reads it
     * only after a callback arrives.
     */
    private volatile String query;
    /**
     * Read by the handler on every request, so a test sets it before calling searchRoutes; JUnit 4
     * builds a new instance per test method, so a change never leaks into the next test.
     */
    private volatile int httpStatus = 200;
    private volatile String body = TWO_LEGS;
    /**
     * Unbounded queues, so add never blocks whichever thread runs a callback, while the test
     * thread polls with a timeout.
     */
    private final BlockingQueue<Object[]> successes = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<>();
    private final Function onSuccess = args -> { successes.add(args); return null; };
    private final Function onError = args -> { errors.add(args); return null; };

    /**
     * The single step repeats the leg's locations, distance and duration and adds the instruction
     * and encoded points; coordinates are spliced in as raw text, so they land in the JSON as
     * numbers.
     */
    private static String leg(String lat0, String lng0, String lat1, String lng1, int distance, int duration,
                              String instruction, String points) {
        String loc = "\"start_location\":{\"lat\":" + lat0 + ",\"lng\":" + lng0 + "},\"end_location\":{\"lat\":"
                + lat1 + ",\"lng\":" + lng1 + "},\"distance\":{\"value\":" + distance + "},\"duration\":{\"value\":"
                + duration + "}";
        return "{" + loc + ",\"steps\":[{" + loc + ",\"html_instructions\":\"" + instruction
                + "\",\"travel_mode\":\"WALKING\",\"polyline\":{\"points\":\"" + points + "\"}}]}";
    }

    @Before
    public void setUp() throws Exception {
        KonyMain.setActContext(RuntimeEnvironment.getApplication());
        bf.aNY = false;
        h.mapServices = true;
        // Port 0 lets the OS pick a free port; search() reads it back from getAddress, so tests
        // never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/directions", exchange -> {
            requests.incrementAndGet();
            query = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private LuaTable location(double lat, double lon) {
        LuaTable t = new LuaTable();
        t.setTable("lat", lat);
        t.setTable("lon", lon);
        return t;
    }

    /**
     * A complete request: two waypoints go in the table's list part, and assertRouteFound expects
     * every value back URL-encoded in the query, e.g. origin 12.97,77.59 as origin=12.97%2C77.59
     * and waypoints joined by %7C.
     */
    private LuaTable search() {
        LuaTable data = new LuaTable();
        data.setTable("directionServiceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/directions");
        data.setTable("origin", location(12.97, 77.59));
        data.setTable("destination", location(13.03, 77.62));
        LuaTable waypoints = new LuaTable();
        waypoints.list.add(location(12.99, 77.6));
        waypoints.list.add(location(13.01, 77.61));
        data.setTable("waypoints", waypoints);
        data.setTable("transportMode", "walking");
        data.setTable("departureTime", 1800000000.0);
        return data;
    }

    /**
     * Waits up to ten seconds for the error callback; the code is compared as a double with zero
     * tolerance.
     */
    private void assertError(LuaTable data, double code, String message) throws InterruptedException {
        MapUtils.searchRoutes(new Object[]{data, onSuccess, onError});
        Object[] error = errors.poll(10, TimeUnit.SECONDS);
        assertNotNull("no error callback", error);
        assertEquals(code, (Double) error[0], 0);
        assertEquals(message, error[1]);
        assertTrue(successes.isEmpty());
    }

    private void assertRouteFound() throws InterruptedException {
        MapUtils.searchRoutes(new Object[]{search(), onSuccess, onError});
        Object[] result = successes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no success callback, error: " + java.util.Arrays.toString(errors.poll()), result);
        assertTrue(query.contains("origin=12.97%2C77.59"));
        assertTrue(query.contains("destination=13.03%2C77.62"));
        assertTrue(query.contains("waypoints=12.99%2C77.6%7C13.01%2C77.61"));
        assertTrue(query.contains("mode=walking"));
        // The departure time must end the query or be followed by another parameter, so
        // 1800000000.0 has to be sent as a whole number of seconds rather than in decimal or
        // exponent form.
        assertTrue(query, query.matches(".*departure_time=1800000000(&.*)?"));

        LuaTable routes = (LuaTable) result[0];
        assertEquals(1, routes.size());
        LuaTable route = (LuaTable) routes.list.get(0);
        assertEquals(2000.0, route.getTable("distance"));
        assertEquals(160.0, route.getTable("duration"));
        assertEquals("38.5", ((LuaTable) route.getTable("startLocation")).getTable("lat"));
        assertEquals("-126.453", ((LuaTable) route.getTable("endLocation")).getTable("lon"));
        // polylinePoints is the overview polyline expanded into points: three for POLYLINE.
        assertEquals(3, ((LuaTable) route.getTable("polylinePoints")).size());
        LuaTable legs = (LuaTable) route.getTable("legs");
        assertEquals(2, legs.size());
        // First step of the second leg: its html_instructions and undecoded points must come
        // through as instruction and encodedPolylinePoints.
        LuaTable step = (LuaTable) ((LuaTable) ((LuaTable) legs.list.get(1)).getTable("steps")).list.get(0);
        assertEquals("Turn left", step.getTable("instruction"));
        assertEquals("def", step.getTable("encodedPolylinePoints"));
    }

    @Test
    public void searchRoutesThroughOwnConnection() throws Exception {
        assertRouteFound();
    }

    @Test
    public void searchRoutesThroughHostClient() throws Exception {
        bf.aNY = true;
        assertRouteFound();
    }

    @Test
    public void missingMandatoryPropertiesAreReportedInOrder() throws Exception {
        LuaTable data = search();
        data.setTable("destination", null);
        assertError(data, 0, "Mandatory property source is missing");
        data.setTable("origin", new LuaTable());
        assertError(data, 0, "Mandatory property origin is missing");
        data.setTable("directionServiceUrl", null);
        assertError(data, 0, "Mandatory property directionServiceUrl is missing or Invalid");
        assertEquals(0, requests.get());
    }

    @Test
    public void noNetworkSendsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network the search must fail with code 3 before any request reaches the
        // server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertError(search(), 3, "ROUTE_SEARCH_NETWORK_FAILURE");
        assertEquals(0, requests.get());
    }

    @Test
    public void httpFailureIsUnknownError() throws Exception {
        httpStatus = 500;
        // A 500 answer must reach onError as STATUS_UNKNOWN_ERROR with the fixed message, whatever
        // body the server sent.
        assertError(search(), MapUtils.STATUS_UNKNOWN_ERROR, "Request Failed");
    }

    @Test
    public void serviceStatusesMapToErrorCodes() throws Exception {
        // Service status and the code the error callback must carry; the body's error_message must
        // come back as the callback's message.
        String[][] cases = {
                {"NOT_FOUND", "1"}, {"OVER_QUERY_LIMIT", "2"}, {"REQUEST_DENIED", "0"}};
        for (String[] c : cases) {
            body = "{\"status\":\"" + c[0] + "\",\"error_message\":\"why " + c[0] + "\",\"routes\":[]}";
            assertError(search(), Double.parseDouble(c[1]), "why " + c[0]);
        }
    }

    @Test
    public void wrongArgumentsThrow() {
        // Malformed calls must throw LuaError at once instead of reporting through a callback.
        assertThrows(LuaError.class, () -> MapUtils.searchRoutes(new Object[]{search()}));
        assertThrows(LuaError.class, () -> MapUtils.searchRoutes(new Object[]{"route", onSuccess}));
        assertThrows(LuaError.class, () -> MapUtils.decode(new Object[0]));
    }

    @Test
    public void decodeExpandsPolyline() {
        LuaTable points = MapUtils.decode(new Object[]{POLYLINE});
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            LuaTable point = (LuaTable) points.list.get(i);
            assertEquals(expected[i][0], (Double) point.getTable("lat"), 1e-9);
            assertEquals(expected[i][1], (Double) point.getTable("lon"), 1e-9);
        }
    }

    @Test
    public void getInstanceFollowsMapServices() {
        // getInstance must give null when h.mapServices is false, and otherwise an instance whose
        // isAvailable is true, as MapUtilsImpl's always is.
        h.mapServices = false;
        assertNull(MapUtils.getInstance());
        h.mapServices = true;
        MapUtils instance = MapUtils.getInstance();
        assertTrue(instance.isAvailable(new Object[0]));
    }
}
