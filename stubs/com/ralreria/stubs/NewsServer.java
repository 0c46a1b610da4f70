/*
 * Stand-in for the vendor's news server that libs.modipage.ModiPage downloads its news from (the
 * real host can't be had here). It answers every GET under /news/ (mobile_android.json,
 * mobile_amazon.json, ...) with the contents of one file, read afresh on each request: a JSON
 * array of objects with date, title and url, as ModiPage.getNewsItemArrayFromJsonString reads.
 * Plain Java, listening on the loopback address only:
 *     java stubs/com/ralreria/stubs/NewsServer.java news.json 8086
 */
package com.ralreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsServer {

    private final Path file;
    private HttpServer server;

    public NewsServer(Path file) {
        this.file = file;
    }

    public static void main(String[] args) throws IOException {
        NewsServer news = new NewsServer(Paths.get(args.length > 0 ? args[0] : "news.json"));
        int port = news.start(args.length > 1 ? Integer.parseInt(args[1]) : 8086);
        System.out.println("News stand-in at http://localhost:" + port + "/news/mobile_android.json");
    }

    /**
     * Serves /news/ on the loopback address; port 0 takes a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/news/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(!Files.isRegularFile(file) ? 404 : 405, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
