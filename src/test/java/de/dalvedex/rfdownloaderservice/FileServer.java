package de.dalvedex.rfdownloaderservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The web server that the example and the tests download from, on 127.0.0.1. A path that was not
 * put answers 404. A "stalled" file sends its first half, then waits until the server stops; a
 * "broken" one announces more bytes than it sends.
 */
class FileServer {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> modes = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final CountDownLatch stopping = new CountDownLatch(1);

    FileServer() throws IOException
    {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Without an executor, handlers run on the server's dispatcher thread, so one stalled
        // response would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String put(String path, byte[] content, String mode)
    {
        files.put(path, content);
        modes.put(path, mode);
        return url(path);
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path)
    {
        return hits.getOrDefault(path, 0);
    }

    void stop()
    {
        // Counting down first wakes any stalled handler before the server is stopped without
        // delay.
        stopping.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so paths that answer 404 are counted too.
        hits.merge(path, 1, Integer::sum);
        byte[] content = files.get(path);
        if (content == null) {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String mode = modes.get(path);
        // A broken file announces twice its length: for "broken", 12 bytes are announced and 6 are
        // sent, so the client sees the body end early.
        exchange.sendResponseHeaders(200, mode.equals("broken") ? content.length * 2 : content.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (mode.equals("stalled")) {
                out.write(content, 0, content.length / 2);
                out.flush();
                // Blocks this pool thread until stop counts the latch down.
                stopping.await();
                out.write(content, content.length / 2, content.length - content.length / 2);
            } else {
                out.write(content);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }
}
