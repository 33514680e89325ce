/*
 * Hosts one WebView page that is served from bundled assets under a fixed home URL, with a
 * "device" path that proxies the page's requests through Direct. The page sends a finished file
 * back through the PLSave bridge in order: start opens a temp file in the cache directory, append
 * decodes Base64 chunks into it, and finishFile opens the system save dialog. onActivityResult
 * then copies the temp file to the chosen document on a background thread. The shared upload state
 * (out, temp, ext, waiting) is guarded by the activity's monitor and cleared by reset. Request
 * code 1 is the page's file chooser and 2 is the save dialog.
 */
package com.symelia.clip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class Main extends Activity {

    /**
     * Requests starting with this prefix are answered in-app, and it is the only URL the frame may
     * navigate to.
     */
    static final String HOME = "https://savetools.example/app/";
    WebView view;
    /**
     * The page's pending file chooser callback; onShowFileChooser answers an earlier one with null
     * before replacing it.
     */
    ValueCallback<Uri[]> picker;
    /**
     * Open while chunks are arriving; null before start and after finishFile or reset.
     */
    OutputStream out;
    File temp;
    String ext;
    /**
     * True from finishFile until reset, so start cannot replace the temp file while the save
     * dialog or copy is pending.
     */
    boolean waiting;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        view = new WebView(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff10152a);
        root.setFitsSystemWindows(true);
        root.addView(view);
        setContentView(root);

        view.setBackgroundColor(0xff10152a);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Bridge methods are called from a WebView background thread, which is why each one
        // synchronizes on the activity.
        view.addJavascriptInterface(new Export(), "PLSave");

        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                String raw = request.getUrl().toString();
                // Returning null leaves the request to the WebView's normal loading.
                if (!raw.startsWith(HOME)) return null;
                // The prefix and any query are stripped, so the home URL plus "device?video=abc"
                // gives "device".
                String path = raw.substring(HOME.length()).split("[?]", 2)[0];
                try {
                    // "device" proxies player metadata or media byte ranges through the app.
                    if (path.equals("device")) {
                        Uri location = request.getUrl();
                        String video = location.getQueryParameter("video");
                        // A video parameter selects metadata; otherwise media, offset and size are
                        // all read, and a missing or non-numeric number throws into the 502 branch
                        // below.
                        byte[] data = video != null ? Direct.player(video) :
                                Direct.part(location.getQueryParameter("media"),
                                        Integer.parseInt(location.getQueryParameter("offset")),
                                        Integer.parseInt(location.getQueryParameter("size")));
                        return new WebResourceResponse(video == null ? "application/octet-stream" : "application/json", null,
                                200, "OK", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(data));
                    }

                    // Everything else under the home URL is served from the bundled assets.
                    if (path.isEmpty()) path = "index.html";
                    // Only flat names of lowercase letters, digits and hyphens with one of these
                    // extensions pass, so "app.js" is served and "../app.js" is left to normal
                    // loading.
                    if (!path.matches("[a-z0-9-]+[.](html|js|wasm)")) return null;
                    String type = path.endsWith(".js") ? "application/javascript" :
                            path.endsWith(".wasm") ? "application/wasm" : "text/html";
                    // WebAssembly is binary, so it gets no charset.
                    return new WebResourceResponse(type, path.endsWith(".wasm") ? null : "UTF-8", getAssets().open(path));
                } catch (Exception deviceError) {
                    // Any failure here, including a proxy error or a missing asset, becomes an
                    // empty 502 response.
                    return new WebResourceResponse("text/plain", "UTF-8", 502, "Unavailable", null,
                            new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only the home URL loads in the frame; an https link the user tapped opens in
                // another app, and every other navigation is dropped.
                if (url.toString().equals(HOME)) return false;
                if (request.hasGesture() && "https".equals(url.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch (Exception ignored) {}
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources are ignored; only the main page brings up the retry
                // dialog.
                if (request.isForMainFrame()) retry();
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                // HTTP errors are handled like network errors: the retry dialog appears only for
                // the main page.
                if (request.isForMainFrame()) retry();
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                try {
                    // The result arrives in onActivityResult under request code 1.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4", "audio/*"}), 1);
                    return true;
                } catch (Exception e) {
                    // The callback is dropped here because it will not receive a result.
                    picker = null;
                    return false;
                }
            }
        });

        view.loadUrl(HOME);
    }

    void retry() {
        // Skipped while the activity is closing, when the dialog would have no window to attach
        // to.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Save Tools")
                .setMessage("No se pudo abrir savetools.example/app/. Revisa tu conexión o inténtalo más tarde.")
                .setPositiveButton("Reintentar", (d, w) -> view.loadUrl(HOME))
                .setNegativeButton("Cerrar", (d, w) -> finish())
                .show();
    }

    public class Export {
        @JavascriptInterface
        public boolean start(String requested) {
            synchronized (Main.this) {
                // Refuses while a save is pending and refuses any format other than mp3 or mp4;
                // otherwise reset discards an upload that was never finished.
                if (waiting || (!"mp3".equals(requested) && !"mp4".equals(requested))) return false;
                reset();
                ext = requested;
                try {
                    temp = File.createTempFile("clip", ".tmp", getCacheDir());
                    out = new FileOutputStream(temp);
                    return true;
                } catch (Exception e) {
                    reset();
                    return false;
                }
            }
        }

        @JavascriptInterface
        public boolean append(String part) {
            synchronized (Main.this) {
                // 400,000 Base64 characters decode to at most 300,000 bytes per call.
                if (out == null || part.length() > 400_000) return false;
                try {
                    out.write(Base64.decode(part, Base64.DEFAULT));
                    // The file grows with each write, so a total above 900 MiB fails the chunk and
                    // reset deletes the file.
                    if (temp.length() > 900L * 1024 * 1024) throw new IOException();
                    return true;
                } catch (Exception e) {
                    // Bad Base64 also lands here, because the decoder throws on invalid input.
                    reset();
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void finishFile() {
            synchronized (Main.this) {
                if (out == null) return;
                // Clearing out makes further append calls fail, and setting waiting blocks a new
                // start until the save completes or is cancelled.
                try { out.close(); out = null; waiting = true; }
                catch (Exception e) { reset(); return; }

                // The save dialog is opened on the UI thread, and its result comes back under
                // request code 2.
                runOnUiThread(() -> {
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(ext.equals("mp3") ? "audio/mpeg" : "video/mp4")
                                .putExtra(Intent.EXTRA_TITLE, "SaveTools-" + System.currentTimeMillis() + "." + ext), 2);
                    } catch (Exception e) {
                        reset();
                        notice("No se pudo abrir el selector.");
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri value = result == RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs are passed on; any other scheme is treated as a cancel.
        if (value != null && !"content".equals(value.getScheme())) value = null;

        if (request == 1 && picker != null) {
            picker.onReceiveValue(value == null ? null : new Uri[]{value});
            picker = null;
        }

        if (request == 2) {
            // A cancelled dialog or a temp file already cleared by reset ends the save and clears
            // waiting.
            if (value == null || temp == null) { reset(); return; }
            Uri destination = value;
            // The copy runs off the UI thread, and "wt" truncates any existing content at the
            // destination.
            new Thread(() -> {
                try {
                    try (InputStream input = new FileInputStream(temp);
                         OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    runOnUiThread(() -> notice("Archivo guardado"));
                } catch (Exception e) {
                    runOnUiThread(() -> notice("No se pudo guardar."));
                } finally {
                    // Whether the copy succeeded or not, reset deletes the temp file and lets a
                    // new start through.
                    reset();
                }
            }).start();
        }
    }

    /**
     * Shares the monitor used by the bridge methods and can be called again safely, since each
     * field is checked or cleared.
     */
    synchronized void reset() {
        try { if (out != null) out.close(); } catch (Exception ignored) {}
        if (temp != null) temp.delete();
        out = null; temp = null; waiting = false;
    }

    void notice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
