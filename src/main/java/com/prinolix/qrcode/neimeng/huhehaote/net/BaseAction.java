package com.prinolix.qrcode.neimeng.huhehaote.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinolix.qrcode.neimeng.huhehaote.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One request to the app's backend: a POST to the address of R.string.backend_url followed by the
 * action's path, sent off the main thread. The backend answers {"code":…,"msg":…,"data":…}; the
 * reply reaches onSucces on the main thread as the list the screens read: [0] the code, [1] the
 * message, [2] the JSON of data (empty when there is none). A request that fails to reach the
 * backend, or a reply that does not parse, reaches onFaild with the message to show.
 */
public abstract class BaseAction {
    protected final Context context;

    public BaseAction(Context context) {
        this.context = context;
    }

    protected abstract void onSucces(ArrayList<String> response);

    protected abstract void onFaild(String err);

    /**
     * Sends the parameters as a JSON body.
     */
    protected void send(String path, JsonObject params) {
        send(path, params.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    protected void send(String path, final byte[] body, final String contentType) {
        final String url = context.getString(R.string.backend_url) + path;
        final String failed = context.getString(R.string.net_connect_failed);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> response = null;
                try {
                    response = toResponse(post(url, body, contentType));
                } catch (Exception e) {
                    response = null;
                }
                final ArrayList<String> result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            onSucces(result);
                        } else {
                            onFaild(failed);
                        }
                    }
                });
            }
        }).start();
    }

    private static String post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static ArrayList<String> toResponse(String reply) {
        JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
        ArrayList<String> response = new ArrayList<>();
        response.add(json.get("code").getAsString());
        response.add(json.has("msg") ? json.get("msg").getAsString() : "");
        JsonElement data = json.get("data");
        response.add(data == null || data.isJsonNull() ? "" : data.toString());
        return response;
    }
}
