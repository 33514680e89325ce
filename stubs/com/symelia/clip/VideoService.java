/*
 * Stand-in for the video service that Direct calls: the player endpoint on www.youtube.com and the
 * media hosts on *.googlevideo.com. It listens on 127.0.0.1 at https.proxyPort as the JVM's HTTPS
 * proxy: each CONNECT is tunnelled to its own HTTPS server, which holds the certificate for both
 * names from the trust store (stubs/service.p12). The videos it knows are the files of one folder:
 * <id>.mp4 is the video and <id>.m4a its audio.
 */
package com.symelia.clip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VideoService implements Closeable {

    static final String MEDIA = "rr1---stub.googlevideo.com";
    final File folder;
    final ServerSocket proxy;
    final HttpsServer https;

    public VideoService(File folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // The first provider's TLS, as the client takes it (Conscrypt under Robolectric).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(local, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::answer);
        https.start();
        proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, local);
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {}
        });
    }

    static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream input = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = input.read();
                if (c < 0) return;
                head.append((char) c);
            }
            // Every host that is asked for is served by the one HTTPS server.
            if (!head.toString().startsWith("CONNECT ")) return;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(input, server));
            pipe(server.getInputStream(), client);
        } catch (IOException ignored) {}
    }

    static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {}
    }

    void answer(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            URI uri = exchange.getRequestURI();
            if (host.equals("www.youtube.com") && uri.getPath().equals("/youtubei/v1/player")) {
                player(exchange);
            } else if (host.equals("redirector.googlevideo.com")) {
                exchange.getResponseHeaders().set("Location", "https://" + MEDIA + uri);
                exchange.sendResponseHeaders(302, -1);
            } else if (host.endsWith(".googlevideo.com") && uri.getPath().equals("/videoplayback")) {
                media(exchange, String.valueOf(uri.getQuery()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    void player(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("\"videoId\":\"([A-Za-z0-9_-]{11})\"").matcher(body);
        String json;
        if (id.find() && new File(folder, id.group(1) + ".mp4").isFile() && new File(folder, id.group(1) + ".m4a").isFile()) {
            json = "{\"playabilityStatus\":{\"status\":\"OK\"},\"streamingData\":{\"formats\":["
                    + format(id.group(1), "mp4", 18, "video/mp4; codecs=\\\"avc1.42001E, mp4a.40.2\\\"")
                    + "],\"adaptiveFormats\":["
                    + format(id.group(1), "m4a", 140, "audio/mp4; codecs=\\\"mp4a.40.2\\\"") + "]}}";
        } else {
            json = "{\"playabilityStatus\":{\"status\":\"ERROR\",\"reason\":\"Este video no está disponible.\"}}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    String format(String id, String ext, int itag, String mimeType) {
        return "{\"itag\":" + itag + ",\"mimeType\":\"" + mimeType + "\",\"contentLength\":\""
                + new File(folder, id + "." + ext).length() + "\",\"url\":\"https://" + MEDIA
                + "/videoplayback?id=" + id + "&ext=" + ext + "\"}";
    }

    void media(HttpExchange exchange, String query) throws IOException {
        Matcher name = Pattern.compile("id=([A-Za-z0-9_-]{11})&ext=(mp4|m4a)").matcher(query);
        File file = name.matches() ? new File(folder, name.group(1) + "." + name.group(2)) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length();
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        // A missing Range header, or one in any form other than bytes=N-M (open-ended bytes=N-
        // included), gets a 416 here. Under the HTTP range rules, a server ignores a missing Range
        // and sends the whole body with 200, and it serves an open-ended range up to the last
        // byte.
        long start = range.matches() ? Long.parseLong(range.group(1)) : total;
        if (start >= total) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        long end = Math.min(Long.parseLong(range.group(2)), total - 1);
        byte[] data = new byte[(int) (end - start + 1)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(start);
            input.readFully(data);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        send(exchange, 206, "application/octet-stream", data);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }
}
