// Replacement for the app's web service (a stand-in, plain JDK): HTTPS on 127.0.0.1:443 for every host the app
// names (stubs/hosts maps them there), with the self-signed certificate in stubs/server.p12 (its PEM is res/raw/inweighcrt).
// This file is the transport: TLS, form and multipart parsing, a tiny JSON writer and reader. Service.java does the work.
package com.zalvinia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    /** Folder holding server.p12 and data/; the build runs from the project folder. */
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
    private static HttpsServer server;
    static Service service;

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            service = new Service(DIR.resolve("data"));
            char[] pass = "inweigh".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", ReplacementServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-web-service");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("The replacement web service did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement web service listening on https://127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange x) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Map<String, String> p = new HashMap<>();
            Service.Upload file = null;
            form(x.getRequestURI().getRawQuery(), p);
            byte[] body = x.getRequestBody().readAllBytes();
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) file = multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p);
            else form(new String(body, StandardCharsets.UTF_8), p);
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/webservice/")) {
                out = json(service.call(path.substring(12), p, file)).getBytes(StandardCharsets.UTF_8);
            } else {
                Object[] page = service.page(path, p);
                if (page == null) {
                    status = 404;
                    page = new Object[]{"text/plain", "Not found".getBytes(StandardCharsets.UTF_8)};
                }
                type = (String) page[0];
                out = (byte[]) page[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = json(Service.o("success", 0, "message", "Server error: " + e, "data", Service.o())).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into p; the (last) file part is returned. */
    static Service.Upload multipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Service.Upload file = null;
        for (String part : all.split("--" + boundary.replace("\"", ""), -1)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attr(headers, "name"), fileName = attr(headers, "filename");
            if (name == null) continue;
            if (fileName == null) {
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                int t = headers.toLowerCase().indexOf("content-type:");
                String mime = t < 0 ? "application/octet-stream" : headers.substring(t + 13).split("\r\n")[0].trim();
                file = new Service.Upload(name, fileName, mime, value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return file;
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Reads the JSON the app sends in form fields (passenger_details, route, api_details). Numbers stay text. */
    static Object parse(String s) {
        int[] at = {0};
        return value(s, at);
    }

    private static Object value(String s, int[] at) {
        char c = next(s, at);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            while (next(s, at) != '}') {
                String k = (String) value(s, at);
                next(s, at);
                at[0]++;
                m.put(k, value(s, at));
                if (next(s, at) == ',') at[0]++;
            }
            at[0]++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            while (next(s, at) != ']') {
                l.add(value(s, at));
                if (next(s, at) == ',') at[0]++;
            }
            at[0]++;
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char d = s.charAt(at[0]);
                if (d == '\\') {
                    d = s.charAt(++at[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if (d == 'n') d = '\n';
                    else if (d == 't') d = '\t';
                }
                b.append(d);
            }
            at[0]++;
            return b.toString();
        }
        int from = at[0];
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String w = s.substring(from, at[0]);
        return w.equals("null") ? null : w;
    }

    private static char next(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        return s.charAt(at[0]);
    }
}
