/*
 * Hosts the web app in one full-screen WebView, layered under a thin progress bar and a splash
 * view. Every navigation goes through handle, so only http(s) pages on the configured host or its
 * subdomains stay in the app. Page callbacks drive the bar, cookie flushing and splash dismissal,
 * and main-frame load errors swap in an inline offline page. The KDApp bridge lets page script
 * send a file as base64 chunks into a cache file. finishSave then copies that file on a worker
 * thread into the gallery or public storage and reports back through window.KD_onSaved.
 */
package com.calremex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Khadey's Diary — native Android wrapper around the web app.
 *
 * A single full-bleed WebView shows the web app while adding native touches:
 * a splash, a loading bar, file uploads, cookie-persisted sessions,
 * external-link handling, downloads, and JS bridges for sharing, native saves
 * (gallery), haptics and onboarding state.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to; they only need to differ from each other.
     */
    private static final int FILE_REQUEST = 7;
    private static final int STORAGE_REQUEST = 8;
    /**
     * Sub-folder appended under Movies, Pictures or Downloads for saved files, in both save paths.
     */
    private static final String ALBUM = "Khadey's Diary";

    /**
     * Theme colours for the native views, the splash and the pre-23 status bar; showOffline
     * repeats the same hex values inline in its HTML.
     */
    private static final int BG = Color.parseColor("#FBF5F2");
    private static final int INK = Color.parseColor("#2A1424");
    private static final int ROSE = Color.parseColor("#9B2F6B");

    private WebView web;
    private ProgressBar bar;
    /**
     * home is the configured base URL and host is its host part; isOurs compares against host, so
     * if the base URL has no host, every link opens outside.
     */
    private String home;
    private String host;
    /**
     * Pending file-chooser callback; each one is answered exactly once, with null before it is
     * replaced or with the picked URIs before it is cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms exits.
     */
    private long lastBack;
    private SharedPreferences prefs;
    private View splash;
    /**
     * When the splash appeared, used by hideSplash to keep it visible at least 1100 ms; it is left
     * at 0 on restore, where the splash is hidden immediately.
     */
    private long splashShownAt;
    /** Saves in flight: id -> [filename, mime]; used from the bridge, main and worker threads. */
    private final Map<String, String[]> saves = new ConcurrentHashMap<>();
    /**
     * Main-thread handler; JavascriptInterface methods run on a WebView background thread, so
     * bridge work and save results are posted here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Id of the save waiting on the storage permission prompt; only one is held, so a second
     * request before the answer replaces it.
     */
    private String pendingSave;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        home = getString(R.string.app_url);
        host = Uri.parse(home).getHost();
        // Private preferences holding the onboarded flag set through the bridge.
        prefs = getSharedPreferences("kd", MODE_PRIVATE);

        lightSystemBars();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        web = new WebView(this);
        web.setBackgroundColor(BG);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The WebView and later the splash fill the frame; children added later draw on top.
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Horizontal bar 3 dp tall over the top of the page, with a transparent track so only the
        // rose fill shows.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(ROSE));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3)));

        // Added last so it covers both the WebView and the bar until hideSplash fades it.
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // File URLs are disabled; local files reach the page only through the file chooser below.
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets some insecure subresources load on secure pages instead of
        // blocking them all.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends an app token and the version, which lets the server tell requests from this
        // wrapper apart from a plain browser.
        s.setUserAgentString(s.getUserAgentString() + " CalreMexApp/" + BuildInfo.VERSION);

        // Makes Bridge available to script as window.KDApp on pages loaded in this WebView.
        web.addJavascriptInterface(new Bridge(), "KDApp");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted so embedded content on other hosts keeps its session;
        // onPageFinished and onPause flush them to disk.
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            // Both overloads delegate to handle; returning true cancels the load in the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handle(url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return handle(r.getUrl().toString());
            }
            // Each new page resets and shows the bar; onPageFinished hides it again.
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView v, String url) {
                bar.setVisibility(View.GONE);
                // Persists session cookies right after each page rather than only when the
                // activity pauses.
                CookieManager.getInstance().flush();
                hideSplash();
            }
            @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                // Below API 23 only this overload is called; the version check keeps it silent on
                // newer devices, where the request overload below handles errors.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showOffline(failingUrl);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Subresource failures such as a missing image are ignored; only a failed page
                // load replaces the content.
                if (r.isForMainFrame()) showOffline(r.getUrl().toString());
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int progress) {
                // Animated progress exists from API 24; earlier devices jump straight to the
                // value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) bar.setProgress(progress, true);
                else bar.setProgress(progress);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // A chooser still pending from an earlier request is answered with null so that
                // request completes before the new callback takes its place.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                Intent intent = p.createIntent();
                // The extra lets the picker return several items, which onActivityResult reads
                // back from ClipData.
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                boolean video = false;
                // Any accept type starting with video, such as video/mp4, enables the camcorder
                // option.
                for (String t : p.getAcceptTypes()) if (t != null && t.startsWith("video")) video = true;
                Intent chooser = Intent.createChooser(intent, fr() ? "Choisir un fichier" : "Choose a file");
                if (video) {
                    // Offer the camcorder as an extra source when videos are accepted.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
                            new Intent(MediaStore.ACTION_VIDEO_CAPTURE)});
                }
                try {
                    startActivityForResult(chooser, FILE_REQUEST);
                    return true;
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    return false;
                }
            }
        });

        // Downloads started by the web app.
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        // On recreation the WebView history and page come back from the bundle, so the splash,
        // deep-link handling and timer are skipped.
        if (state != null) {
            web.restoreState(state);
            splash.setVisibility(View.GONE);
        } else {
            splashShownAt = System.currentTimeMillis();
            // A deep link is loaded only when isOurs accepts it; otherwise a first run goes to the
            // onboarding page until the bridge records onboardingDone.
            Uri deep = getIntent() != null ? getIntent().getData() : null;
            if (deep != null && isOurs(deep)) {
                web.loadUrl(deep.toString());
            } else if (!prefs.getBoolean("onboarded", false)) {
                web.loadUrl(home + "onboarding.php");
            } else {
                web.loadUrl(home);
            }
            // Safety net: never block the user behind the splash.
            ui.postDelayed(() -> hideSplash(), 6000);
        }
    }

    // ---------------------------------------------------------------- save --

    private File cacheFile(String id) {
        // Each save id maps to one cache file: saveBegin creates it, saveChunk appends to it, and
        // finishSave or a refused permission deletes it.
        return new File(getCacheDir(), "save-" + id);
    }

    private void finishSave(String id) {
        // An id that was never registered or was already taken by a finished save is ignored.
        if (!saves.containsKey(id)) return;
        // Only API 23 to 28 need the runtime write permission; from 29 the MediaStore insert needs
        // none, and before 23 it is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The save stays in the map while the prompt is shown; onRequestPermissionsResult
            // resumes it or discards it.
            pendingSave = id;
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST);
            return;
        }
        // Copying runs off the main thread; the result is posted back because evaluateJavascript
        // has to run on the UI thread.
        new Thread(() -> {
            String[] meta = saves.remove(id);
            File tmp = cacheFile(id);
            boolean ok = false;
            try {
                // API 29 and up go through MediaStore with RELATIVE_PATH and IS_PENDING; older
                // versions write directly into public directories.
                ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? saveToGallery(tmp, meta[0], meta[1])
                        : saveLegacy(tmp, meta[0], meta[1]);
            } catch (Exception ignored) {}
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            // meta[1] is non-null because saveBegin substitutes application/octet-stream for a
            // missing type.
            boolean video = meta[1].startsWith("video");
            // Copied into a final local for the lambda, since ok is reassigned above.
            boolean done = ok;
            ui.post(() -> {
                String msg = done
                        ? (fr() ? (video ? "Vidéo enregistrée dans la galerie ✓"
                                         : "Enregistré dans la galerie ✓")
                                : (video ? "Video saved to gallery ✓" : "Saved to gallery ✓"))
                        : (fr() ? "Échec de l'enregistrement" : "Saving failed");
                // JSONObject.quote escapes the message into a JS string literal; the call does
                // nothing when the page defines no KD_onSaved.
                web.evaluateJavascript(
                        "window.KD_onSaved&&KD_onSaved(" + done + "," + JSONObject.quote(msg) + ")", null);
            });
        }).start();
    }

    private boolean saveToGallery(File src, String name, String mime) throws Exception {
        ContentResolver resolver = getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // IS_PENDING 1 hides the row from other apps until the bytes are written; it is cleared
        // below to publish the item.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection;
        if (mime.startsWith("video")) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + ALBUM);
        } else if (mime.startsWith("image")) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
        } else {
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + ALBUM);
        }

        Uri uri = resolver.insert(collection, v);
        // A null insert result is reported to finishSave as a failure.
        if (uri == null) return false;
        OutputStream out = resolver.openOutputStream(uri);
        // copy closes both streams; a failed copy deletes the pending row before the failure is
        // reported.
        try {
            copy(new FileInputStream(src), out);
        } catch (Exception e) {
            resolver.delete(uri, null, null);
            throw e;
        }

        v.clear();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING makes the finished file visible in gallery apps.
        resolver.update(uri, v, null, null);
        return true;
    }

    private boolean saveLegacy(File src, String name, String mime) throws Exception {
        // Same type-to-folder mapping as saveToGallery, but into a real directory on shared
        // storage.
        String type = mime.startsWith("video") ? Environment.DIRECTORY_MOVIES
                : mime.startsWith("image") ? Environment.DIRECTORY_PICTURES
                : Environment.DIRECTORY_DOWNLOADS;
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), ALBUM);
        // An existing folder is reused; if one cannot be created, the save fails.
        if (!dir.exists() && !dir.mkdirs()) return false;
        // saveBegin reduced the name to letters, digits, dot, underscore and hyphen, so it has no
        // path separator; an existing file with that name is overwritten.
        File out = new File(dir, name);
        copy(new FileInputStream(src), new FileOutputStream(out));
        // Asks the media scanner to index the new file so it appears in gallery apps.
        MediaScannerConnection.scanFile(this, new String[] { out.getAbsolutePath() },
                new String[] { mime }, null);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 64 KiB blocks until read returns -1 at end of stream.
        byte[] buf = new byte[65536];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Acts only when a save is waiting; the id is cleared before use so finishSave can set it
        // again if needed.
        if (code == STORAGE_REQUEST && pendingSave != null) {
            String id = pendingSave;
            pendingSave = null;
            // An empty result array, as when the prompt is interrupted, counts as a denial.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                finishSave(id);
            } else {
                // A denial drops the metadata and the cached bytes, then tells the page through
                // the same KD_onSaved callback with false.
                saves.remove(id);
                //noinspection ResultOfMethodCallIgnored
                cacheFile(id).delete();
                web.evaluateJavascript("window.KD_onSaved&&KD_onSaved(false,"
                        + JSONObject.quote(fr() ? "Autorisation refusée" : "Permission denied")
                        + ")", null);
            }
        }
    }

    // --------------------------------------------------------------- splash --

    private View buildSplash() {
        // Clickable so touches on the splash do not reach the WebView underneath while it shows.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(BG);
        col.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setElevation(dp(12));
        col.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));

        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextColor(INK);
        name.setTextSize(26);
        name.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        name.setPadding(0, dp(22), 0, dp(4));
        col.addView(name);

        TextView tag = new TextView(this);
        tag.setText(fr() ? "Des histoires qui touchent l'âme" : "Stories that touch the soul");
        tag.setTextColor(Color.parseColor("#74626D"));
        tag.setTextSize(14);
        col.addView(tag);

        // gentle entrance animation
        logo.setScaleX(0.6f); logo.setScaleY(0.6f); logo.setAlpha(0f);
        // The logo scales up from 60 percent, the name rises from 250 ms and the tagline fades in
        // from 450 ms, so the three appear one after another.
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(700)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        name.setAlpha(0f); name.setTranslationY(dp(14));
        name.animate().alpha(1f).translationY(0).setStartDelay(250).setDuration(600)
                .setInterpolator(new DecelerateInterpolator()).start();
        tag.setAlpha(0f);
        tag.animate().alpha(1f).setStartDelay(450).setDuration(600).start();

        return col;
    }

    private void hideSplash() {
        // Runs once: the guard skips a hidden splash, and the tag set below marks one already
        // fading, since onPageFinished, showOffline and the 6 s timer can all call this.
        if (splash == null || splash.getVisibility() != View.VISIBLE
                || splash.getTag() != null) return;
        splash.setTag("hiding");
        // Keeps the splash up at least 1100 ms in total; a page finishing at 400 ms waits 700 ms
        // more, while one finishing at 1500 ms fades at once.
        long wait = Math.max(0, 1100 - (System.currentTimeMillis() - splashShownAt));
        // Fades and slightly enlarges the splash over 380 ms, then GONE removes it from layout and
        // touch handling.
        splash.animate().alpha(0f).scaleX(1.06f).scaleY(1.06f)
                .setStartDelay(wait).setDuration(380)
                .withEndAction(() -> splash.setVisibility(View.GONE))
                .start();
    }

    /** Status/nav bars that match the ivory theme (dark icons). */
    private void lightSystemBars() {
        // The light flags turn bar icons dark; before 23 that is not possible, so the status bar
        // is painted dark instead.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) getWindow().setStatusBarColor(INK);
    }

    // -------------------------------------------------------------- routing --

    /** Returns false if the navigation stays inside the WebView. */
    private boolean handle(String url) {
        Uri uri = Uri.parse(url);
        // Own-host links load in the WebView, except APK URLs, which open outside; the substring
        // test also catches .apk anywhere in the path or query.
        if (isOurs(uri)) {
            // APK links open outside the WebView.
            if (url.toLowerCase(Locale.ROOT).contains(".apk")) {
                openOutside(uri);
                return true;
            }
            return false;
        }
        // A URL with no scheme becomes an empty string, so it falls through to openOutside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("tel".equals(scheme)) {
            // Open the dialer (no CALL_PHONE permission needed) with the number re-encoded.
            String number = url.substring(url.indexOf(':') + 1);
            openOutside(Uri.parse("tel:" + Uri.encode(Uri.decode(number))), Intent.ACTION_DIAL);
            return true;
        }
        if ("intent".equals(scheme)) {
            try {
                // Parses an intent: URL into an Intent carrying its action, data, package and
                // extras.
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Treat it like a browser would: only browsable targets, no explicit component.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                // Clearing the grant flags means the launched activity gets no access to this
                // app's content URIs.
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                try { startActivity(i); } catch (ActivityNotFoundException e) {
                    // When no app matches, the browser_fallback_url extra from the URI, if
                    // present, is opened externally instead.
                    String fallback = i.getStringExtra("browser_fallback_url");
                    if (fallback != null) openOutside(Uri.parse(fallback));
                }
            } catch (Exception ignored) {}
            // intent: URLs are always consumed; a parse failure is dropped and the WebView stays
            // on its page.
            return true;
        }
        openOutside(uri); // mailto:, https links to other sites, etc.
        return true;
    }

    /** True for http(s) URLs on the app's own host or one of its subdomains. */
    private boolean isOurs(Uri uri) {
        // Only http and https count, and a missing host on either side yields false.
        String scheme = uri.getScheme();
        String h = uri.getHost();
        if (!("https".equals(scheme) || "http".equals(scheme)) || h == null || host == null)
            return false;
        h = h.toLowerCase(Locale.ROOT);
        String own = host.toLowerCase(Locale.ROOT);
        return h.equals(own) || h.endsWith("." + own);
    }

    /**
     * The default action views the URI.
     */
    private void openOutside(Uri uri) { openOutside(uri, Intent.ACTION_VIEW); }

    private void openOutside(Uri uri, String action) {
        // If no app handles the intent, a toast is shown instead of the exception propagating.
        try { startActivity(new Intent(action, uri)); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, fr() ? "Aucune application pour ouvrir ce lien."
                                      : "No app can open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void download(String url, String userAgent, String disposition, String mime) {
        Uri uri = Uri.parse(url);
        // Only our own non-APK files go through DownloadManager; everything else opens outside.
        if (!isOurs(uri) || url.toLowerCase(Locale.ROOT).contains(".apk")) {
            openOutside(uri);
            return;
        }
        try {
            // Derives a file name from the URL, the Content-Disposition header and the MIME type.
            String filename = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request req = new DownloadManager.Request(uri);
            // Sends the WebView cookies and user agent with the request so the download manager
            // fetches with the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            req.addRequestHeader("Cookie", cookies);
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mime);
            req.setTitle(filename);
            req.setDescription(getString(R.string.app_name));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into public Downloads under the guessed name; any exception while building or
            // enqueuing falls back to opening the URL outside.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, (fr() ? "Téléchargement : " : "Downloading: ") + filename,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            openOutside(uri);
        }
    }

    private void showOffline(String failingUrl) {
        final boolean fr = fr();
        // Only a failing http(s) URL is reused as the retry target; anything else, including null,
        // retries home.
        final String retry = failingUrl != null && failingUrl.startsWith("http") ? failingUrl : home;
        // retry sits inside a single-quoted href, so its single quotes are replaced with %27.
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='margin:0;min-height:100vh;display:grid;place-items:center;"
                + "background:#FBF5F2;color:#2A1424;font:16px sans-serif;text-align:center'>"
                + "<div style='padding:28px;margin:20px;border-radius:24px;"
                + "background:rgba(255,255,255,.75);box-shadow:0 20px 40px -20px rgba(60,40,90,.3)'>"
                + "<div style='font-size:52px'>&#128214;</div>"
                + "<h2 style='font-family:serif'>" + (fr ? "Pas de connexion" : "No connection") + "</h2>"
                + "<p style='color:#74626D'>" + (fr ? "Vérifiez votre connexion Internet puis réessayez."
                                                     : "Check your internet connection and try again.") + "</p>"
                + "<a href='" + retry.replace("'", "%27") + "' style='display:inline-block;margin-top:12px;padding:14px 30px;"
                + "border-radius:999px;background:linear-gradient(135deg,#5B0D3E,#9B2F6B 55%,#EE9FB0);color:#fff;"
                + "text-decoration:none;font-weight:600'>"
                + (fr ? "Réessayer" : "Try again") + "</a></div>";
        // home as base URL keeps relative links on our host; retry is passed as the history URL,
        // so the history entry points at the failed page.
        web.loadDataWithBaseURL(home, html, "text/html", "utf-8", retry);
        // Hides the splash directly rather than waiting for the inline page to report finished.
        hideSplash();
    }

    /**
     * French strings are chosen when the device language is fr, whatever the region; every other
     * language gets English.
     */
    private boolean fr() { return "fr".equals(Locale.getDefault().getLanguage()); }
    /**
     * Converts dp to pixels, e.g. 3 dp at density 2.75 gives round(8.25) = 8 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // ---------------------------------------------------------------- JS API --

    /** Methods callable from the web app as KDApp.* */
    private class Bridge {
        /**
         * Returns the same version that is appended to the user agent.
         */
        @JavascriptInterface public String version() { return BuildInfo.VERSION; }

        @JavascriptInterface public void onboardingDone() {
            // apply writes asynchronously; the flag is read only on a fresh launch in onCreate.
            prefs.edit().putBoolean("onboarded", true).apply();
        }

        @JavascriptInterface public void haptic() {
            // Bridge calls arrive on a background thread, so view work is posted to the main
            // looper.
            ui.post(() -> web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY));
        }

        @JavascriptInterface public void share(String title, String text, String url) {
            ui.post(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // Text and URL are joined with a newline, so text "New story" and url u send "New
                // story\nu"; null or empty text sends the URL alone, and title labels the chooser.
                i.putExtra(Intent.EXTRA_TEXT, (text == null || text.isEmpty() ? "" : text + "\n") + url);
                try { startActivity(Intent.createChooser(i, title)); }
                catch (ActivityNotFoundException ignored) {}
            });
        }

        /** Save flow: begin -> base64 chunks -> end. */
        @JavascriptInterface public String saveBegin(String filename, String mime) {
            // A random UUID keys the save in both the map and the cache file name.
            String id = UUID.randomUUID().toString();
            // Every character outside A-Z, a-z, 0-9, dot, underscore and hyphen becomes _, e.g.
            // "my story?.jpg" becomes "my_story_.jpg"; a null name gets a fixed default.
            String name = filename == null ? "khadeys-diary" : filename.replaceAll("[^A-Za-z0-9._-]", "_");
            // Creates or truncates the cache file; if that fails, the page gets an empty string
            // and no entry is recorded.
            try { new FileOutputStream(cacheFile(id)).close(); }
            catch (Exception e) { return ""; }
            // Metadata is recorded only after the file exists; a null or empty MIME type falls
            // back to application/octet-stream.
            saves.put(id, new String[] { name, mime == null || mime.isEmpty() ? "application/octet-stream" : mime });
            return id;
        }

        @JavascriptInterface public boolean saveChunk(String id, String base64) {
            // Chunks for unknown or already finished ids are refused with false.
            if (!saves.containsKey(id)) return false;
            try {
                // Append mode joins chunks in call order; each chunk is decoded on its own, so
                // chunk boundaries must fall on whole 4-character base64 groups.
                OutputStream out = new FileOutputStream(cacheFile(id), true);
                out.write(Base64.decode(base64, Base64.DEFAULT));
                out.close();
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public void saveEnd(String id) {
            // Posted to the UI thread because finishSave may request permissions and touches the
            // WebView.
            ui.post(() -> finishSave(id));
        }
    }

    // ----------------------------------------------------------- lifecycle --

    @Override protected void onNewIntent(Intent intent) {
        // A link arriving while the activity is running loads in the existing WebView only when
        // isOurs accepts it; other links are ignored.
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri != null && isOurs(uri)) web.loadUrl(uri.toString());
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Results for any other request go to the default handling.
        if (req == FILE_REQUEST && fileCallback != null) {
            Uri[] results = null;
            // A cancel or missing data leaves results null, which tells the WebView that no file
            // was chosen.
            if (res == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // Multiple picks arrive in ClipData; a single pick may set only getData.
                if (clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[] { data.getData() };
                }
            }
            fileCallback.onReceiveValue(results);
            // Cleared so this callback is not answered twice and the next chooser starts fresh.
            fileCallback = null;
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    @Override public void onBackPressed() {
        // Back first walks the WebView history; the double-press exit applies only once no earlier
        // page remains.
        if (web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        // Presses 1500 ms apart exit; a press 2500 ms after the last one only shows the toast
        // again.
        if (now - lastBack < 2000) { super.onBackPressed(); return; }
        lastBack = now;
        Toast.makeText(this, fr() ? "Appuyez encore pour quitter"
                                  : "Press back again to exit", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores WebView history in the bundle so onCreate can restore it after recreation.
        web.saveState(out);
    }

    @Override protected void onPause() {
        super.onPause();
        // Pauses the WebView while hidden and flushes cookies so the session survives if the
        // process is killed.
        web.onPause();
        CookieManager.getInstance().flush();
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes the WebView that onPause suspended.
        web.onResume();
    }
}
