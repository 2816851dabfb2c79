/*
 * Robolectric tests that start TownActivity from its single launcher entry, take the one WebView
 * it shows, and drive the clients, bridge and download listener that the WebView's shadow
 * recorded. Requests for pages and assets go through the WebViewClient's interceptor with
 * fabricated WebResourceRequest objects, so no network is used and responses are compared byte for
 * byte with the APK assets. Picker flows run in two steps: the activity starts an intent for a
 * result, then the test answers it with a Uri or a cancellation. The controller, activity and town
 * fields are refreshed together by attach, which must run again after any recreation.
 */
package ca.telronor.mytown3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TownActivityTest {
    /**
     * Every served URL must start with this exact scheme, host and path; the refused cases in
     * gameFilesAreRewrittenOrRefused vary each part of it.
     */
    private static final String HOME = "https://game-host.example/";
    /**
     * Matches the manifest's launcher filter, limited to this app's package so other installed
     * launchers are not counted.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ca.telronor.mytown3d");

    /**
     * Gives each export test a fresh writable file whose file: Uri stands in for a document the
     * user picked.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<TownActivity> controller;
    private TownActivity activity;
    private WebView town;

    /**
     * setup() runs create, start, post-create, resume and visible, so every test begins with a
     * fully shown activity.
     */
    @Before public void launch() {
        ResolveInfo entry = launcherEntry();
        // The activity is built from the resolved launcher component rather than the class alone,
        // so a manifest that stops exporting it breaks every test here.
        controller = Robolectric.buildActivity(TownActivity.class,
            new Intent(LAUNCHER).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup();
        attach();
    }

    private static ResolveInfo launcherEntry() {
        // Exactly one match is required, which also fails if a second launcher activity is added.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(LAUNCHER, 0);
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    private void attach() {
        activity = controller.get();
        // The content frame's first child is the activity's root layout, and the WebView must be
        // its only child.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, screen.getChildCount());
        town = (WebView) screen.getChildAt(0);
    }

    private static WebResourceRequest request(String url, boolean gesture, Map<String, String> headers) {
        // A minimal main-frame GET; only the gesture flag and headers vary, which are the inputs
        // the client's decisions depend on.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private WebResourceResponse get(String url, String range) {
        // The header key is lower case, so the interceptor has to find it under that spelling; a
        // null range sends no headers at all.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("range", range);
        return shadowOf(town).getWebViewClient().shouldInterceptRequest(town, request(url, false, headers));
    }

    private byte[] asset(String name) throws Exception {
        return activity.getAssets().open(name).readAllBytes();
    }

    /** Calls the AndroidTown interface the way the WebView does, by reflection on annotated methods. */
    private void call(String name, String... args) throws Exception {
        // Returns whatever object was registered under that name with addJavascriptInterface.
        Object bridge = shadowOf(town).getJavascriptInterface("AndroidTown");
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method here takes only strings, so the argument types are built from the
        // argument count.
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // The WebView exposes only annotated methods to scripts, so an unannotated method would be
        // unreachable from the page even though reflection finds it.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        // invoke would fail with IllegalAccessException on a public method declared in a class
        // that is not itself public.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }

    /** Waits for a background export to post its notice to the main looper. */
    private static String awaitNotice(int count) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, roughly five seconds, idling the main looper each
        // time so that a toast posted from the export thread actually runs.
        for (int wait = 0; wait < 500 && ShadowToast.shownToastCount() < count; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // count is the running toast total for the test, so a stray extra notice also fails here.
        assertEquals(count, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    private IntentForResult picker(String action) {
        // Returns null when nothing was started, which makes the action check throw and fail the
        // test.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started;
    }

    private void answer(IntentForResult picker, Uri picked) {
        // A null pick models the user backing out: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(picker.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(picked));
    }

    private void noPickers() {
        // With this set, startActivity throws ActivityNotFoundException for intents nothing
        // resolves, so later picker or browser launches fail as they would on a device without
        // them.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test public void launcherStartsFullScreenAndServesTheIndex() throws Exception {
        assertEquals(TownActivity.class.getName(), launcherEntry().activityInfo.name);
        // The status and navigation bars share the same fixed colour.
        assertEquals(Color.rgb(57, 35, 24), activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(57, 35, 24), activity.getWindow().getNavigationBarColor());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(HOME, shadowOf(town).getLastLoadedUrl());
        WebResourceResponse index = get(HOME, null);
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        // Only the policy's opening is checked, so it can be tightened without editing this test.
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertArrayEquals(asset("index.html"), index.getData().readAllBytes());
    }

    @Test public void gameFilesAreRewrittenOrRefused() throws Exception {
        // Each row holds the requested path, the asset actually read and the expected MIME type;
        // the request path differs from the asset path, so the test covers the rewriting.
        String[][] served = {
            {"Original_My_Town/bundled-art/assets/house.webp", "Original_My_Town/assets/house.webp", "image/webp"},
            {"bundled-sprites/Resident_Art/resident.webp", "Resident_Art/resident.webp", "image/webp"},
            {"bundled-sprites/Hero_Art/hero.webp", "Hero_Art/hero.webp", "image/webp"},
            {"Original_My_Town/town-device.js", "android-host/town-device.js", "text/javascript"},
        };
        for (String[] file : served) {
            WebResourceResponse response = get(HOME + file[0], null);
            assertEquals(file[0], 200, response.getStatusCode());
            assertEquals(file[2], response.getMimeType());
            assertArrayEquals(asset(file[1]), response.getData().readAllBytes());
        }
        // The refused list covers a foreign host, plain http, an explicit :443 port, an empty
        // segment, dot and dot-dot segments, a sprite prefix on a non-sprite folder, and a file
        // that does not exist, each expecting 404 rather than an exception.
        String[] refused = {"https://elsewhere.example/index.html", "http://game-host.example/index.html",
            "https://game-host.example:443/index.html", HOME + "Hero_Art//hero.webp", HOME + "./index.html",
            HOME + "Hero_Art/../index.html", HOME + "bundled-sprites/Original_My_Town/assets/house.webp",
            HOME + "missing.html"};
        for (String url : refused) assertEquals(url, 404, get(url, null).getStatusCode());
    }

    @Test public void mediaAnswersByteRanges() throws Exception {
        String sound = HOME + "Original_My_Town/silence.wav";
        byte[] bytes = asset("Original_My_Town/silence.wav");
        WebResourceResponse whole = get(sound, null);
        assertEquals(200, whole.getStatusCode());
        assertEquals("audio/wav", whole.getMimeType());
        assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
        assertEquals(String.valueOf(bytes.length), whole.getResponseHeaders().get("Content-Length"));

        // Range ends are inclusive: 30 to 69 is 40 bytes, which copyOfRange reaches with the
        // exclusive end 70.
        WebResourceResponse part = get(sound, "bytes=30-69");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 30-69/" + bytes.length, part.getResponseHeaders().get("Content-Range"));
        assertEquals("40", part.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 30, 70), part.getData().readAllBytes());

        // A range starting at the file length selects no byte, so the answer is 416 with the total
        // size after the asterisk.
        WebResourceResponse unsatisfiable = get(sound, "bytes=" + bytes.length + "-");
        assertEquals(416, unsatisfiable.getStatusCode());
        assertEquals("bytes */" + bytes.length, unsatisfiable.getResponseHeaders().get("Content-Range"));
    }

    @Test public void rangeRules() {
        // With a 1200-byte asset, a suffix of 500 gives 700 to 1199, an open end runs to 1199, and
        // an end of 5000 is clamped to 1199.
        long[][] expected = {{700, 1199}, {100, 1199}, {100, 1199}};
        String[] ranges = {"bytes=-500", "bytes=100-", "bytes=100-5000"};
        for (int i = 0; i < ranges.length; i++) {
            AssetRange range = AssetRange.parse(ranges[i], 1200);
            assertEquals(ranges[i], expected[i][0], range.first);
            assertEquals(ranges[i], expected[i][1], range.last);
        }
        // Null is returned for a zero-length suffix, more than one range, a sign or a space before
        // a number, a start at or past the length, and a reversed range.
        for (String refused : new String[] {"bytes=-0", "bytes=0-1,5-9", "bytes=+1-2", "bytes= 1-2", "bytes=1200-", "bytes=9-5"})
            assertNull(refused, AssetRange.parse(refused, 1200));
    }

    @Test public void linksStayOpenInABrowserOrDrop() {
        WebViewClient client = shadowOf(town).getWebViewClient();
        // Same-origin links return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(town, request(HOME + "help.html", true, null)));
        // External links without a user gesture are swallowed and open nothing.
        assertTrue(client.shouldOverrideUrlLoading(town, request("https://example.org/", false, null)));
        // Non-web schemes are swallowed even with a gesture; the null check below shows neither of
        // the two calls started an activity.
        assertTrue(client.shouldOverrideUrlLoading(town, request("mailto:mayor@example.org", true, null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(town, request("https://example.org/", true, null)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/"), browser.getData());
        noPickers();
        // Once nothing can resolve ACTION_VIEW, the failed launch shows a toast instead of
        // crashing.
        client.shouldOverrideUrlLoading(town, request("https://example.org/", true, null));
        assertEquals("No browser is available.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void fileChooserHandsOnThePick() {
        WebChromeClient chrome = shadowOf(town).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        Uri picked = Uri.parse("content://documents/town.json");
        // Each callback is a List::add, so the list records every delivery, including null
        // cancellations.
        chrome.onShowFileChooser(town, first::add, null);
        answer(picker(Intent.ACTION_OPEN_DOCUMENT), picked);
        assertArrayEquals(new Uri[] {picked}, first.get(0));

        chrome.onShowFileChooser(town, first::add, null);
        answer(picker(Intent.ACTION_OPEN_DOCUMENT), null);
        // A cancelled pick still answers once, with null.
        assertEquals(Arrays.asList(first.get(0), null), first);

        chrome.onShowFileChooser(town, first::add, null);
        // Opening a second chooser while one is pending answers the first with null at once, and
        // the next pick goes only to the newest callback.
        chrome.onShowFileChooser(town, second::add, null);
        assertEquals(3, first.size());
        assertNull(first.get(2));
        answer(picker(Intent.ACTION_OPEN_DOCUMENT), picked);
        assertArrayEquals(new Uri[] {picked}, second.get(0));
        assertEquals(3, first.size());

        noPickers();
        // When the picker cannot start, the chooser still claims the request and answers null, so
        // the page is not left waiting.
        assertTrue(chrome.onShowFileChooser(town, second::add, null));
        assertEquals(Arrays.asList(second.get(0), null), second);
        assertEquals("The file picker is unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void saveExportWritesThePickedDocument() throws Exception {
        String name = "trifecta-my-town-slot-2.json";
        String json = "{\"town\":\"Milton\"}";
        // Three rejected calls: another slot's name, null content, and content one character past
        // 1,048,576; none of them opens a picker.
        call("exportSave", "trifecta-my-town-slot-4.json", json);
        call("exportSave", name, null);
        call("exportSave", name, "x".repeat(1_048_577));
        // Null here proves that none of the three calls above started a picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        call("exportSave", name, json);
        IntentForResult save = picker(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals(name, save.intent.getStringExtra(Intent.EXTRA_TITLE));
        // While a save picker is pending, a further export starts no second picker.
        call("exportSave", "trifecta-my-town-autosave.json", json);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        File target = folder.newFile();
        answer(save, Uri.fromFile(target));
        // The write runs off the main thread, hence waiting for the toast rather than checking at
        // once.
        assertEquals("Save file exported.", awaitNotice(1));
        assertEquals(json, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        call("exportSave", name, json);
        // Cancelling shows no toast, which is why the total only reaches 2 after the failed write
        // below.
        answer(picker(Intent.ACTION_CREATE_DOCUMENT), null);
        call("exportSave", name, json);
        // A file in a missing directory cannot be opened, so the write fails and reports it.
        answer(picker(Intent.ACTION_CREATE_DOCUMENT), Uri.fromFile(new File(folder.getRoot(), "gone/save.json")));
        assertEquals("The file could not be saved.", awaitNotice(2));
    }

    @Test public void artworkExportSurvivesRecreation() throws Exception {
        // Only some archive names are offered for saving; this one starts no picker.
        shadowOf(town).getDownloadListener().onDownloadStart(HOME + "Original_My_Town/town.zip", "", "", "application/zip", 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(town).getDownloadListener()
            .onDownloadStart(HOME + "Original_My_Town/Milton_Arena_Art.zip", "", "", "application/zip", 0);
        IntentForResult save = picker(Intent.ACTION_CREATE_DOCUMENT);
        // The result is answered on the new instance with the intent from the old one, so the
        // pending artwork export has to outlive recreation.
        controller.recreate();
        attach();
        File target = folder.newFile();
        answer(save, Uri.fromFile(target));
        assertEquals("Artwork saved.", awaitNotice(1));
        assertArrayEquals(asset("Original_My_Town/Milton_Arena_Art.zip"), Files.readAllBytes(target.toPath()));
    }

    /**
     * Focus is granted first because setup() alone does not deliver it.
     */
    @Test public void hapticsNeedWindowFocus() throws Exception {
        controller.windowFocusChanged(true);
        int[] expected = {HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.KEYBOARD_TAP};
        String[] amounts = {"impact", "confirm", "tick"};
        for (int i = 0; i < amounts.length; i++) {
            call("haptic", amounts[i]);
            assertEquals(amounts[i], expected[i], shadowOf(town).lastHapticFeedbackPerformed());
        }
        controller.windowFocusChanged(false);
        call("haptic", "impact");
        // The last recorded effect is still the earlier KEYBOARD_TAP, showing the call was ignored
        // without focus.
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(town).lastHapticFeedbackPerformed());
    }

    @Test public void exitFinishes() throws Exception {
        call("exitGame");
        assertTrue(activity.isFinishing());
    }

    @Test public void backAsksThePage() {
        ShadowWebView view = shadowOf(town);
        activity.onBackPressed();
        // Optional chaining makes the expression false when the page defines no handler, so back
        // then finishes the activity.
        assertEquals("window.androidTownBack?.() === true", view.getLastEvaluatedJavascript());
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        for (String answer : new String[] {"false", "null"}) {
            // Clears the finishing flag left by the previous round so each answer is judged on its
            // own.
            shadowOf(activity).resetIsFinishing();
            activity.onBackPressed();
            view.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertTrue(answer, activity.isFinishing());
        }
    }

    @Test public void pauseAndResumeReachThePage() {
        // Built without setup() so the resume step can be observed separately.
        controller = Robolectric.buildActivity(TownActivity.class).create().start();
        attach();
        ShadowWebView view = shadowOf(town);
        assertFalse(view.wasOnResumeCalled());
        controller.resume().visible();
        assertTrue(view.wasOnResumeCalled());
        assertEquals("window.dispatchEvent(new Event('townresume'))", view.getLastEvaluatedJavascript());
        controller.pause();
        assertTrue(view.wasOnPauseCalled());
        assertEquals("window.dispatchEvent(new Event('townpause'))", view.getLastEvaluatedJavascript());
        // Regaining window focus sends townresume again even without a new resume.
        controller.windowFocusChanged(true);
        assertEquals("window.dispatchEvent(new Event('townresume'))", view.getLastEvaluatedJavascript());
    }
}
