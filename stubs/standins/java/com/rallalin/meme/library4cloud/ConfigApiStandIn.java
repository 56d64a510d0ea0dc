/*
 * Stand-in for the lib4cloud configuration API, a sign-in service that is not rebuilt: a plain HTTP
 * server on 127.0.0.1:18080, where the plist's encrypted "domain" points. POST /v1/oauth/token with
 * grant_type=client_credentials issues a bearer token; GET /v1/configurations/lib4cloud carrying an
 * issued token in its Authorization header answers the config JSON that the stand-in was given;
 * anything else is refused with 401.
 */
package com.rallalin.meme.library4cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigApiStandIn {
    public static final int PORT = 18080;

    private final HttpServer server;
    private final String config;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger configsServed = new AtomicInteger();

    public ConfigApiStandIn(String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/v1/oauth/token", this::token);
        server.createContext("/v1/configurations/lib4cloud", this::configuration);
        server.start();
    }

    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any POST whose form holds grant_type=client_credentials gets a token, since client id
        // and secret go unchecked; OAuth 2.0 requires client authentication for this grant.
        if (!"POST".equals(exchange.getRequestMethod())
                || !Arrays.asList(form.split("&")).contains("grant_type=client_credentials")) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Issued tokens stay accepted until stop despite the stated expires_in of 3600; OAuth 2.0
        // servers refuse expired tokens.
        tokens.add(token);
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void configuration(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"GET".equals(exchange.getRequestMethod()) || authorization == null
                || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        configsServed.incrementAndGet();
        answer(exchange, 200, config);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int tokensIssued() {
        return tokens.size();
    }

    public int configsServed() {
        return configsServed.get();
    }

    public void stop() {
        server.stop(0);
    }
}
