/*
 * Drives Main's WebView client with device? requests while a VideoService, started fresh for each
 * test, answers from a temp folder written once for the class. The helpers send a request for
 * Main.HOME plus device? that is not for the main frame and has no gesture. media() URL-encodes
 * the target URL and then appends the offset and size parameters unencoded, so they stay separate
 * query parameters of the device request.
 */
package com.symelia.clip;

import static com.symelia.clip.MainTest.assertEmpty502;
import static com.symelia.clip.MainTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Eleven characters from the set the stub's id patterns accept; the stub treats an id of any
     * other length as an unknown video.
     */
    static final String ID = "dQw4w9WgXcQ";
    static final String URL = "https://" + VideoService.MEDIA + "/videoplayback?id=" + ID + "&ext=mp4";
    static byte[] video = new byte[300_000];
    static File folder;
    VideoService service;
    Main main;
    WebViewClient client;

    @BeforeClass
    public static void writeVideos() throws Exception {
        folder = Files.createTempDirectory("videos").toFile();
        // Seed 7 gives the same 300,000 bytes on every run, and the audio file holds the first
        // 100,000 of them.
        new Random(7).nextBytes(video);
        Files.write(new File(folder, ID + ".mp4").toPath(), video);
        Files.write(new File(folder, ID + ".m4a").toPath(), Arrays.copyOf(video, 100_000));
    }

    @Before
    public void open() throws Exception {
        service = new VideoService(folder);
        main = Robolectric.buildActivity(Main.class).setup().get();
        client = shadowOf(main.view).getWebViewClient();
    }

    @After
    public void stopService() throws Exception {
        // The proxy socket binds the fixed https.proxyPort, so the next test's service can only
        // start once this one is closed.
        service.close();
    }

    WebResourceResponse device(String query) {
        return client.shouldInterceptRequest(main.view, request(Main.HOME + "device?" + query, false, false));
    }

    WebResourceResponse media(String url, String range) {
        return device("media=" + Uri.encode(url) + range);
    }

    @Test
    public void playerMetadataComesBackUncached() throws Exception {
        WebResourceResponse response = device("video=" + ID);
        assertEquals(200, response.getStatusCode());
        assertEquals("application/json", response.getMimeType());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        JSONObject streams = new JSONObject(new String(response.getData().readAllBytes(), "UTF-8")).getJSONObject("streamingData");
        assertTrue(streams.getJSONArray("formats").getJSONObject(0).getString("url").endsWith("ext=mp4"));
        assertTrue(streams.getJSONArray("adaptiveFormats").getJSONObject(0).getString("url").endsWith("ext=m4a"));

        assertEmpty502(device("video=short"));
        // An id carrying a quote and more JSON text must fail in the same way as an id of the
        // wrong length.
        assertEmpty502(device("video=" + ID + "\",\"x"));
    }

    @Test
    public void mediaRangesComeBackExactly() throws Exception {
        assertArrayEquals(Arrays.copyOf(video, 1000), media(URL, "&offset=0&size=1000").getData().readAllBytes());
        // Offset 250000 with size 50000 ends at byte 299999, the last byte of the file.
        assertArrayEquals(Arrays.copyOfRange(video, 250_000, 300_000), media(URL, "&offset=250000&size=50000").getData().readAllBytes());
        String redirector = URL.replace(VideoService.MEDIA, "redirector.googlevideo.com");
        // The stub answers the redirector host with a 302 to MEDIA, so getting the same bytes
        // shows the redirect was followed.
        assertArrayEquals(Arrays.copyOf(video, 1000), media(redirector, "&offset=0&size=1000").getData().readAllBytes());
    }

    @Test
    public void badMediaRequestsGive502() throws Exception {
        assertEmpty502(media(URL.replace("googlevideo.com", "example.com"), "&offset=0&size=1000"));
        assertEmpty502(media(URL, "&offset=0"));
        // 299000 plus 2000 runs 1000 bytes past the 300,000-byte file, so the file can supply only
        // half of what is asked for; the test expects an empty 502 rather than a short body.
        assertEmpty502(media(URL, "&offset=299000&size=2000"));
        // This offset lies past the end of the file, so the stub answers 416.
        assertEmpty502(media(URL, "&offset=400000&size=1000"));
    }
}
