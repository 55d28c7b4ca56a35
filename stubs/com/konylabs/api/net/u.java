// Stand-in for the app runtime that hosts this module: its HTTP client, which sends each request
// on a worker thread and answers through the request's callback.
package com.konylabs.api.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class u {
    private static final u CLIENT = new u();

    public static u fG() {
        return CLIENT;
    }

    /**
     * Sends a GET (options' "method" is "get") to url, with params, Map.Entry pairs whose values
     * are already URL-encoded, as its query. context is what the runtime hands in with a request.
     */
    public void a(String url, Iterator params, Hashtable headers, Hashtable options, Object context, x callback) {
        StringBuilder query = new StringBuilder();
        while (params.hasNext()) {
            Map.Entry e = (Map.Entry) params.next();
            query.append(query.length() == 0 ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
        }
        new Thread(() -> send(url + query, callback)).start();
    }

    private static void send(String url, x callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            HashMap<String, Object> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    headers.put(h.getKey(), String.join(",", h.getValue()));
                }
            }
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    callback.a(new String(in.readAllBytes(), StandardCharsets.UTF_8), headers);
                }
            } else {
                callback.a(status, "HTTP " + status + " " + conn.getResponseMessage(), headers);
            }
        } catch (IOException e) {
            callback.a(-1, "Network error: " + e.getMessage(), new HashMap<>());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
