// Part of the stand-in server for the app's fixed servers (storage/oss/api-c/beta-api-c.service.example):
// HTTP :80 and HTTPS :443 (certificate in stubs/backend/backend.p12) on the loopback address the JVM's hosts file
// gives those names, routing by path. This file serves the mini-app package (storage) and the host-app version (oss).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final File DIR = new File("stubs/backend");
    private static final char[] PASSWORD = "backend".toCharArray();
    private static final String[] CHANNELS = {"publish", "debug"};
    private static Backend instance;

    // Robolectric loads this class once per sandbox; the servers and this state are one per JVM, kept in JDK types
    // under a system property so that every sandbox's Backend serves and changes the same thing.
    private final Map<String, HttpHandler> routes;
    private final Map<String, String> manifests;
    private final Map<String, byte[]> files;
    private final AtomicBoolean packageDamaged;

    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (Exception e) {
                throw new IllegalStateException("backend: " + e, e);
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private Backend() throws Exception {
        synchronized (System.getProperties()) {
            Object[] state = (Object[]) System.getProperties().get("backend.state");
            boolean first = state == null;
            if (first) {
                state = new Object[]{new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new AtomicBoolean()};
                System.getProperties().put("backend.state", state);
            }
            routes = (Map<String, HttpHandler>) state[0];
            manifests = (Map<String, String>) state[1];
            files = (Map<String, byte[]>) state[2];
            packageDamaged = (AtomicBoolean) state[3];
            if (first) serve();
        }
    }

    private void serve() throws Exception {
        for (String channel : CHANNELS) {
            publishMiniApp(channel);
            setClientVersion(channel, 59, "5.1.4", "", false);
        }
        // /product/app/<channel>/resource/product.json, /client/app/<channel>/resource/client.json and the files they name
        HttpHandler releases = ex -> {
            String[] part = ex.getRequestURI().getPath().split("/");
            String manifest = part.length == 6 && part[4].equals("resource") ? manifests.get(part[1] + "/" + part[3]) : null;
            if (manifest != null && part[5].equals(part[1] + ".json")) {
                send(ex, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex);
            }
        };
        handle("/product/app/", releases);
        handle("/client/app/", releases);

        InetAddress address = InetAddress.getByName("storage.service.example");
        HttpHandler router = this::route;
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", router);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "backend.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", router);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** Routes [path] to [handler] (null removes it); a path ending in "/" takes every path below it (the longest prefix wins). */
    public void handle(String path, HttpHandler handler) {
        if (handler == null) routes.remove(path);
        else routes.put(path, handler);
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            HttpHandler handler = routes.get(path);
            if (handler == null) {
                String best = null;
                for (String p : routes.keySet()) {
                    if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
                }
                if (best != null) handler = routes.get(best);
            }
            if (handler == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else handler.handle(ex);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Publishes the next version of the mini app in stubs/backend/mini-app on [channel] ("publish" or "debug"):
     * zips the folder (app.json left out, a version.json added), and writes the manifest from app.json and the zip.
     */
    public JsonObject publishMiniApp(String channel) throws IOException {
        synchronized (manifests) {
            return publish(channel);
        }
    }

    private JsonObject publish(String channel) throws IOException {
        String last = manifests.get("product/" + channel);
        int code = last == null ? 1 : JsonParser.parseString(last).getAsJsonObject().get("version_code").getAsInt() + 1;
        File folder = new File(DIR, "mini-app");
        JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "app.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject version = new JsonObject();
        version.addProperty("version_code", code);
        version.addProperty("version_name", "1.0." + code);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] list = folder.listFiles();
            Arrays.sort(list);
            for (File f : list) {
                if (f.isFile() && !f.getName().equals("app.json")) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write(version.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = bytes.toByteArray();
        String file = "/product/app/" + channel + "/package/" + app.get("open_id").getAsLong() + "-" + code + ".zip";
        files.put(file, zip);

        JsonObject manifest = new JsonObject();
        for (String key : new String[]{"open_id", "app_name", "entry", "place_local_host", "trust_host", "release_note"}) {
            manifest.add(key, app.get(key));
        }
        manifest.addProperty("config", app.get("config").toString());
        manifest.add("version_code", version.get("version_code"));
        manifest.add("version_name", version.get("version_name"));
        manifest.addProperty("publish_time", System.currentTimeMillis());
        manifest.addProperty("zip_file_url", "https://storage.service.example" + file);
        manifest.addProperty("zip_file_size", zip.length);
        manifest.addProperty("check_sum", md5(zip));
        manifests.put("product/" + channel, manifest.toString());
        return manifest;
    }

    /** When true the package is served with one byte changed, as a broken transfer would give it. */
    public void setPackageDamaged(boolean damaged) {
        packageDamaged.set(damaged);
    }

    /** Publishes host-app version [code] on [channel], with a small apk file for it. */
    public void setClientVersion(String channel, int code, String name, String releaseNote, boolean constraint) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream apk = new ZipOutputStream(bytes)) {
            apk.putNextEntry(new ZipEntry("version.txt"));
            apk.write((code + " " + name).getBytes(StandardCharsets.UTF_8));
        }
        String file = "/client/app/" + channel + "/apk/weimao-" + code + ".apk";
        files.put(file, bytes.toByteArray());
        JsonObject manifest = new JsonObject();
        manifest.addProperty("version_code", code);
        manifest.addProperty("version_name", name);
        manifest.addProperty("release_note", releaseNote);
        manifest.addProperty("apk_file_url", "https://oss.service.example" + file);
        manifest.addProperty("constraint", constraint);
        manifests.put("client/" + channel, manifest.toString());
    }

    private void sendFile(HttpExchange ex) throws IOException {
        byte[] body = files.get(ex.getRequestURI().getPath());
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (packageDamaged.get() && ex.getRequestURI().getPath().endsWith(".zip")) {
            body = body.clone();
            body[body.length / 2] ^= 1;
        }
        send(ex, 200, "application/octet-stream", body);
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
