package dalneNia.bangladesh.playback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Test host: a small HTTP server on 127.0.0.1 that serves the bodies given to it; any other path
 * answers 404.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /** Milliseconds to wait before each body is sent, so that a test can cancel a transfer. */
    public volatile long delayMillis;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves a body at a path; a path served before gets the new body. */
    public LocalServer serve(String path, String contentType, byte[] body) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notServedYet) {
        }
        server.createContext(path, exchange -> {
            try {
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        return this;
    }

    public LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
