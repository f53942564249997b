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
        this(0);
    }

    /** On a fixed port, for the URLs that a screen's own track arrays name. */
    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    public LocalServer serve(String path, String contentType, byte[] body) {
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

    /** Stops serving a path, so that it can be served again with another body. */
    public LocalServer unserve(String path) {
        server.removeContext(path);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
