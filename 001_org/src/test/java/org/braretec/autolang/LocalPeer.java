package org.braretec.autolang;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP peer on 127.0.0.1 for the tests: it keeps each request as "METHOD uri" (and its body)
 * and answers with the replies queued so far, in order, then 404.
 */
public final class LocalPeer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final Queue<Object[]> replies = new ConcurrentLinkedQueue<>();
    private final HttpServer server;
    private ProxySelector previous;
    private boolean proxying;

    public LocalPeer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object[] reply = replies.poll();
            byte[] body = reply == null ? new byte[0] : ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : (int) reply[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LocalPeer reply(int status, String body) {
        replies.add(new Object[] {status, body});
        return this;
    }

    /**
     * Makes this peer the proxy of every HTTP client built from now until close, so a request for
     * another host is recorded here and never leaves the machine.
     */
    public void proxyAll() {
        previous = ProxySelector.getDefault();
        proxying = true;
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }

    @Override
    public void close() {
        if (proxying) {
            ProxySelector.setDefault(previous);
        }
        server.stop(0);
    }
}
