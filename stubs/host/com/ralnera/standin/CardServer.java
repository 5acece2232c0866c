/*
 * Stand-in for the card server that CardApi asks (POST .../getcardinfo): a small HTTP server on
 * 127.0.0.1 that checks the request's signature, looks the card up and answers
 * {"respcode", "respmsg", "data": {"cardid", "commble", "mobileno"}, "sign"}, signed as
 * SignUtil.verify checks it. It hands out a session cookie to a request that has none.
 * CardServer.install() starts it and points CardApi at it (system property cardapi.url).
 */
package com.ralnera.standin;

import com.ralnera.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CardServer {
    private final HttpServer server;
    private final Map<String, String[]> cards = new ConcurrentHashMap<>();
    private final AtomicInteger sessions = new AtomicInteger();
    /** Set by a test: replies are altered after signing, as on a tampered line. */
    public volatile boolean tamper;
    public volatile String lastCookie;

    private CardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay/api/", this::handle);
        server.start();
    }

    public static CardServer install() throws IOException {
        CardServer s = new CardServer();
        System.setProperty("cardapi.url", "http://127.0.0.1:" + s.server.getAddress().getPort() + "/pay/api/");
        return s;
    }

    /** Knows the card: its number and phone, and the name of the Bluetooth card it was bound to. */
    public CardServer addCard(TransitCard card, String commble) {
        cards.put(card.id, new String[]{commble, card.phone});
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastCookie = ex.getRequestHeaders().getFirst("Cookie");
        if (lastCookie == null) {
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + sessions.incrementAndGet() + "; Path=/");
        }
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            String[] card = cards.get(request.optString("cardid"));
            if (!ex.getRequestURI().getPath().endsWith("/getcardinfo")) {
                reply.put("respcode", 404).put("respmsg", "无此接口");
            } else if (!SignUtil.verify(body, request.optString("sign", null))) {
                reply.put("respcode", 2).put("respmsg", "签名错误");
            } else if (card == null) {
                reply.put("respcode", 1).put("respmsg", "卡号不存在");
            } else {
                reply.put("respcode", 0).put("respmsg", "成功").put("data", new JSONObject()
                        .put("cardid", request.getString("cardid")).put("commble", card[0]).put("mobileno", card[1]));
            }
            SignUtil.sign(reply);
            if (tamper) reply.put("respmsg", reply.optString("respmsg") + " ");
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
