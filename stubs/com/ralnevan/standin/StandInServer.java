/*
 * Stand-in, not part of the SDK: the servers the SDK talks to can't be had here, so this one plays
 * the platform's social server (accounts and sessions), its Facebook sign-in and the ad tracking
 * endpoint, on a loopback port chosen at start, with accounts in memory. Tests and the example
 * point ServerMode.DEVELOPMENT at url().
 */
package com.ralnevan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> trackingHits = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private Map<String, String> facebookUser;

    /**
     * Accepts social calls only with this consumer key and secret.
     */
    public StandInServer(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Signs a Facebook user in on this device, with a fresh access token.
     */
    public synchronized void signInToFacebook(String uid, String email) {
        facebookUser = Map.of("facebook_uid", uid, "email", email, "access_token", UUID.randomUUID().toString(), "expires_in", "3600");
    }

    public synchronized List<String> trackingHits() {
        return new ArrayList<>(trackingHits);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        if (path.startsWith("/track/")) {
            trackingHits.add(path);
            answer(exchange, 200, Map.of());
        } else if (!path.startsWith("/users/") && !path.startsWith("/session/") && !path.startsWith("/facebook/")) {
            answer(exchange, 404, Map.of("error", "Not found: " + path));
        } else if (!consumerKey.equals(form.get("consumer_key")) || !consumerSecret.equals(form.get("consumer_secret"))) {
            answer(exchange, 401, Map.of("error", "Unknown consumer key or secret"));
        } else {
            answerSocial(exchange, path, form);
        }
    }

    private void answerSocial(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("username", "");
        String email = form.getOrDefault("email", "");
        Map<String, String> account = accounts.get(name);
        switch (path) {
            case "/users/register":
            case "/facebook/register":
                if (path.startsWith("/facebook/") && (facebookUser == null || !facebookUser.get("facebook_uid").equals(form.get("facebook_uid"))
                        || !facebookUser.get("access_token").equals(form.get("access_token")))) {
                    answer(exchange, 401, Map.of("error", "Not signed in to Facebook"));
                } else if (path.startsWith("/facebook/") && !"true".equals(form.get("tos"))) {
                    answer(exchange, 400, Map.of("error", "Terms of service not accepted"));
                } else if (name.isEmpty() || email.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                    answer(exchange, 400, Map.of("error", "Gamername, password and email are required"));
                } else if (account != null) {
                    answer(exchange, 409, Map.of("error", "Gamername is taken"));
                } else if (findByEmail(email) != null) {
                    answer(exchange, 409, Map.of("error", "Email address is taken"));
                } else {
                    account = new HashMap<>(form);
                    account.remove("session");
                    accounts.put(name, account);
                    answerSession(exchange, name);
                }
                break;
            case "/users/login":
                if (account == null || !account.get("password").equals(form.get("password"))) {
                    answer(exchange, 401, Map.of("error", "Wrong gamername or password"));
                } else {
                    answerSession(exchange, name);
                }
                break;
            case "/users/guest":
                name = "guest-" + (accounts.size() + 1);
                accounts.put(name, new HashMap<>(Map.of("username", name, "password", UUID.randomUUID().toString())));
                answerSession(exchange, name);
                break;
            case "/users/forgot_password":
                if (findByEmail(email) == null) {
                    answer(exchange, 404, Map.of("error", "Unknown email address"));
                } else {
                    passwordResets.add(email);
                    answer(exchange, 200, Map.of());
                }
                break;
            case "/users/test_gamername":
                String gamername = form.getOrDefault("gamername", "");
                if (accounts.containsKey(gamername)) {
                    List<String> suggestions = new ArrayList<>();
                    for (int i = 1; suggestions.size() < 3; i++) {
                        if (!accounts.containsKey(gamername + i)) {
                            suggestions.add(gamername + i);
                        }
                    }
                    answer(exchange, 409, Map.of("error", "Gamername is taken", "suggestions", suggestions));
                } else {
                    answer(exchange, 200, Map.of());
                }
                break;
            case "/users/test_email":
                if (findByEmail(email) != null) {
                    answer(exchange, 409, Map.of("error", "Email address is taken"));
                } else {
                    answer(exchange, 200, Map.of());
                }
                break;
            case "/session/check":
                if (sessions.containsKey(form.get("session"))) {
                    answer(exchange, 200, Map.of("session", form.get("session")));
                } else {
                    answer(exchange, 401, Map.of("error", "Unknown session"));
                }
                break;
            case "/facebook/login":
                answerFacebookLogin(exchange);
                break;
            default:
                answer(exchange, 404, Map.of("error", "Not found: " + path));
        }
    }

    private void answerFacebookLogin(HttpExchange exchange) throws IOException {
        if (facebookUser == null) {
            answer(exchange, 200, Map.of("status", "cancelled"));
            return;
        }
        for (Map<String, String> account : accounts.values()) {
            if (facebookUser.get("facebook_uid").equals(account.get("facebook_uid"))) {
                answerSession(exchange, account.get("username"));
                return;
            }
        }
        Map<String, Object> answer = new HashMap<>(facebookUser);
        answer.put("status", findByEmail(facebookUser.get("email")) == null ? "newEmailAddress" : "takenEmailAddress");
        answer(exchange, 200, answer);
    }

    private Map<String, String> findByEmail(String email) {
        for (Map<String, String> account : accounts.values()) {
            if (email.equalsIgnoreCase(account.get("email"))) {
                return account;
            }
        }
        return null;
    }

    private void answerSession(HttpExchange exchange, String name) throws IOException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, name);
        answer(exchange, 200, Map.of("status", "success", "session", session, "username", name));
    }

    private void answer(HttpExchange exchange, int code, Map<String, ?> json) throws IOException {
        byte[] body = new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
