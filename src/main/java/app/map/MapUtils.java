/*
 * Searches for routes through an HTTP directions service, hands the result to script callbacks as
 * LuaTables, and decodes encoded polylines into lists of points. searchRoutes checks its
 * arguments, builds query parameters with buildRouteParams and encodeLocation, and then sends one
 * GET request. Depending on bf.aNY, the request is either passed to u.fG().a(...) together with a
 * RouteRequest, or run on a new background thread. The response body reaches RouteRequest.a, which
 * parses the JSON into nested route, leg and step tables and calls the success callback. Wrong
 * argument types throw LuaError; input, transport and service errors go through sendError, which
 * posts the error code and message only when an error callback was given.
 */
package app.map;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.api.location.h;
import com.konylabs.api.net.u;
import com.konylabs.api.net.x;
import com.konylabs.api.util.CommonUtil;
import com.konylabs.js.api.bf;
import com.konylabs.js.api.bj;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {
    /**
     * Error codes delivered to the error callback as the double "key0" by sendError.
     * ERROR_NETWORK_FAILURE (3) is used only by searchRoutes when its check before any parsing
     * fails.
     */
    public static int STATUS_INVALID_REQUEST = 0;
    public static int STATUS_NOT_FOUND = 1;
    public static int STATUS_LIMIT_EXCEEDED = 2;
    private static int ERROR_NETWORK_FAILURE = 3;
    public static int STATUS_UNKNOWN_ERROR = 4;
    public static int SEVERITY_INFO = 0;
    public static int SEVERITY_WARNING = 1;
    public static int SEVERITY_ERROR = 2;

    private static String TAG = "KonyMapUtils";

    /**
     * Expects param[0] as the search table and param[1] as the success function, with an optional
     * error function at param[2]. The call returns at once; results and errors arrive later
     * through the callbacks. Without an error function, every failure after argument checking is
     * silent.
     */
    public static void searchRoutes(final Object[] param) {
        int length = param.length;
        if ((length > 1) && (param[0] instanceof LuaTable) && (param[1] instanceof Function)) {

            final LuaTable routeSearchData = (LuaTable) param[0];
            Function errorCallback = null;
            if(length > 2 && param[2] instanceof Function) {
                errorCallback = (Function) param[2];
            }

            // This check runs before the search table is read, so when it fails, bad input is not
            // reported; only the network failure code is.
            if (!bj.fY(3)) {
                sendError(ERROR_NETWORK_FAILURE, "ROUTE_SEARCH_NETWORK_FAILURE", errorCallback);
                return;
            }

            final Hashtable routeParams;
            // A null result means buildRouteParams has already sent its own error, so nothing more
            // is done here.
            if ((routeParams = buildRouteParams(routeSearchData, errorCallback)) != null) {
                final RouteRequest request = new RouteRequest(routeParams, (Function) param[1], errorCallback);
                // The service URL is removed from the parameter table, so every entry left in the
                // table becomes a query parameter and the URL is not sent as one of them.
                request.directionUrl = (String) request.routeParams.remove("directionServiceUrl");

                KonyApplication.getKonyLoggerInstance().c(0, TAG, "KonyMapUtils execute:" + request.directionUrl);

                // Either path feeds the same RouteRequest, so parsing and callbacks behave the
                // same; only the transport differs.
                if (bf.aNY) {
                    Hashtable params = new Hashtable();
                    params.put("method", "get");
                    u.fG().a(request.directionUrl, request.routeParams.entrySet().iterator(), null, params, KonyMain.aB(), request);
                } else {
                    // The request runs off the calling thread, and the success callback is later
                    // executed on this new thread by request.a.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            URL url;
                            HttpURLConnection conn = null;
                            InputStream in = null;
                            int retcode;
                            String eMsg = null;

                            try {
                                // Values are stringified as they stand. Most were already
                                // URL-encoded by buildRouteParams where needed, and this loop does
                                // not encode anything again.
                                Iterator iter = request.routeParams.entrySet().iterator();
                                List params = new ArrayList();
                                while(iter.hasNext()) {
                                    Map.Entry e = (Map.Entry)iter.next();
                                    String key = e.getKey().toString();
                                    String value="";
                                    Object eObj=e.getValue();
                                    if ( eObj instanceof java.lang.String ) {
                                        value = (String)eObj;
                                    } else if ( eObj instanceof java.lang.StringBuffer ) {
                                        value = new String((StringBuffer)eObj);
                                    } else {
                                        value = eObj.toString();
                                    }
                                    BasicNameValuePair p = new BasicNameValuePair(key, value);
                                    params.add(p);
                                }

                                StringBuffer finalURL = new StringBuffer(request.directionUrl);
                                if(params.size() > 0) {
                                    finalURL.append('?');
                                }

                                for(int i=0;i<params.size();i++) {
                                    BasicNameValuePair p = (BasicNameValuePair) params.get(i);
                                    finalURL.append(p.getName() + "=" + p.getValue() + "&");
                                }

                                // The query carries the API key and signature, so only the base URL is logged
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, request.directionUrl);

                                url = new URL(finalURL.toString());
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");
                                // Connect and read timeouts are each 180000 ms, which is three
                                // minutes.
                                conn.setConnectTimeout(180000);
                                conn.setReadTimeout(180000);
                                conn.connect();
                                retcode = conn.getResponseCode();
                                // Only 200 is parsed. For example, 304 gives "Service
                                // unavailable", 404 or 500 gives "Request Failed", 503 gives
                                // "Service unavailable", and 204 falls to "Unknown Error".
                                if (retcode == HttpURLConnection.HTTP_OK) {
                                    in = conn.getInputStream();
                                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                    StringBuffer sb = new StringBuffer();
                                    String line = "";

                                    // readLine drops line terminators, so the body is joined
                                    // without newlines; this does not matter for JSON parsing.
                                    while ((line = br.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    String response_string = sb.toString();
                                    // On a 200 response, eMsg stays null, so the finally block
                                    // reports nothing; request.a sends its own parse or status
                                    // errors.
                                    request.a(response_string, null);
                                    br.close();
                                } else if (retcode >= HttpURLConnection.HTTP_MULT_CHOICE && retcode < HttpURLConnection.HTTP_BAD_REQUEST) {
                                    eMsg = "Service unavailable. Please try later";
                                } else if (retcode >= HttpURLConnection.HTTP_BAD_REQUEST && retcode <= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    eMsg = "Request Failed";
                                } else if (retcode > HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    eMsg = "Service unavailable. Please try later";
                                } else {
                                    eMsg = "Unknown Error";
                                }
                            } catch (ProtocolException e) {
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "Protocol Exception :: " + e.getMessage());
                                eMsg = "Request Failed";
                            } catch (MalformedURLException e) {
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "Malformed URL Exception :: " + e.getMessage());
                                eMsg = "Invalid input url";
                            } catch (SocketTimeoutException e) {
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "Socket Timeout Exception :: " + e.getMessage());
                                eMsg = "Cannot find host";
                            } catch (IOException e) {
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "IOException :: " + e.getMessage());
                                // This keeps a message that was already set and otherwise falls
                                // back to a generic connection message.
                                eMsg = (eMsg == null) ? "Unknown Error while connecting" : eMsg;
                            } catch (Exception e) {
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "Exception :: " + e.getMessage());
                                eMsg = "Unknown Error";
                            } finally {
                                // Every transport failure is reported here with
                                // STATUS_UNKNOWN_ERROR, and only while eMsg is set. A 200 response
                                // whose body fails to parse leaves eMsg null, because request.a(...)
                                // already reported that error itself, so it is never reported
                                // twice.
                                if (request.errorCallback != null && eMsg != null) {
                                    sendError(STATUS_UNKNOWN_ERROR, eMsg, request.errorCallback);
                                }
                                // Cleanup runs after the error is reported. A failure here is only
                                // logged, and it can happen after the callbacks have run.
                                try {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                    if (in != null) {
                                        in.close();
                                    }

                                } catch (IOException e) {
                                    KonyApplication.getKonyLoggerInstance().c(0, TAG, "IOExcep in finally :: " + e.getMessage());
                                }
                            }
                        }
                    });
                    t.start();
                }
            }
        } else {
            // Thrown synchronously to the script when fewer than two arguments are given or the
            // first two have the wrong types.
            throw new LuaError(100, "Error", "Invalid Number or Type of arguments to voltmx.map.searchRoutes()");
        }
    }

    /**
     * Converts the script's search table into query parameters. It returns null after calling
     * sendError with STATUS_INVALID_REQUEST when the URL, origin or destination is unusable.
     * Optional fields that are nil are left out.
     */
    private static Hashtable buildRouteParams(LuaTable routeSearchData, Function errorCallback) {
        Hashtable routeParams = new Hashtable();
        Object serviceUrl = routeSearchData.getTable("directionServiceUrl");

        // The URL must be a String; a number or table counts as missing.
        if (serviceUrl != LuaNil.nil && serviceUrl != null && serviceUrl instanceof String) {
            routeParams.put("directionServiceUrl", serviceUrl);
        } else {
            sendError(STATUS_INVALID_REQUEST, "Mandatory property directionServiceUrl is missing or Invalid", errorCallback);
            return null;
        }

        String originLoc = null;
        String destinationLoc = null;
        Object origin = routeSearchData.getTable("origin");

        // A non-table origin, or one that encodeLocation cannot turn into text, is rejected the
        // same way as a missing one.
        if (origin instanceof LuaTable) {
            originLoc = encodeLocation((LuaTable) origin);
        }
        if (originLoc != null) {
            routeParams.put("origin", originLoc);
        } else {
            sendError(STATUS_INVALID_REQUEST, "Mandatory property origin is missing", errorCallback);
            return null;
        }

        Object destination = routeSearchData.getTable("destination");

        if (destination instanceof LuaTable) {
            destinationLoc = encodeLocation((LuaTable) destination);
        }
        if (destinationLoc != null) {
            routeParams.put("destination", destinationLoc);
        } else {
            sendError(STATUS_INVALID_REQUEST, "Mandatory property source is missing", errorCallback);
            return null;
        }

        // The mode is checked without regard to case and sent with its original case. For example,
        // "Walking" stays "Walking", while "flying" becomes "driving".
        Object tModeObj = routeSearchData.getTable("transportMode");
        if (tModeObj != LuaNil.nil) {
            String tMode = tModeObj.toString();
            if (!(tMode.equalsIgnoreCase("driving") || tMode.equalsIgnoreCase("walking") || tMode.equalsIgnoreCase("bicycling") || tMode.equalsIgnoreCase("transit"))) {
                tMode = "driving";
            }
            routeParams.put("mode", tMode);
        }


        // Waypoints are taken from the array part; entries that are not tables or have no location
        // are skipped. Each encoded piece is joined with "%7C" because the query is not encoded
        // again later. For example, two points give "a%7Cb".
        Object waypointsObj = routeSearchData.getTable("waypoints");
        String waypoint;
        String waypointsStr = null;
        int index;
        String PIPE_ENCODED = "%7C";

        if (waypointsObj instanceof LuaTable) {
            LuaTable waypoints = (LuaTable) waypointsObj;
            for (index = 0; index < waypoints.list.size(); ++index) {
                if (waypoints.list.get(index) instanceof LuaTable) {
                    waypoint = encodeLocation((LuaTable) waypoints.list.get(index));
                    if (waypoint != null) {
                        if (waypointsStr == null) {
                            waypointsStr = waypoint;
                        } else {
                            waypointsStr += PIPE_ENCODED + waypoint;
                        }
                    }
                }
            }
            // The parameter is sent only if at least one waypoint could be encoded.
            if (waypointsStr != null && waypointsStr.length() > 0) {
                routeParams.put("waypoints", waypointsStr);
            }
        }


        // The raw value goes through CommonUtil.i, and the parameter is added only when that
        // returns non-null.
        Object alternatives = CommonUtil.i(routeSearchData.getTable("alternatives"), 0);
        if(alternatives != null) {
            routeParams.put("alternatives", alternatives);
        }

        // Each avoid entry's toString is used without URL encoding and joined with "%7C", so
        // entries that need encoding are sent as they are.
        Object avoidObj = routeSearchData.getTable("avoid");
        Object avoid;
        String avoidStr = null;
        if (avoidObj instanceof LuaTable) {
            LuaTable avoidTbl = (LuaTable) avoidObj;
            for (index = 0; index < avoidTbl.list.size(); ++index) {
                avoid = avoidTbl.list.get(index);

                if (avoidStr == null) {
                    avoidStr = avoid.toString();
                } else {
                    avoidStr += PIPE_ENCODED + avoid;
                }

            }
            if (avoidStr != null && avoidStr.length() > 0) {
                routeParams.put("avoid", avoidStr);
            }
        }

        // Numbers arrive as Double and are truncated to whole seconds as text, for example 1.7E9
        // becomes "1700000000". Other types are passed on unchanged.
        Object departure_time = routeSearchData.getTable("departureTime");
        if (departure_time != LuaNil.nil) {
            routeParams.put("departure_time", departure_time instanceof Double ? Long.toString(((Double) departure_time).longValue()) : departure_time);
        }

        Object arrival_time = routeSearchData.getTable("arrivalTime");
        if (arrival_time != LuaNil.nil) {
            routeParams.put("arrival_time", arrival_time instanceof Double ? Long.toString(((Double) arrival_time).longValue()) : arrival_time);
        }

        // If encoding fails, the error is only logged and the parameter is left out. UTF-8 is
        // always available in Java, so this branch does not run in practice.
        Object languageO = routeSearchData.getTable("language");
        if (languageO != LuaNil.nil) {
            try {
                routeParams.put("language", URLEncoder.encode(languageO.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException encEx) {
                KonyApplication.getKonyLoggerInstance().c(2, TAG, Log.getStackTraceString(encEx));
            }
        }

        Object regionO = routeSearchData.getTable("region");
        if (regionO != LuaNil.nil) {
            try {
                routeParams.put("region", URLEncoder.encode(regionO.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException encEx) {
                KonyApplication.getKonyLoggerInstance().c(2, TAG, Log.getStackTraceString(encEx));
            }
        }

        // Like avoid, the transit modes are joined with "%7C" without encoding each entry.
        String transitModeStr = null;
        Object transitMode = routeSearchData.getTable("transitMode");
        if (transitMode instanceof LuaTable) {
            LuaTable transitModeTbl = (LuaTable) transitMode;
            for (int i = 0; i < transitModeTbl.list.size(); ++i) {
                if (transitModeStr == null) {
                    transitModeStr = transitModeTbl.list.get(i).toString();
                } else {
                    transitModeStr += PIPE_ENCODED + transitModeTbl.list.get(i);
                }
            }
            if (transitModeStr != null && transitModeStr.length() > 0) {
                routeParams.put("transit_mode", transitModeStr);
            }
        }

        // The preferences are joined with a literal "|" and the whole string is then encoded. For
        // example, "less_walking|fewer_transfers" becomes "less_walking%7Cfewer_transfers".
        String transitRoutePreferenceStr = null;
        Object transitRoutePreference = routeSearchData.getTable("transitRoutingPreference");
        if (transitRoutePreference instanceof LuaTable) {
            LuaTable transitRoutePreferenceTbl = (LuaTable) transitRoutePreference;
            for (int i = 0; i < transitRoutePreferenceTbl.list.size(); ++i) {
                if (transitRoutePreferenceStr == null) {
                    transitRoutePreferenceStr = transitRoutePreferenceTbl.list.get(i).toString();
                } else {
                    transitRoutePreferenceStr += "|" + transitRoutePreferenceTbl.list.get(i);
                }
            }
            if (transitRoutePreferenceStr != null && transitRoutePreferenceStr.length() > 0) {

                try {
                    routeParams.put("transit_routing_preference", URLEncoder.encode(transitRoutePreferenceStr, "UTF-8"));
                } catch (UnsupportedEncodingException encEx) {
                    KonyApplication.getKonyLoggerInstance().c(2, TAG, Log.getStackTraceString(encEx));
                }
            }
        }

        // The credentials are added exactly as given. The script's apiKey is sent under the query
        // name "key".
        Object key = routeSearchData.getTable("apiKey");
        if (key != LuaNil.nil) {
            routeParams.put("key", key);
        }

        Object clientID = routeSearchData.getTable("clientID");
        if (clientID != LuaNil.nil) {
            routeParams.put("clientID", clientID);
        }

        Object signature = routeSearchData.getTable("signature");
        if (signature != LuaNil.nil) {
            routeParams.put("signature", signature);
        }

        return routeParams;
    }

    /**
     * Builds one location string. Latitude and longitude take priority and are used only when both
     * are present; otherwise the address is used. For example, lat 12.5 and lon 77.1 give
     * "12.5,77.1", which is encoded to "12.5%2C77.1". Returns null when neither form is present or
     * encoding fails.
     */
    private static String encodeLocation(LuaTable locLuaTable) {
        if (locLuaTable == null) {
            return null;
        }
        String location = null;
        Object latitude = locLuaTable.getTable("lat");
        Object longitude = locLuaTable.getTable("lon");
        if (latitude != LuaNil.nil && longitude != LuaNil.nil) {
            location = latitude.toString() + "," + longitude.toString();
        } else {
            Object address = locLuaTable.getTable("address");
            if (address != LuaNil.nil) {
                location = address.toString();
            }
        }
        if (location == null) {
            return null;
        }
        String encodedLocation = null;
        try {
            encodedLocation = URLEncoder.encode(location, "UTF-8");
        } catch (UnsupportedEncodingException encEx) {
            KonyApplication.getKonyLoggerInstance().c(2, TAG, Log.getStackTraceString(encEx));
        }
        return encodedLocation;
    }


    /**
     * Holds one search's parameters and callbacks, and turns the service's JSON reply into
     * LuaTables for the script.
     */
    private static final class RouteRequest extends x {

        /**
         * routeParams is the same table buildRouteParams returned, after the service URL was
         * removed. directionUrl is set by searchRoutes after construction.
         */
        Hashtable routeParams;
        private Function successCallback;
        Function errorCallback;
        String directionUrl;

        /**
         * Handles a response body. Without a success callback, the body is not parsed at all, so
         * status errors in it are not reported either.
         */
        @Override
        protected final void a(String  s, HashMap<String, Object> headers
        ) {
            if (successCallback == null)
                return;
            // parseResponse reports its own errors and returns null for them, so the success
            // callback runs only for routes or for an empty result.
            Object res = parseResponse(s);
            try {
                if (res != null) {
                    successCallback.execute(new Object[]{res});
                }
            } catch (Exception e) {
                // An exception thrown by the script callback is only logged, never sent to the
                // error callback.
                KonyApplication.getKonyLoggerInstance().c(2, TAG, Log.getStackTraceString(e));
            }


        }

        /**
         * Returns a table of routes for "OK", an empty Vector for "ZERO_RESULTS", and null after
         * calling sendError for any other status or for JSON that does not parse.
         */
        private Object parseResponse(String s) {

            if (s == null) {
                return null;
            }
            LuaTable rootLuaTable = null;

            try {
                JSONObject root = new JSONObject(s);


                // The status is compared as a String value, so a non-string status never matches
                // and ends in the error mapping.
                Object statusObj = root.has("status") ? root.get("status") : null;
                if (statusObj != null && statusObj.equals("OK")) {
                    JSONArray routes = null;
                    if (root.has("routes")) {
                        routes = root.getJSONArray("routes");
                        rootLuaTable = new LuaTable();
                    } else {
                        // A successful response without routes is handled like an empty result
                        statusObj = "ZERO_RESULTS";
                    }

                    // A JSONException part way through the routes drops every route already built,
                    // because the catch resets the result to null.
                    for (int i = 0; routes != null && i < routes.length(); ++i) {
                        JSONObject rt = routes.getJSONObject(i);
                        LuaTable route = new LuaTable();

                        // The route-level start, end, distance and duration are filled first; when
                        // the route has legs, they are overwritten below with values taken from
                        // the legs.
                        readLegSummary(rt, route);
                        if (rt.has("copyrights")) {
                            route.setTable("copyrights", rt.get("copyrights"));
                        }
                        if (rt.has("warnings")) {
                            route.setTable("warnings", rt.get("warnings"));
                        }
                        if (rt.has("overview_polyline")) {
                            JSONObject polyline = rt.getJSONObject("overview_polyline");
                            LuaTable polylinePoints = null;
                            String encodedPoints = "";
                            if (polyline.has("points")) {
                                encodedPoints = polyline.getString("points");
                                // Only the route-level polyline is decoded into points; steps keep
                                // their encoded string under "encodedPolylinePoints".
                                polylinePoints = decodePolyline(encodedPoints);
                                route.setTable("polylinePoints", polylinePoints);
                                KonyApplication.getKonyLoggerInstance().c(0, TAG, "points in route=" + polylinePoints.list.size());
                            }
                        }
                        // Missing legs or steps give empty tables rather than absent keys.
                        JSONArray legs = rt.has("legs") ? rt.getJSONArray("legs") : null;
                        LuaTable legs_lt = new LuaTable();
                        for (int j = 0; legs != null && j < legs.length(); ++j) {
                            JSONObject leg = legs.getJSONObject(j);
                            LuaTable leg_lt = new LuaTable();

                            readLegSummary(leg, leg_lt);

                            if (leg.has("duration_in_traffic"))
                                leg_lt.setTable("durationInTraffic", leg.getJSONObject("duration_in_traffic").get("value"));

                            if (leg.has("arrival_time"))
                                leg_lt.setTable("arrivalTime", leg.getJSONObject("arrival_time").get("value"));

                            if (leg.has("departure_time"))
                                leg_lt.setTable("departureTime", leg.getJSONObject("departure_time").get("value"));

                            if (leg.has("start_address"))
                                leg_lt.setTable("startAddress", leg.get("start_address"));
                            if (leg.has("end_address"))
                                leg_lt.setTable("endAddress", leg.get("end_address"));

                            JSONArray steps = leg.has("steps") ? leg.getJSONArray("steps") : null;

                            LuaTable steps_lt = new LuaTable();
                            for (int k = 0; steps != null && k < steps.length(); ++k) {
                                JSONObject step = steps.getJSONObject(k);
                                LuaTable step_lt = new LuaTable();

                                readLegSummary(step, step_lt);

                                if (step.has("html_instructions")) {
                                    step_lt.setTable("instruction", step.get("html_instructions"));
                                }

                                if (step.has("travel_mode")) {
                                    step_lt.setTable("transportMode", step.get("travel_mode"));
                                }
                                if (step.has("polyline")) {
                                    JSONObject stepPolyline = step.getJSONObject("polyline");
                                    if (stepPolyline.has("points")) {
                                        step_lt.setTable("encodedPolylinePoints", stepPolyline.getString("points"));
                                    }
                                }
                                steps_lt.list.add(step_lt);
                            }
                            leg_lt.setTable("steps", steps_lt);

                            legs_lt.list.add(leg_lt);
                        }

                        route.setTable("legs", legs_lt);
                        // When there is at least one leg, the route's start comes from the first
                        // leg and its end from the last. Distance and duration are the sums over
                        // all legs; for example, legs of 1200 and 800 give 2000. The casts require
                        // the stored leg values to be Double.
                        if (route != null && legs_lt.size() != 0) {
                            Object startLocation = ((LuaTable) legs_lt.list.get(0)).getTable("startLocation");
                            Object endLocation = ((LuaTable) legs_lt.list.get(legs_lt.list.size() - 1)).getTable("endLocation");

                            route.setTable("startLocation", startLocation);
                            route.setTable("endLocation", endLocation);

                            double totalDist = 0;
                            double totalDuration = 0;
                            for (int j = 0; j < legs_lt.list.size(); j++) {
                                LuaTable leg_j = (LuaTable) legs_lt.list.get(j);
                                if (leg_j.map.containsKey("distance")) {
                                    totalDist = totalDist + ((Double) leg_j.map.get("distance")).doubleValue();
                                }
                                if (leg_j.map.containsKey("duration")) {
                                    totalDuration = totalDuration + ((Double) leg_j.map.get("duration")).doubleValue();
                                }
                            }
                            route.setTable("distance", totalDist);
                            route.setTable("duration", totalDuration);
                        }


                        rootLuaTable.list.add(route);
                    }

                }
                // "ZERO_RESULTS", whether sent by the service or set above when "routes" is
                // missing, returns an empty Vector, so the success callback still runs. "OK" falls
                // through with the built table.
                if (statusObj == null || !statusObj.equals("ZERO_RESULTS")) {
                    if (statusObj == null || !statusObj.equals("OK")) {
                        String errorMessage = root.has("error_message") ? root.getString("error_message") : null;


                        String status = statusObj != null ? statusObj.toString() : null;

                        // The mapping, for example: "NOT_FOUND" gives 1, "MAX_WAYPOINTS_EXCEEDED"
                        // and "OVER_QUERY_LIMIT" give 2, "INVALID_REQUEST" and "REQUEST_DENIED"
                        // give 0, and anything else, including a missing status, gives 4. The
                        // message comes from "error_message" and may be null.
                        if (status == null) {
                            sendError(STATUS_UNKNOWN_ERROR, errorMessage, errorCallback);
                        } else if (status.equals("NOT_FOUND")) {
                            sendError(STATUS_NOT_FOUND, errorMessage, errorCallback);
                        } else if (status.equals("MAX_WAYPOINTS_EXCEEDED")) {
                            sendError(STATUS_LIMIT_EXCEEDED, errorMessage, errorCallback);
                        } else if (status.equals("INVALID_REQUEST")) {
                            sendError(STATUS_INVALID_REQUEST, errorMessage, errorCallback);
                        } else if (status.equals("OVER_QUERY_LIMIT")) {
                            sendError(STATUS_LIMIT_EXCEEDED, errorMessage, errorCallback);
                        } else if (status.equals("REQUEST_DENIED")) {
                            sendError(STATUS_INVALID_REQUEST, errorMessage, errorCallback);
                        } else if (status.equals("UNKNOWN_ERROR")) {
                            sendError(STATUS_UNKNOWN_ERROR, errorMessage, errorCallback);
                        } else {
                            sendError(STATUS_UNKNOWN_ERROR, errorMessage, errorCallback);
                        }
                    }
                } else {
                    return  new Vector();
                }
            } catch (JSONException e) {
                KonyApplication.getKonyLoggerInstance().c(2, TAG,
                        Log.getStackTraceString(e));
                rootLuaTable = null;
                sendError(STATUS_UNKNOWN_ERROR, e.getMessage(), errorCallback);
            }

            return rootLuaTable;
        }

        /**
         * Copies the location, distance and duration fields shared by routes, legs and steps into
         * the given table. Coordinates are stored as strings, and the service's "lng" key becomes
         * "lon".
         */
        private static void readLegSummary(JSONObject leg, LuaTable lt) throws JSONException {
            if (leg == null) {
                return;
            }
            if (leg.has("start_location")) {
                JSONObject startLocation = leg.getJSONObject("start_location");
                LuaTable startLoc = new LuaTable();
                startLoc.setTable("lat", startLocation.get("lat").toString());
                startLoc.setTable("lon", startLocation.get("lng").toString());
                lt.setTable("startLocation", startLoc);
            }
            if (leg.has("end_location")) {
                JSONObject endLocation = leg.getJSONObject("end_location");
                LuaTable endLoc = new LuaTable();
                endLoc.setTable("lat", endLocation.get("lat").toString());
                endLoc.setTable("lon", endLocation.get("lng").toString());
                lt.setTable("endLocation", endLoc);
            }

            // Only the numeric "value" of distance and duration is kept, after passing through
            // CommonUtil.i; if that returns null, the key is not set.
            if (leg.has("distance")) {
                Object distance = CommonUtil.i(leg.getJSONObject("distance").get("value"), 1);
                if(distance != null) {
                    lt.setTable("distance", distance);
                }
            }
            if (leg.has("duration")) {
                Object duration = CommonUtil.i(leg.getJSONObject("duration").get("value"), 1);
                if(duration!=null) {
                    lt.setTable("duration", duration);
                }
            }
        }

        private RouteRequest() {

        }

        public RouteRequest(Hashtable routeParams, Function successCallback, Function errorCallback) {
            this.routeParams = routeParams;
            this.successCallback = successCallback;
            this.errorCallback = errorCallback;
        }

        /**
         * The copy shares the same routeParams table and callbacks rather than duplicating them;
         * clone() delegates here.
         */
        @Override
        protected final x eP() {
            RouteRequest cloned = new RouteRequest();
            cloned.errorCallback = this.errorCallback;
            cloned.routeParams = this.routeParams;
            cloned.successCallback = this.successCallback;

            return cloned;
        }

        /**
         * Status codes passed here are ignored.
         */
        protected final void H(int statusCode) {}

        /**
         * Every failure coming in this way is reported as STATUS_UNKNOWN_ERROR with the given
         * text; errorCode is not passed on.
         */
        protected final void a(int errorCode, String s, HashMap<String, Object> headers
        ) {
            if (errorCallback != null)
                sendError(STATUS_UNKNOWN_ERROR, s, errorCallback);
        }

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            return eP();
        }

    }


    /**
     * Packs the error into an android.os.Message: what is 7, obj is the script callback, and the
     * bundle holds "key0" (the code as a double) and "key1" (the message). It then sends the
     * message through KonyMain.X(), so the callback is not called on this thread.
     */
    public static void sendError(int code, String message, Function errorCallback) {
        if (errorCallback == null) return;
        Message errorObj = Message.obtain();
        errorObj.what = 7;
        errorObj.obj = errorCallback;
        Bundle bundle = new Bundle(3);
        bundle.putDouble("key0", code);
        bundle.putString("key1", message);
        errorObj.setData(bundle);
        KonyMain.getActContext();
        KonyMain.X().sendMessage(errorObj);
    }

    // Decodes an encoded polyline string into a list of tables with "lat" and "lon".
    public static LuaTable decodePolyline(String encoded) {
        // Walks the string two values at a time, latitude then longitude. Each is a change added
        // to the running total, so every point builds on the previous one.
        int len = encoded.length();
        int index = 0;
        int lat = 0, lng = 0;
        LuaTable points = new LuaTable();

        while (index < len) {
            // Each character minus 64 is added to the sum at a shift that grows by 5, and reading
            // continues while that value is at least 0x1f. An odd sum makes the halved value
            // negative through bitwise NOT. A string that ends part way through a value makes
            // charAt throw.
            int b, shift = 0, result = 1;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 1;
            do {
                b = encoded.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            LuaTable latlng = new LuaTable();
            // The integer totals are scaled by 1e-5; for example, a total of 3850000 becomes 38.5.
            latlng.setTable("lat", lat * 1e-5);
            latlng.setTable("lon", lng * 1e-5);
            points.list.add(latlng);
        }
        return points;
    }

    /**
     * Throws LuaError only when no argument is given. It returns null when CommonUtil.i gives null
     * for the first argument; otherwise the result is cast to String and decoded.
     */
    public static LuaTable decode(final Object[] param) {
        int length = param.length;
        if (length > 0) {
            Object encoded;
            if ((encoded = CommonUtil.i(param[0], 2)) != null) {
                return decodePolyline((String) encoded);
            } else return null;
        } else {
            throw new LuaError(100, "Error", "Invalid Number or Type of arguments to voltmx.map.decode()");
        }
    }

    /**
     * Fixed answers in this class: isAvailable is false and getValue is null.
     */
    public boolean isAvailable(final Object[] param) {
        return false;
    }

    public Object getValue(Object[] args) {
        return null;
    }


    private static MapUtils instance;

    /**
     * Creates a MapUtilsImpl on first use only while h.eC() is true; otherwise it returns null and
     * tries again on the next call. There is no locking, so two threads calling at the same time
     * can each create an instance.
     */
    public static MapUtils getInstance() {
        if (instance == null && h.eC()) {
            instance = new MapUtilsImpl();
        }
        return instance;
    }

}
