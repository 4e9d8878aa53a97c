/*
 * Drives MainActivity under Robolectric through its real entry points: launch and VIEW intents,
 * the WebView's client callbacks and download listener, the KDApp script bridge, back presses and
 * recreation. Each test calls start, which builds and resumes the activity and caches the layout
 * root, the WebView and its shadow in fields that the helpers bridge, route, shadow and
 * assertOpened read, so start must run before any of them. The layout is read by position: child 0
 * of the root is the WebView, child 1 the progress bar and child 2 the splash. Work the app posts
 * to the main thread only runs once a test idles the main looper, so tests idle before asserting
 * on it.
 */
package com.calremex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test builds a fresh activity, but a value the app records in one start is still seen by a
 * later start in the same test, as the onboarding test shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host the app treats as its own; the first launch opens HOME + "onboarding.php" and, once
     * onboarding is done, bare HOME.
     */
    private static final String HOME = "http://localhost/";

    /**
     * Kept so tests can deliver newIntent or recreate the running activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * These four are null until show runs and are rebound by show after a recreate.
     */
    private MainActivity app;
    private ViewGroup root;
    private WebView web;
    private ShadowWebView page;

    @After
    public void resetLocale() {
        // The French test changes the default locale, and later tests compare English toast text,
        // so it is put back after every test.
        Locale.setDefault(Locale.US);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been given its first URL on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        show(controller.get());
    }

    /**
     * Split from start so that a recreated instance can be rebound without building a new
     * activity.
     */
    private void show(MainActivity activity) {
        app = activity;
        // Takes the content frame's first child as the layout root; the casts here and on the next
        // line fail if the layout order changes.
        root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        page = shadowOf(web);
    }

    private void startLink(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Calls a KDApp method as page script would, then runs what it posted to the main thread. */
    private Object bridge(String name, Object... args) throws Exception {
        // The app registers the bridge object under the name "KDApp", the name page script uses.
        Object bridge = page.getJavascriptInterface("KDApp");
        // Matches on name alone, taking the first public method found, so args must fit that
        // method's parameter types or invoke throws.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Bridge methods post their effects to the main looper, so idling here makes them
                // visible before the caller asserts.
                shadowOf(getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private boolean route(String url) {
        // Returns true when the app handles the URL itself and keeps it out of the WebView, false
        // when the WebView should load it.
        return page.getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Minimal request: only the URL and the main-frame flag vary; it is always a GET with a
        // gesture, no headers and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private ShadowActivity shadow() {
        return shadowOf(app);
    }

    private void assertOpened(String action, String data) {
        // Takes the next queued started activity, so each call consumes one; it fails with a
        // NullPointerException when nothing was started.
        Intent i = shadow().getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    @Test
    public void startPageFollowsOnboardingAndOwnDeepLinks() throws Exception {
        start(null);
        assertEquals(HOME + "onboarding.php", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CalreMexApp/1.0.4"));
        assertEquals("1.0.4", bridge("version"));
        bridge("onboardingDone");
        start(null);
        assertEquals(HOME, page.getLastLoadedUrl());
        startLink("http://localhost/story/7");
        assertEquals("http://localhost/story/7", page.getLastLoadedUrl());
        startLink("https://m.localhost/story/8");
        assertEquals("https://m.localhost/story/8", page.getLastLoadedUrl());
        startLink("https://notlocalhost/story/7");
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void linksStayInsideOnlyOnOwnHost() {
        start(null);
        assertFalse(route("http://localhost/story/7"));
        assertNull(shadow().getNextStartedActivity());

        assertTrue(route("http://localhost/get/app.APK"));
        assertOpened(Intent.ACTION_VIEW, "http://localhost/get/app.APK");
        assertTrue(route("https://example.org/"));
        assertOpened(Intent.ACTION_VIEW, "https://example.org/");
        assertTrue(route("mailto:hi@example.org"));
        assertOpened(Intent.ACTION_VIEW, "mailto:hi@example.org");
        assertTrue(route("tel:+33 1 23"));
        // A tel link opens the dialer rather than VIEW, with the number encoded: "+33 1 23"
        // becomes "%2B33%201%2023".
        assertOpened(Intent.ACTION_DIAL, "tel:" + Uri.encode("+33 1 23"));
    }

    @Test
    public void intentUrlsStartBrowsableIntentsOrTheirFallback() {
        start(null);
        String url = "intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end";
        assertTrue(route(url));
        Intent started = shadow().getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertEquals("zxing://scan/", started.getDataString());

        // No app takes the intent: its fallback opens, and with no app for that either, a toast.
        shadowOf(app.getApplication()).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/get"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        // The zxing intent cannot start, so its percent-decoded browser_fallback_url opens
        // instead. The next URL, for which nothing resolves, only shows a toast.
        assertTrue(route(url));
        assertOpened(Intent.ACTION_VIEW, "https://example.org/get");
        assertTrue(route("https://example.org/other"));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsOwnFilesAndOpensOthersOutside() {
        start(null);
        CookieManager.getInstance().setCookie(HOME, "sid=42");
        page.getDownloadListener().onDownloadStart("http://localhost/files/report.pdf", "Agent/1",
                "attachment; filename=\"r.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        var request = shadowOf(shadowOf(dm).getRequest(0));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(request.getDestination().getPath().endsWith("/Download/r.pdf"));
        assertEquals("Downloading: r.pdf", ShadowToast.getTextOfLatestToast());

        page.getDownloadListener().onDownloadStart("https://example.org/r.pdf", "Agent/1", null,
                "application/pdf", 10);
        assertOpened(Intent.ACTION_VIEW, "https://example.org/r.pdf");
        page.getDownloadListener().onDownloadStart("http://localhost/app.apk", "Agent/1", null,
                "application/vnd.android.package-archive", 10);
        assertOpened(Intent.ACTION_VIEW, "http://localhost/app.apk");
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void mainFrameErrorsShowTheOfflinePage() {
        start(null);
        WebViewClient client = page.getWebViewClient();
        // A null WebResourceError is passed, so the app's error handling must cope with it.
        client.onReceivedError(web, request("http://localhost/pic.png", false), null);
        assertNull(page.getLastLoadDataWithBaseURL());

        client.onReceivedError(web, request("http://localhost/story/7", true), null);
        ShadowWebView.LoadDataWithBaseURL offline = page.getLastLoadDataWithBaseURL();
        assertEquals("http://localhost/story/7", offline.historyUrl);
        assertTrue(offline.data.contains("href='http://localhost/story/7'"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());

        // about:blank cannot be retried, so the offline page is recorded under HOME instead.
        client.onReceivedError(web, request("about:blank", true), null);
        assertEquals(HOME, page.getLastLoadDataWithBaseURL().historyUrl);
    }

    private static WebChromeClient.FileChooserParams chooser(int mode, String... types) {
        // Only the mode and accept types vary; createIntent gives a GET_CONTENT for any type,
        // which the app wraps in a chooser.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    @Test
    public void fileUploadsAnswerEachChooserOnce() {
        start(null);
        WebChromeClient client = page.getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");

        assertTrue(client.onShowFileChooser(web, callback,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "video/mp4")));
        ShadowActivity.IntentForResult asked = shadow().getNextStartedActivityForResult();
        // Request code 7 is what the activity's result handling must match for the answer to reach
        // the callback.
        assertEquals(7, asked.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        Intent inner = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // For a video accept type, a video capture intent is offered first among the chooser's
        // initial intents.
        Intent camera = (Intent) asked.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Intent two = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        two.setClipData(clip);
        // A multiple pick comes back as ClipData, which the app turns into the array [a, b] in
        // clip order.
        shadow().receiveResult(asked.intent, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[] {a, b}, answers.get(0));

        client.onShowFileChooser(web, callback,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        asked = shadow().getNextStartedActivityForResult();
        inner = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single image pick sets no multiple flag and offers no capture intent here, and its
        // answer is read from the result's data URI.
        assertFalse(inner.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        assertFalse(asked.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadow().receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, answers.get(1));

        client.onShowFileChooser(web, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        asked = shadow().getNextStartedActivityForResult();
        // Opening a second chooser while the first is pending answers the earlier callback with
        // null at once.
        client.onShowFileChooser(web, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(answers.get(2));
        // The cancelled result still yields an answer, null, making four in all.
        shadow().receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void shareSendsTextAndUrlWithTheAppNameAsSubject() throws Exception {
        start(null);
        bridge("share", "Share", "New story", "http://localhost/s/1");
        Intent chooser = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("New story\nhttp://localhost/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        bridge("share", "Share", "", "http://localhost/s/1");
        send = shadow().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hapticPerformsVirtualKeyFeedback() throws Exception {
        start(null);
        bridge("haptic");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(web).lastHapticFeedbackPerformed());
    }

    /** Waits for the save thread to report to the page, running what it posts. */
    private void assertSaved(String js) throws InterruptedException {
        // Polls up to 250 times 20 ms, about five seconds, idling the looper each round because
        // the save thread posts its result to the main thread.
        for (int i = 0; i < 250 && !js.equals(page.getLastEvaluatedJavascript()); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(js, page.getLastEvaluatedJavascript());
        // Once the page is told, no staged "save-" file may remain in the cache directory, whether
        // the save succeeded or failed.
        String[] left = app.getCacheDir().list((dir, name) -> name.startsWith("save-"));
        assertEquals(0, left.length);
    }

    @Test
    public void savesFilesIntoTheGalleryCollectionOfTheirType() throws Exception {
        start(null);
        String album = "/" + app.getString(R.string.app_name);
        Object[][] cases = {
            {"my story?.jpg", "image/jpeg", MediaStore.Images.Media.getContentUri("external_primary"),
                "Pictures" + album, "Saved to gallery ✓"},
            {"clip.mp4", "video/mp4", MediaStore.Video.Media.getContentUri("external_primary"),
                "Movies" + album, "Video saved to gallery ✓"},
            {"notes.txt", "text/plain", MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "Download" + album, "Saved to gallery ✓"},
        };
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Ties insert IDs to n: the first save writes to the collection URI ending in /1, where
        // the output stream for that case is registered.
        resolver.setNextDatabaseIdForInserts(0);
        int n = 0;
        for (Object[] c : cases) {
            String id = (String) bridge("saveBegin", c[0], c[1]);
            assertTrue((Boolean) bridge("saveChunk", id, Base64.encodeToString("hello ".getBytes(), 0)));
            assertTrue((Boolean) bridge("saveChunk", id, Base64.encodeToString("world".getBytes(), 0)));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Registered before saveEnd because that is when the app opens the inserted URI for
            // writing.
            resolver.registerOutputStream(Uri.parse(c[2] + "/" + ++n), written);
            bridge("saveEnd", id);
            assertSaved("window.KD_onSaved&&KD_onSaved(true,\"" + c[4] + "\")");
            assertEquals("hello world", written.toString());
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(n - 1);
            ContentValues inserted = insert.getContentValues();
            assertEquals(c[2], insert.getUri());
            assertEquals(c[3], inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertEquals(0, (int) resolver.getUpdateStatements().get(n - 1).getContentValues()
                    .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        }
        // Characters unfit for a file name are replaced: "my story?.jpg" is stored as
        // "my_story_.jpg".
        assertEquals("my_story_.jpg", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // An ID that saveBegin never returned is refused with false.
        assertFalse((Boolean) bridge("saveChunk", "unknown", "aGk="));
    }

    @Test
    public void aFailedWriteReportsSavingFailed() throws Exception {
        start(null);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(
                Uri.parse(MediaStore.Images.Media.getContentUri("external_primary") + "/1"),
                new OutputStream() {
                    @Override public void write(int b) throws IOException { throw new IOException("full"); }
                });
        String id = (String) bridge("saveBegin", "a.png", "image/png");
        bridge("saveChunk", id, "aGk=");
        bridge("saveEnd", id);
        assertSaved("window.KD_onSaved&&KD_onSaved(false,\"Saving failed\")");
    }

    @Test
    public void backWalksHistoryThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        start(null);
        page.setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        app.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Sleeps past the two-second window, so the next press counts as a first press again and
        // does not finish.
        Thread.sleep(2100);
        app.onBackPressed();
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void linksWhileRunningLoadOnlyOnOwnHost() {
        start(null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        assertEquals(HOME + "onboarding.php", page.getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/story/9")));
        assertEquals("http://localhost/story/9", page.getLastLoadedUrl());
    }

    @Test
    public void barFollowsLoadingAndRecreationRestoresWithoutSplash() {
        start(null);
        ProgressBar bar = (ProgressBar) root.getChildAt(1);
        View splash = root.getChildAt(2);
        page.getWebViewClient().onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        page.getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        page.getWebViewClient().onPageFinished(web, HOME);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());

        page.pushEntryToHistory("http://localhost/story/9");
        // After recreate the fields are rebound to the new instance, whose WebView reloads the
        // pushed history entry and whose splash stays hidden.
        show(controller.recreate().get());
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());
        assertEquals("http://localhost/story/9", page.getLastLoadedUrl());
    }

    @Test
    public void aFrenchDeviceGetsFrenchWording() {
        Locale.setDefault(Locale.FRANCE);
        start(null);
        app.onBackPressed();
        assertEquals("Appuyez encore pour quitter", ShadowToast.getTextOfLatestToast());
    }
}
