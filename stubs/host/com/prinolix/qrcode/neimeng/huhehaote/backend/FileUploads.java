/*
 * Stand-in for the app's backend file upload service: stores the files of a multipart upload in a
 * folder of its own and answers with a pathList from each file's name to its URL; served by
 * BackendServer.
 */
package com.prinolix.qrcode.neimeng.huhehaote.backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUploads {
    /** Where the uploaded files are kept; a file's URL ends with its name here. */
    public static final File DIR;
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]+)\"");
    private static final AtomicInteger COUNT = new AtomicInteger();

    static {
        try {
            DIR = Files.createTempDirectory("backend-files").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private FileUploads() {
    }

    static JsonObject upload(BackendServer.Request request) throws IOException {
        String type = request.contentType == null ? "" : request.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            return BackendServer.reply("02", "上传格式错误", null);
        }
        // one char a byte, so that the files' bytes come back unchanged
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        JsonObject pathList = new JsonObject();
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find() || !part.endsWith("\r\n")) {
                continue;
            }
            String fileName = new File(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8)).getName();
            File stored = new File(DIR, COUNT.incrementAndGet() + "_" + fileName);
            Files.write(stored.toPath(), part.substring(head + 4, part.length() - 2)
                    .getBytes(StandardCharsets.ISO_8859_1));
            pathList.addProperty(fileName, "http://127.0.0.1:" + BackendServer.PORT + "/files/" + stored.getName());
        }
        if (pathList.size() == 0) {
            return BackendServer.reply("02", "未收到文件", null);
        }
        JsonObject data = new JsonObject();
        data.add("pathList", pathList);
        return BackendServer.reply("01", "上传成功", data);
    }
}
