/*
 * Builds a multipart/form-data body in memory and posts it to "file/upload" through
 * BaseAction.send. The body holds one "name" text part, then one image/jpeg part per file. Files
 * are read on the calling thread before any request starts, so a read error reports
 * onFileUploadFaild at once and nothing is sent. Code "01" delivers response[2], the data JSON;
 * other codes deliver the backend's message.
 */
package com.prinolix.qrcode.neimeng.huhehaote.net.action;

import android.content.Context;

import com.prinolix.qrcode.neimeng.huhehaote.net.BaseAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads files as a multipart form (the field "name", then one "file" part a file): "01" with
 * {"pathList":{file name: URL}} when the backend stored them; that JSON reaches onFileUploadSucces.
 */
public class FileUploadAction extends BaseAction {

    public interface Inter_fileupload {
        void onFileUploadSucces(String result);

        void onFileUploadFaild(String err);
    }

    /**
     * Separates the parts, so no part's content may contain this string; the closing line adds
     * "--" after it.
     */
    private static final String BOUNDARY = "----FileUploadBoundary7MA4YWxkTrZu0gW";

    private final Inter_fileupload inter;

    public FileUploadAction(Context context, Inter_fileupload inter) {
        super(context);
        this.inter = inter;
    }

    public void sendAction(String name, List<File> files) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            part(body, "form-data; name=\"name\"", null, name.getBytes(StandardCharsets.UTF_8));
            // An empty list sends only the name part followed by the closing delimiter.
            for (File file : files) {
                part(body, "form-data; name=\"file\"; filename=\"" + file.getName() + "\"", "image/jpeg",
                        read(file));
            }
            // The closing delimiter "--" + BOUNDARY + "--" ends the form; without it the last part
            // is not terminated.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Runs synchronously on the caller's thread, unlike the send callbacks, which arrive
            // on the main thread.
            inter.onFileUploadFaild(e.getMessage());
            return;
        }
        send("file/upload", body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY);
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static void part(ByteArrayOutputStream body, String disposition, String type, byte[] content)
            throws IOException {
        // Example: with type null, the part for the name field is "--" + BOUNDARY +
        // "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n", then the content bytes and
        // "\r\n".
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void onSucces(ArrayList<String> response) {
        if ("01".equals(response.get(0))) {
            inter.onFileUploadSucces(response.get(2));
        } else {
            inter.onFileUploadFaild(response.get(1));
        }
    }

    @Override
    protected void onFaild(String err) {
        inter.onFileUploadFaild(err);
    }
}
