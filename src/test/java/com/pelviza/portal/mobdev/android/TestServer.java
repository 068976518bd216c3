/*
 * A local HTTP server on a free localhost port that records every request and answers each exact
 * path from the answers and statuses maps, falling back to 200 with no body. Tests fill the maps
 * before triggering the code under test, then read requests directly or filtered through to(). The
 * server starts in the constructor and runs until close.
 */
package com.pelviza.portal.mobdev.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A local HTTP server that records each request and answers each path as told (200, no body, by default). */
class TestServer implements AutoCloseable {
    record Request(String method, String uri, byte[] body) {
        String text() {
            return new String(body);
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> answers = new ConcurrentHashMap<>();
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    TestServer() throws IOException {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read in full before any answer is sent. text() later decodes it with the
            // platform charset.
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestBody().readAllBytes()));
            byte[] body = answers.getOrDefault(path, "").getBytes();
            // A length of -1 tells HttpServer the response has no body. Writing the empty array
            // afterwards then adds nothing.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    List<Request> to(String path) {
        // Matches by prefix on the whole URI, query included, so "/settings" also matches
        // "/settings?device=1".
        return requests.stream().filter(r -> r.uri().startsWith(path)).collect(Collectors.toList());
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
