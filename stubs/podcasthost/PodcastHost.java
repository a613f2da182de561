/*
 * Stand-in for the podcast, audio and stream hosts that the track arrays name (audio.example.org,
 * stream.example.org), which can't be reached here: a small HTTP server on this machine's loopback
 * that serves each host's files from stubs/podcasthost/<host>/. The JVM reaches it as its HTTP
 * proxy (http.proxyHost and http.proxyPort), so the app's URLs stay as written.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class PodcastHost {
    private final HttpServer server;
    private final File root;

    private PodcastHost(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the files under root and makes this JVM's HTTP requests go through it. */
    public static PodcastHost start(File root) throws IOException {
        PodcastHost host = new PodcastHost(root);
        System.setProperty("http.proxyHost", host.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(host.server.getAddress().getPort()));
        return host;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        File file = new File(new File(root, host), uri.getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "audio/wav";
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
