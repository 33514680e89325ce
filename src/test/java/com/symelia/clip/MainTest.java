/*
 * Checks the Activity side of Main under Robolectric: the WebView opens on the bundled home page
 * and serves assets only for exact names. Navigation stays on HOME while tapped https links go to
 * an outside viewer, and main-frame errors raise a dialog that offers a retry or closes the app.
 * The file chooser passes on only content URIs, and the PLSave interface streams Base64 chunks
 * into a document picked in the system save dialog. request() and assertEmpty502 are static so
 * that DeviceTest can use them too.
 */
package com.symelia.clip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    Main main;
    WebViewClient client;

    @Before
    public void open() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        client = shadowOf(main.view).getWebViewClient();
    }

    /**
     * Fake request that is always a GET, never a redirect and has no headers; only the URL, the
     * main-frame flag and the gesture flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    WebResourceResponse fetch(String name) {
        return client.shouldInterceptRequest(main.view, request(Main.HOME + name, false, false));
    }

    static void assertEmpty502(WebResourceResponse response) throws Exception {
        assertEquals(502, response.getStatusCode());
        // An error has to come back as a 502 response with an empty body, because a null result
        // would let the WebView load the URL itself.
        assertEquals(0, response.getData().readAllBytes().length);
    }

    @Test
    public void opensOnTheBundledHomePage() throws Exception {
        assertEquals(Main.HOME, shadowOf(main.view).getLastLoadedUrl());
        WebResourceResponse page = fetch("");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("PLSave"));
        assertEquals("application/javascript", fetch("lame.js").getMimeType());
    }

    @Test
    public void servesOnlyFlatAssetNames() throws Exception {
        assertEquals("application/javascript", fetch("lame.js").getMimeType());
        // Null means the request is not handled, so the WebView goes on with it; a path containing
        // .., a name in different case or another host gets no asset.
        assertNull(fetch("../lame.js"));
        assertNull(fetch("Lame.js"));
        assertNull(client.shouldInterceptRequest(main.view, request("https://other.example/lame.js", false, false)));
        assertEmpty502(fetch("missing.js"));
    }

    @Test
    public void navigatesOnlyHomeAndOpensTappedHttpsLinks() {
        // false lets the WebView load HOME; true means the navigation was taken over, either by
        // starting a viewer or by dropping it.
        assertFalse(client.shouldOverrideUrlLoading(main.view, request(Main.HOME, true, false)));
        assertTrue(client.shouldOverrideUrlLoading(main.view, request("https://example.com/a", true, true)));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        // Without a gesture the https link is still stopped, and so is the http link that has one.
        assertTrue(client.shouldOverrideUrlLoading(main.view, request("https://example.com/b", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(main.view, request("http://example.com/c", true, true)));
        // Null here shows that neither stopped link started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorsOfferRetryOrClose() {
        // An error on a sub-resource raises no dialog.
        client.onReceivedHttpError(main.view, request(Main.HOME + "lame.js", false, false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Loading another URL first lets the later check see that Reintentar really reloaded HOME.
        main.view.loadUrl("about:blank");
        client.onReceivedError(main.view, request(Main.HOME, true, false), null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Tools", shadowOf(dialog).getTitle());
        assertEquals("Reintentar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler runs from the main looper, so the looper is drained before its
        // effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.HOME, shadowOf(main.view).getLastLoadedUrl());

        client.onReceivedHttpError(main.view, request(Main.HOME, true, false), null);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cerrar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserPassesOnlyContentUris() {
        WebChromeClient chrome = shadowOf(main.view).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        Uri file = Uri.parse("content://media/external/audio/7");
        // Three rounds: a content URI, a file URI and a cancel. The callback has to be called in
        // every round, so chosen ends up with three entries.
        for (Uri result : new Uri[]{file, Uri.parse("file:///sdcard/a.mp3"), null}) {
            assertTrue(chrome.onShowFileChooser(main.view, chosen::add, null));
            IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            assertArrayEquals(new String[]{"video/mp4", "audio/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(main).receiveResult(picker.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().setData(result));
        }
        assertArrayEquals(new Uri[]{file}, chosen.get(0));
        assertNull(chosen.get(1));
        assertNull(chosen.get(2));
    }

    String encode(String text) {
        // DEFAULT adds a line break after the data, so append has to accept Base64 that ends in a
        // newline.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void savesTheFinishedFileThroughTheSaveDialog() throws Exception {
        Main.Export save = (Main.Export) shadowOf(main.view).getJavascriptInterface("PLSave");
        // wav is refused, while mp4 here and mp3 in the next test are accepted.
        assertFalse(save.start("wav"));
        assertTrue(save.start("mp4"));
        assertTrue(save.append(encode("frames ")));
        assertTrue(save.append(encode("and sound")));
        save.finishFile();
        IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals("video/mp4", dialog.intent.getType());
        assertTrue(dialog.intent.getStringExtra(Intent.EXTRA_TITLE).matches("SaveTools-[0-9]+[.]mp4"));
        // A new start is refused while the finished file waits for its destination.
        assertFalse(save.start("mp3"));

        Uri destination = Uri.parse("content://documents/video/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(destination));
        // The copy to the destination runs off the main thread. The loop polls main.waiting for up
        // to 500 × 10 ms = 5 s, and the looper is then drained so that the toast gets posted.
        for (int i = 0; i < 500 && main.waiting; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // The two decoded chunks are written in order with nothing between them.
        assertEquals("frames and sound", saved.toString());
        assertEquals("Archivo guardado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badChunksAndCancelsEndTheSave() {
        Main.Export save = (Main.Export) shadowOf(main.view).getJavascriptInterface("PLSave");
        assertTrue(save.start("mp3"));
        // A chunk that is not Base64 is refused and ends the save, so the next valid chunk is
        // refused too and a new start is allowed.
        assertFalse(save.append("not*base64"));
        assertFalse(save.append(encode("late")));
        assertTrue(save.start("mp3"));
        save.finishFile();
        IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("audio/mpeg", dialog.intent.getType());
        // Cancelling the save dialog with no data also ends the save, so the next start succeeds.
        shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertTrue(save.start("mp4"));
    }
}
