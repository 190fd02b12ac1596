/*
 * The constructor loads adserver.json and binds port 0, so the system picks a free port that
 * base() and port() then report; handle() sends each exchange by its path, and the last segment
 * picks the tracker kind. An ad request needs exactly three path segments, e.g.
 * /video/cpm/request; an unknown shape falls back to the "video" ad. Click tids count up from T1.
 * /landing.html and /media/ serve fixed bodies, and any other path gets 404 with no body.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the ad service behind biz.ixdebex.ads, which is not rebuilt. It runs on a
 * loopback port inside the process and answers /{ad_shape}/{charge_type}/request with one ad from
 * adserver.json (a non-zero retcode for an affiliate it does not know), with the ad's video_url
 * and landing_url pointing back at itself. It records each ad request and answers and records the
 * trackers' hits: /impress, /click (whose answer carries a transaction id "tid"), /reward and
 * /conversion.
 */
public final class AdServer {
    private final HttpServer server;
    private final JSONObject data;
    private final AtomicInteger transactions = new AtomicInteger();
    /** Each ad request and tracker hit, as its path and query, in arrival order. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    private AdServer() throws Exception {
        try (InputStream in = AdServer.class.getResourceAsStream("/adserver.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start() throws Exception {
        return new AdServer();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The recorded hits whose path ends with "/" + kind, e.g. "impress". */
    public List<String> hits(String kind) {
        List<String> found = new ArrayList<String>();
        synchronized (hits) {
            for (String hit : hits) {
                if (hit.split("\\?")[0].endsWith("/" + kind)) {
                    found.add(hit);
                }
            }
        }
        return found;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int at = pair.indexOf('=');
            values.put(at < 0 ? pair : pair.substring(0, at), at < 0 ? "" : pair.substring(at + 1));
        }
        return values;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String[] parts = path.split("/");
        String kind = parts.length == 0 ? "" : parts[parts.length - 1];
        byte[] body;
        String type = "application/json";
        try {
            if (kind.equals("request") && parts.length == 4) {
                hits.add(path + "?" + rawQuery);
                body = adResponse(parts[1], query(rawQuery).get("affiliate_id")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (kind.equals("impress") || kind.equals("click") || kind.equals("reward") || kind.equals("conversion")) {
                hits.add(path + (rawQuery == null ? "" : "?" + rawQuery));
                JSONObject answer = new JSONObject().put("retcode", 0).put("retmsg", "OK");
                if (kind.equals("click")) {
                    answer.put("tid", "T" + transactions.incrementAndGet());
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/landing.html")) {
                type = "text/html";
                body = data.getString("landing").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/media/")) {
                type = "application/octet-stream";
                try (InputStream in = AdServer.class.getResourceAsStream("/starquest.png")) {
                    body = in.readAllBytes();
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject adResponse(String adShape, String affiliateId) throws Exception {
        JSONArray affiliates = data.getJSONArray("affiliates");
        for (int i = 0; i < affiliates.length(); i++) {
            if (String.valueOf(affiliates.getInt(i)).equals(affiliateId)) {
                JSONObject ads = data.getJSONObject("ads");
                JSONObject ad = new JSONObject(ads.getJSONObject(ads.has(adShape) ? adShape : "video").toString()
                        .replace("{server}", base()));
                return new JSONObject().put("retcode", 0).put("retmsg", "OK").put("data", new JSONArray().put(ad));
            }
        }
        return new JSONObject().put("retcode", 404).put("retmsg", "Unknown affiliate " + affiliateId);
    }
}
