/*
 * Runs a browser game inside a WebView, serving every page request from the app's bundled assets
 * under one fixed https origin. assetResponse maps each URL onto an asset path and answers audio
 * and video with byte ranges through AssetRange. The page reaches the activity through the
 * AndroidTown bridge for haptics, exit and save export. The activity reaches the page through
 * townpause and townresume events and the androidTownBack hook. Imports and exports both go
 * through system pickers, and the state in importCallback, pendingExport and exportArtwork waits
 * for onActivityResult.
 */
package ca.telronor.mytown3d;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TownActivity extends Activity {
    private static final String HOME = "https://game-host.example/";
    private static final String HOST = "game-host.example";
    /**
     * These request codes tell the two picker results apart in onActivityResult.
     */
    private static final int IMPORT = 10;
    private static final int EXPORT = 11;
    private WebView town;
    private FrameLayout screen;
    /**
     * Holds the page's open file-chooser callback until a result answers it, or until a newer
     * chooser replaces it.
     */
    private ValueCallback<Uri[]> importCallback;
    /**
     * When exportArtwork is true, the bundled artwork zip is written instead of pendingExport.
     * Either one being set blocks any further export.
     */
    private byte[] pendingExport;
    private boolean exportArtwork;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(57, 35, 24));
        getWindow().setNavigationBarColor(Color.rgb(57, 35, 24));
        screen = new FrameLayout(this);
        setContentView(screen);
        enterImmersiveMode();
        // The flag is restored so that an artwork export still completes if the activity was
        // recreated while the picker was open.
        if (state != null) exportArtwork = state.getBoolean("exportArtwork");
        town = makeView();
        screen.addView(town);
        town.loadUrl(HOME);
    }

    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) return;
        enterImmersiveMode();
        if (town != null) town.evaluateJavascript("window.dispatchEvent(new Event('townresume'))", null);
    }

    private WebView makeView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // All page content comes from shouldInterceptRequest, so direct network fetches are
        // blocked.
        settings.setBlockNetworkLoads(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Consuming every long click suppresses the WebView's default long-press handling.
        view.setOnLongClickListener(v -> true);
        view.setBackgroundColor(Color.rgb(57, 35, 24));
        view.addJavascriptInterface(new PageBridge(), "AndroidTown");
        view.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
                return assetResponse(request);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                Uri link = request.getUrl();
                // Links on the local origin load in place. An https link opens in an external
                // browser, but only when a user gesture started it. Every other navigation is
                // cancelled.
                if (local(link)) return false;
                if ("https".equals(link.getScheme()) && request.hasGesture()) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, link)); }
                    catch (ActivityNotFoundException failure) { notice("No browser is available."); }
                }
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still waiting is answered with null before being replaced, so
                // it is not left hanging.
                if (importCallback != null) importCallback.onReceiveValue(null);
                importCallback = callback;
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(request, IMPORT); }
                catch (ActivityNotFoundException failure) {
                    importCallback = null;
                    callback.onReceiveValue(null);
                    notice("The file picker is unavailable.");
                }
                return true;
            }
        });
        view.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Only the artwork zip path starts an export. It passes no data and sets the artwork
            // flag.
            if (local(Uri.parse(url)) && "/Original_My_Town/Milton_Arena_Art.zip".equals(Uri.parse(url).getPath()))
                chooseExport("Milton_Arena_Art.zip", "application/zip", null, true);
        });
        return view;
    }

    private static boolean local(Uri uri) {
        // getPort returns -1 when the URL gives no port, so a URL that names any explicit port is
        // not local.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1;
    }

    private WebResourceResponse assetResponse(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!local(uri)) return missing();
        String path = uri.getPath();
        if (path == null || path.equals("/")) path = "/index.html";
        // Empty, "." and ".." segments give a 404, so "/a//b" or "/dir/" fail, and every path
        // stays under the asset root.
        for (String part : path.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.equals("..") || part.equals(".")) return missing();
        }
        String asset = path.substring(1);
        // Bundled art is packaged without the "bundled-art/" folder.
        if (asset.startsWith("Original_My_Town/bundled-art/assets/") && asset.endsWith(".webp"))
            asset = "Original_My_Town/" + asset.substring(29);
        else if (asset.startsWith("bundled-sprites/") && asset.endsWith(".webp")) {
            // Dropping 16 characters removes "bundled-sprites/". Only the Resident_Art and
            // Hero_Art folders may be served from there.
            asset = asset.substring(16);
            if (!asset.startsWith("Resident_Art/") && !asset.startsWith("Hero_Art/")) return missing();
        }
        if (asset.equals("Original_My_Town/town-device.js"))
            asset = "android-host/town-device.js";
        // The type comes from the requested path. The remapped asset keeps the same extension.
        String mime = mime(path);
        boolean streamed = mime.startsWith("video/") || mime.startsWith("audio/");
        // A charset is declared only for text types.
        String encoding = mime.startsWith("text/") ? StandardCharsets.UTF_8.name() : null;
        Map<String, String> headers = new HashMap<>();
        if (mime.equals("text/html"))
            headers.put("Content-Security-Policy", "default-src 'self' data: blob:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; frame-src 'self'; object-src 'none'; base-uri 'none'");
        try {
            if (!streamed)
                return new WebResourceResponse(mime, encoding, 200, "OK", headers, getAssets().open(asset));

            // Audio and video support range requests so media can seek.
            long length;
            // openFd is used only to learn the length. An IOException here, as anywhere in this
            // block, ends in a 404.
            try (AssetFileDescriptor descriptor = getAssets().openFd(asset)) {
                length = descriptor.getLength();
            }
            headers.put("Accept-Ranges", "bytes");
            String range = null;
            // The header name is matched case-insensitively, and if the name repeats, the last
            // value wins.
            for (Map.Entry<String, String> item : request.getRequestHeaders().entrySet())
                if ("Range".equalsIgnoreCase(item.getKey())) range = item.getValue();
            // With no Range header, the whole file is sent with its length, while Accept-Ranges
            // still tells the player it can seek.
            if (range == null) {
                headers.put("Content-Length", Long.toString(length));
                return new WebResourceResponse(mime, null, 200, "OK", headers, getAssets().open(asset));
            }
            AssetRange window = AssetRange.parse(range, length);
            if (window == null) {
                headers.put("Content-Range", "bytes */" + length);
                return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers,
                    new ByteArrayInputStream(new byte[0]));
            }
            // Example: a window from 500 to 999 of 1000 bytes sends Content-Length 500 and "bytes
            // 500-999/1000".
            headers.put("Content-Length", Long.toString(window.size()));
            headers.put("Content-Range", "bytes " + window.first + "-" + window.last + "/" + length);
            InputStream body = getAssets().open(asset);
            // If skipping to the window's start fails, the asset stream is closed before the error
            // reaches the outer catch.
            try { return new WebResourceResponse(mime, null, 206, "Partial Content", headers, window.stream(body)); }
            catch (IOException failure) { body.close(); throw failure; }
        } catch (IOException missing) { return missing(); }
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(), 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static String mime(String path) {
        // The extension is whatever follows the last dot. A path with no dot uses the whole string
        // and falls through to octet-stream.
        switch (path.substring(path.lastIndexOf('.') + 1)) {
            case "html": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "webp": return "image/webp";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "woff": return "font/woff";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    @Override public void onBackPressed() {
        // The result arrives as a JSON string. It is "true" only when the page's hook exists and
        // returns true, and in every other case the activity finishes.
        town.evaluateJavascript("window.androidTownBack?.() === true", result -> {
            if (!"true".equals(result)) finish();
        });
    }

    @Override protected void onPause() {
        // The page is told to pause before the WebView itself is paused.
        town.evaluateJavascript("window.dispatchEvent(new Event('townpause'))", null);
        town.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (town != null) {
            town.onResume();
            town.evaluateJavascript("window.dispatchEvent(new Event('townresume'))", null);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the flag is saved. The export's byte data is never written to the Bundle.
        state.putBoolean("exportArtwork", exportArtwork);
    }

    private void chooseExport(String name, String mime, byte[] data, boolean artwork) {
        // While an export is waiting, any new request is dropped without a notice.
        if (pendingExport != null || exportArtwork) return;
        pendingExport = data;
        exportArtwork = artwork;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime)
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(request, EXPORT); }
        catch (ActivityNotFoundException failure) {
            pendingExport = null;
            exportArtwork = false;
            notice("The file picker is unavailable.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one with no data, leaves uri null.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == IMPORT && importCallback != null) {
            // The import callback gets one URI, or null when cancelled, and is then cleared so it
            // is answered only once.
            importCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
            importCallback = null;
        }
        if (request != EXPORT) return;
        byte[] pending = pendingExport;
        boolean artwork = exportArtwork;
        pendingExport = null;
        // The pending state is cleared before the write begins, so a new export can start while
        // this one is being written.
        exportArtwork = false;
        if (uri == null || (pending == null && !artwork)) return;
        // Copying runs off the UI thread, and results come back to the UI thread as toasts.
        new Thread(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(uri, "w");
                 InputStream in = artwork ? getAssets().open("Original_My_Town/Milton_Arena_Art.zip")
                     : new ByteArrayInputStream(pending)) {
                // openOutputStream may return null, and that is handled like a failed write.
                if (out == null) throw new IOException("Missing output stream");
                byte[] buffer = new byte[32768];
                // The data is copied in 32 KiB chunks until the input reports end of stream.
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
                runOnUiThread(() -> notice(artwork ? "Artwork saved." : "Save file exported."));
            } catch (IOException | SecurityException failure) {
                runOnUiThread(() -> notice("The file could not be saved."));
            }
        }, "town-export").start();
    }

    private void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    private final class PageBridge {
        /**
         * "impact" gives a long press, and "confirm" gives CONFIRM on Android R and later. Every
         * other value gives a keyboard tap.
         */
        @JavascriptInterface public void haptic(String amount) {
            runOnUiThread(() -> {
                // Feedback is skipped while the game lacks focus or the activity is finishing.
                if (town == null || !town.hasWindowFocus() || isFinishing()) return;
                int method = "impact".equals(amount) ? HapticFeedbackConstants.LONG_PRESS
                    : "confirm".equals(amount) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP;
                town.performHapticFeedback(method);
            });
        }

        @JavascriptInterface public void exitGame() {
            runOnUiThread(TownActivity.this::finishAndRemoveTask);
        }

        @JavascriptInterface public void exportSave(String name, String json) {
            // Only the autosave name or slots 1 to 3 are accepted, with JSON up to 1,048,576
            // characters. Any other call is ignored without a notice.
            if (name == null || !name.matches("trifecta-my-town-(autosave|slot-[1-3])\\.json") ||
                json == null || json.length() > 1_048_576) return;
            // The JSON is encoded as UTF-8 on the bridge thread, and the picker is started on the
            // UI thread.
            runOnUiThread(() -> chooseExport(name, "application/json", json.getBytes(StandardCharsets.UTF_8), false));
        }
    }
}
