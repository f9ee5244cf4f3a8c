// Replacement for the app's web service (a stand-in, plain JDK): HTTPS on 127.0.0.1:443 for every host the app names
// (stubs/hosts maps them there), with the self-signed certificate in stubs/server.p12 (its PEM is res/raw/inweighcrt).
// This file is the transport: TLS, form and multipart parsing, a tiny JSON writer and reader. Service.java does the work.
package com.zalvinia.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    /** Folder of server.p12 and data/; the build and the tests run in the project folder. */
    static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private static HttpsServer server;
    static Service service;

    /** Starts the server once per JVM (each Robolectric sandbox loads this class anew, hence the JVM-wide mark); later calls return at once. */
    public static synchronized void start() {
        if (server != null || System.getProperty("stubs.server.running") != null) return;
        try {
            service = new Service(DIR.resolve("data"));
            char[] pass = "inweigh".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt ahead of the JDK's providers, and the JDK's TLS takes its crypto from the first provider
            // that offers it: Conscrypt can make neither X25519 keys for it nor describe every curve it lists when it first loads.
            // So the server offers the NIST curves only, and its first engine is made with the providers ahead of the JDK's set aside.
            if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
            List<Provider> ahead = new ArrayList<>();
            for (Provider pr : Security.getProviders()) {
                if (pr.getName().equals("SUN")) break;
                ahead.add(pr);
            }
            ahead.forEach(pr -> Security.removeProvider(pr.getName()));
            try {
                ssl.createSSLEngine();
            } finally {
                for (int k = 0; k < ahead.size(); k++) Security.insertProviderAt(ahead.get(k), k + 1);
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.host", "127.0.0.1"), Integer.getInteger("stubs.port", 443)), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", ReplacementServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-web-service");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty("stubs.server.running", "https://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort());
        } catch (Exception e) {
            throw new IllegalStateException("The replacement web service did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement web service on " + System.getProperty("stubs.server.running"));
        Thread.currentThread().join();
    }

    /** POST /webservice/<name> (form or multipart) answers JSON; other paths are GET pages. */
    private static void handle(HttpExchange x) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Map<String, String> p = new HashMap<>();
            Service.Upload file = null;
            form(x.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = x.getRequestBody().read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            byte[] body = bytes.toByteArray();
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) file = multipart(new String(body, ISO_8859_1), ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p);
            else form(new String(body, UTF_8), p);
            String path = x.getRequestURI().getPath();
            Object[] page = path.startsWith("/webservice/") ? new Object[]{type, json(service.call(path.substring(12), p, file)).getBytes(UTF_8)}
                    : service.get(path, p);
            if (page == null) {
                status = 404;
                page = new Object[]{"text/plain", "Not found".getBytes(UTF_8)};
            }
            type = (String) page[0];
            out = (byte[]) page[1];
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = json(Service.reply(0, "Server error: " + e, null)).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&"))
                if (kv.indexOf('=') > 0) p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
    }

    /** Text parts go into p; the (last) file part is returned. The body is read as ISO-8859-1 so bytes survive. */
    static Service.Upload multipart(String body, String boundary, Map<String, String> p) {
        Service.Upload file = null;
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), value = part.substring(head + 4).replaceFirst("\r\n\\z", "");
            String name = find(headers, "[ ;]name=\"([^\"]*)\""), fileName = find(headers, "[ ;]filename=\"([^\"]*)\""), mime = find(headers, "(?i)content-type:\\s*([^\\s;]+)");
            if (name == null) continue;
            if (fileName == null) p.put(name, new String(value.getBytes(ISO_8859_1), UTF_8));
            else file = new Service.Upload(fileName, mime == null ? "application/octet-stream" : mime, value.getBytes(ISO_8859_1));
        }
        return file;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof Collection) {
            boolean map = v instanceof Map;
            b.append(map ? '{' : '[');
            String sep = "";
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                if (map) {
                    write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                write(b, o);
            }
            b.append(map ? '}' : ']');
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            b.append('"');
        }
    }

    /** Reads the JSON the app sends in form fields (passenger_details, route, api_details); numbers and booleans stay text. */
    static Object parse(String s) {
        return new Reader(s).value();
    }

    private static final class Reader {
        final String s;
        int at;

        Reader(String s) {
            this.s = s;
        }

        char next() {
            while (Character.isWhitespace(s.charAt(at))) at++;
            return s.charAt(at);
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                for (at++; next() != (c == '{' ? '}' : ']'); ) {
                    if (c == '{') {
                        String k = (String) value();
                        next();
                        at++;
                        m.put(k, value());
                    } else l.add(value());
                    if (next() == ',') at++;
                }
                at++;
                return c == '{' ? m : l;
            }
            StringBuilder b = new StringBuilder();
            if (c == '"') {
                for (at++; s.charAt(at) != '"'; at++) {
                    char d = s.charAt(at);
                    if (d == '\\') {
                        d = s.charAt(++at);
                        if (d == 'u') d = (char) Integer.parseInt(s.substring(at + 1, (at += 4) + 1), 16);
                        else if (d == 'n' || d == 't') d = d == 'n' ? '\n' : '\t';
                    }
                    b.append(d);
                }
                at++;
                return b.toString();
            }
            while (at < s.length() && ",}] \n\r\t".indexOf(s.charAt(at)) < 0) b.append(s.charAt(at++));
            return b.toString().equals("null") ? null : b.toString();
        }
    }
}
