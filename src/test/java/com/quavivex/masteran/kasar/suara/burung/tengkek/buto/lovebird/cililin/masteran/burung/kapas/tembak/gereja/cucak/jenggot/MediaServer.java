/*
 * Serves test media over HTTP from a loopback server on a free port and routes the track lists'
 * fixed port to it. The constructor starts the server and replaces the process-wide default
 * ProxySelector: any URI on port 8765 goes through an HTTP proxy at this server, everything else
 * connects directly. A request's path, without its leading slash, names a file under stubs/media
 * unless serve registered text under that name. stop puts the saved selector back; until then
 * every later connection in the process is routed this way.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in media server for a test: serves stubs/media on a free loopback port. The track lists name
 * the media server's own port (8765), so requests for that port go to this server as to a proxy.
 */
final class MediaServer {
    private static final int MEDIA_PORT = 8765;

    private final HttpServer server;
    /**
     * Captured before the constructor replaces the default, so stop can restore it.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * A concurrent map because serve runs on the test thread while the handler reads on the
     * server's thread.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();

    MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            try {
                // Registered text wins over a file of the same name; a file that does not exist
                // gets 404 with no body, as length -1 means.
                byte[] body = served.containsKey(name) ? served.get(name) : Files.readAllBytes(Paths.get("stubs/media", name));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (NoSuchFileException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == MEDIA_PORT ? toServer : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** From now on serves text under the given name instead of the file. */
    void serve(String name, String text) {
        served.put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }
}
