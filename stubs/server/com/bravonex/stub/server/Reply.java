package com.bravonex.stub.server;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An answer of the app-server stand-in: status, content type and body. */
public final class Reply {
    private static final Gson GSON = new Gson();

    final int status;
    final String contentType;
    final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** 200 with the given object (a Gson JsonElement, a Map, a bean...) as JSON. */
    public static Reply json(Object value) {
        return json(200, value);
    }

    public static Reply json(int status, Object value) {
        String text = value instanceof String ? (String) value : GSON.toJson(value);
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with the folder dir zipped (its files and sub-folders), as a pack archive the app unpacks. */
    public static Reply zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zipDir(zip, dir, "");
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private static void zipDir(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                zipDir(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
