/*
 * Fetches data over HTTPS in two shapes: player metadata for a video id, posted as JSON to a fixed
 * player endpoint, and fixed-size byte ranges of a media URL fetched with GET. Both public entry
 * points validate their arguments and then call load. load opens one connection per call, checks
 * the status, and buffers the whole response in memory under a size cap. Redirects on media
 * requests are handled by load calling itself with a counter.
 */
package com.symelia.clip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Direct {

    public static byte[] player(String video) throws IOException {
        // Only an id of exactly eleven letters, digits, underscores or hyphens is accepted, so
        // nothing in it can close the JSON string it is spliced into. The zero offset, size and
        // redirect arguments are unused on this POST path.
        if (video == null || !video.matches("[A-Za-z0-9_-]{11}")) throw new IOException();

        return load("https://www.youtube.com/youtubei/v1/player?prettyPrint=false",
                "{\"context\":{\"client\":{\"clientName\":\"ANDROID\",\"clientVersion\":\"20.10.38\",\"hl\":\"es\"}},\"videoId\":\""
                        + video + "\"}", 0, 0, 0);
    }

    public static byte[] part(String media, int offset, int size) throws IOException {
        // The limits keep the Range arithmetic inside int: the largest end, 900,000,000 + 524,288
        // - 1, is far below Integer.MAX_VALUE.
        if (offset < 0 || offset > 900_000_000 || size < 1 || size > 524_288) throw new IOException();
        return load(media, null, offset, size, 0);
    }

    // A null body means a ranged GET against a media host; otherwise the body is POSTed as JSON.
    static byte[] load(String url, String body, int offset, int size, int redirects) throws IOException {
        // The host pattern is checked only for GETs, whose URL comes from the caller or from a
        // Location header; the POST URL is fixed by player.
        if (redirects > 3 || body == null && !url.matches("https://[a-zA-Z0-9.-]+\\.googlevideo\\.com/videoplayback\\?.+")) {
            throw new IOException();
        }

        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(10000);
            http.setReadTimeout(25000);
            http.setUseCaches(false);
            http.setRequestProperty("Accept-Encoding", "identity");

            if (body != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = http.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // The range end is inclusive, so offset 1000 and size 500 send bytes=1000-1499.
                http.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + size - 1));
            }

            int status = http.getResponseCode();
            // Redirects are followed manually so each target is checked against the media host pattern.
            if (body == null && status >= 300 && status < 400) {
                return load(http.getHeaderField("Location"), null, offset, size, redirects + 1);
            }

            boolean valid = body != null ? status == 200 :
                    status == 206 && String.valueOf(http.getHeaderField("Content-Range")).startsWith("bytes " + offset + "-");
            if (!valid) throw new IOException("HTTP " + status);

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream input = http.getInputStream()) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write: media may not exceed the requested size, and JSON
                    // may not exceed 4 MiB.
                    if (result.size() + read > (body == null ? size : 4_194_304)) throw new IOException();
                    result.write(buffer, 0, read);
                }
            }
            // A short media response also fails, so part returns exactly size bytes or throws.
            if (body == null && result.size() != size) throw new IOException();
            return result.toByteArray();
        } finally {
            // On a redirect this runs after the nested load returns, so each hop's connection is
            // closed.
            http.disconnect();
        }
    }
}
