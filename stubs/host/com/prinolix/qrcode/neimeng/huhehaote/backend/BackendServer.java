/*
 * Stand-in for the app's backend (the server at R.string.backend_url): a small HTTP server on
 * 127.0.0.1 that answers the app's net actions with data of its own.
 */
package com.prinolix.qrcode.neimeng.huhehaote.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each service answers one path (the path a net action sends to) with the reply
 * {"code":…,"msg":…,"data":…} that BaseAction turns into the screens' list. A service for another
 * action is one more register line in the static block, in a class of its own if it is long.
 */
public final class BackendServer {
    /** The port that R.string.backend_url names. */
    public static final int PORT = 18600;

    /** One backend service. */
    public interface Service {
        JsonObject answer(Request request) throws Exception;
    }

    /** A request as it came: its content type and body. */
    public static final class Request {
        public final String contentType;
        public final byte[] body;

        Request(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        /** The body as the JSON object that BaseAction.send(path, params) posts. */
        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        public String param(String name) {
            JsonElement value = json().get(name);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }
    }

    private static final Map<String, Service> SERVICES = new LinkedHashMap<>();
    private static HttpServer server;

    static {
        register("param/load", AppServices::loadParam);
        register("invitecode/query", AppServices::queryInvitecode);
        register("card/careful", AppServices::cardCareful);
        register("pay/unify", PayServices::unify);
        register("order/query", PayServices::queryOrder);
        register("bluetooth/confirm", PayServices::confirm);
        register("file/upload", FileUploads::upload);
    }

    private BackendServer() {
    }

    public static synchronized void register(String path, Service service) {
        SERVICES.put("/" + path, service);
    }

    /** Puts the backend in place; a second call while it runs does nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: port " + PORT + " is taken", e);
        }
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    /** Takes the backend away, as when the network is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The reply every service gives. */
    public static JsonObject reply(String code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        Service service = SERVICES.get(exchange.getRequestURI().getPath());
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            if (service == null || !"POST".equals(exchange.getRequestMethod())) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                Request request = new Request(exchange.getRequestHeaders().getFirst("Content-Type"), body.toByteArray());
                answer = service.answer(request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
