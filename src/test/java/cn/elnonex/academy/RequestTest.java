/*
 * Drives the bridge's request method against local HTTP servers and checks the "network" events it
 * reports. A POST is echoed back with status 200. Three requests are refused with status 0 and an
 * error message before any connection is made. A reply larger than the reader accepts comes back
 * as 413.
 */
package cn.elnonex.academy;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequestTest extends Harness {
    @Test public void requestReachesTheServerAndAnswersAsNetworkEvent() throws Exception {
        // The id given first returns in the event. The non-empty token is expected to reach the
        // server as a Bearer header, seen through the echoed "bearer" flag.
        bridge.request("r1", serve(), "/api/plan", "POST", "{\"day\":1}", "token");
        settle();
        JSONObject event = last("network");
        assertEquals("r1", event.getString("id"));
        assertEquals(200, event.getInt("status"));
        assertEquals("/api/plan", event.getJSONObject("data").getString("path"));
        assertTrue(event.getJSONObject("data").getBoolean("bearer"));
        assertEquals(1, event.getJSONObject("data").getJSONObject("received").getInt("day"));
    }

    /**
     * Each event is matched by index to the request sent in the same position, so this relies on
     * events arriving in request order.
     */
    @Test public void refusedRequestsReportStatusZeroBeforeConnecting() throws Exception {
        String base = serve();
        bridge.request("path", base, "/api/other", "POST", "{}", "");
        bridge.request("get", base, "/api/plan", "GET", "{}", "");
        bridge.request("http", "http://example.com", "/api/plan", "POST", "{}", "");
        settle();
        List<JSONObject> events = events("network");
        // The first two refusals share one message; the plain-HTTP external address gets its own.
        String[] messages = {"请求无效", "请求无效", "外网服务需要使用HTTPS地址"};
        for (int i = 0; i < 3; i++) {
            assertEquals(0, events.get(i).getInt("status"));
            assertEquals(messages[i], events.get(i).getJSONObject("data").getString("error"));
        }
    }

    @Test public void replyPastTheReadersCapIs413() throws Exception {
        // A hand-made loopback server on a free port sends one oversized body. Length 0 in
        // sendResponseHeaders makes it chunked, so the client learns the size only while reading.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) { out.write(new byte[2_000_001]); } catch (Exception ignored) {}
        });
        server.start();
        bridge.request("big", "http://127.0.0.1:" + server.getAddress().getPort(), "/api/content", "POST", "{}", "");
        settle();
        assertEquals(413, last("network").getInt("status"));
    }
}
