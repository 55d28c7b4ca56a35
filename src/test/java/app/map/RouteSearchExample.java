/*
 * Runs one search, one decode and one getInstance call and prints the results, taking its input
 * from system properties with defaults. The search JSON becomes LuaTables through toLua before the
 * call, and toJson turns the tables that come back into JSON for printing. One Function serves as
 * both callbacks and queues what it gets, so the run waits on that queue and tells success from
 * error by the number of arguments. With the default search, a directions server must already be
 * listening on loopback port 8099.
 */
package app.map;

import com.konylabs.android.KonyMain;
import com.konylabs.js.api.bf;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the app runtime's part for one route search, one decode and the availability
 * check, and prints what the module answers. It asserts nothing and is not in the default test
 * run; the README gives the command, whose -Dsearch, -Dpolyline and -Dbf.aNY are its input.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchExample {

    @Test
    public void run() throws Exception {
        KonyMain.setActContext(RuntimeEnvironment.getApplication());
        // Any value other than true, in any case, gives false.
        bf.aNY = Boolean.parseBoolean(System.getProperty("bf.aNY", "false"));
        // The default asks for alternatives and has one waypoint but no departure time.
        String search = System.getProperty("search", "{\"directionServiceUrl\":\"http://127.0.0.1:8099/directions\","
                + "\"origin\":{\"lat\":12.97,\"lon\":77.59},\"destination\":{\"lat\":13.03,\"lon\":77.62},"
                + "\"waypoints\":[{\"lat\":12.99,\"lon\":77.6}],\"transportMode\":\"walking\",\"alternatives\":true}");
        String polyline = System.getProperty("polyline", "_p~iF~ps|U_ulLnnqC_mqNvxq`@");

        // The success callback gets the routes alone, the error callback a code and a message.
        BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        Function callback = args -> {
            answers.add(args);
            return null;
        };
        System.out.println("searchRoutes (bf.aNY=" + bf.aNY + ") " + search);
        MapUtils.searchRoutes(new Object[]{toLua(new JSONObject(search)), callback, callback});
        // A null from poll means neither callback ran in time; that is printed, not failed.
        Object[] answer = answers.poll(30, TimeUnit.SECONDS);
        // An error's code arrives as a Double; intValue drops the fraction for printing.
        System.out.println(answer == null ? "no callback within 30 seconds" : answer.length == 1
                ? "routes: " + toJson(answer[0]) : "error " + ((Double) answer[0]).intValue() + ": " + answer[1]);

        System.out.println("decode " + polyline + ": " + toJson(MapUtils.decode(new Object[]{polyline})));
        MapUtils instance = MapUtils.getInstance();
        System.out.println("getInstance: " + (instance == null ? "null"
                : instance.getClass().getSimpleName() + ", isAvailable: " + instance.isAvailable(new Object[0])));
    }

    /** As the runtime's script bridge: objects fill the keyed part, arrays the list part. */
    private static Object toLua(Object json) throws Exception {
        LuaTable table = new LuaTable();
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                table.setTable(key, toLua(object.get(key)));
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                table.list.add(toLua(array.get(i)));
            }
        } else if (json instanceof Number) {
            return ((Number) json).doubleValue();
        } else {
            return json == JSONObject.NULL ? null : json;
        }
        return table;
    }

    /**
     * A table with any keyed entry prints as an object and its list part is dropped; a table with
     * only a list part, including an empty table, prints as an array, as does a java.util.List;
     * anything else is returned as it is.
     */
    private static Object toJson(Object value) throws Exception {
        if (value instanceof LuaTable && !((LuaTable) value).map.isEmpty()) {
            JSONObject object = new JSONObject();
            for (Object key : ((LuaTable) value).map.keySet()) {
                object.put(key.toString(), toJson(((LuaTable) value).map.get(key)));
            }
            return object;
        }
        if (value instanceof LuaTable || value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : value instanceof LuaTable ? ((LuaTable) value).list : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}
