/*
 * Tests put bytes in files under a path, hand url(path) to the code under test, then read requests
 * to see what was fetched and with which Range. The server answers on its own thread rather than
 * the test's, so the shared collections are concurrent and the delay is volatile, and a test may
 * change them while a transfer runs.
 */
package harness;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on this machine for the app's downloads, images and schedules. It serves the bytes
 * put under a path; a Range request ("bytes=N-") whose If-Range, if any, matches gets a 206. It can
 * send slowly, and break off a broken path's transfer halfway.
 */
public class LocalServer implements AutoCloseable {
    /**
     * Every served file carries this date; an If-Range equal to it lets a Range apply, while any
     * other If-Range value gets the whole file with 200.
     */
    public static final String LAST_MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request's path (with its query) and Range header. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> broken = ConcurrentHashMap.newKeySet();
    /**
     * Pause after each 1024-byte chunk; it is 0 unless a test sets it, so transfers run at full
     * speed.
     */
    public volatile int millisPerKilobyte;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        // Recorded before the 404 check, so unknown paths show up too; a request without a Range
        // is recorded ending in "null".
        requests.add(exchange.getRequestURI() + " " + range);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(LAST_MODIFIED))) {
            // Only the start is read: "bytes=1000-" gives from 1000, and the body always runs on
            // to its last byte.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
        boolean breaks = broken.contains(path);
        // A 3000-byte body sent from 1000 gets 206 with length 2000, while "bytes=0-" gives from 0
        // and so 200. Length 0 means chunked, so a broken transfer declares no size for the client
        // to check against.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, breaks ? 0 : body.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int at = from; at < body.length; at += 1024) {
            // With 4096 bytes the break comes at offset 2048, after two chunks; a resume starting
            // at 3000 throws before writing anything.
            if (breaks && at >= body.length / 2) {
                throw new IOException("transfer broken off"); // the connection closes unfinished
            }
            out.write(body, at, Math.min(1024, body.length - at));
            out.flush();
            sleep(millisPerKilobyte);
        }
        out.close();
    }

    /**
     * The interrupt flag is set again instead of throwing, so the transfer loop carries on.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
