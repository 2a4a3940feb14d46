/*
 * Checks a remote release feed for a newer build of the running app, downloads and verifies that
 * APK, and hands it to the system installer, reporting every step to a page inside a WebView. Page
 * calls come in through the JavaScript-interface methods and are moved to the UI thread. Network
 * and file work runs on one single-thread executor, and its results are applied back on the UI
 * thread through complete() or runOnUiThread, both of which drop them once close() has run. Each
 * change is sent to the page as a JSON snapshot by emit(), which stays silent until start() marks
 * the page ready. The host activity is expected to call resumed() on resume and close() when it is
 * finished.
 */
package ru.valviza.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
    private static final String TAG = "ValvizaAppUpdate";
    /**
     * One hour in milliseconds (3,600,000), the unit for the retry, freshness and stale-file
     * windows.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private final Activity host;
    private final WebView view;
    private final File cache;
    private final SharedPreferences preferences;
    private final PackageInfo installed;
    /**
     * While this returns true, checks, downloads and installs are refused, and explicit requests
     * report "controller".
     */
    private final BooleanSupplier controllerBusy;
    /**
     * One thread runs feed checks, note fetches, downloads and cache cleanup in submission order,
     * so they never overlap; close() interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Newest feed entry that is newer than the installed version, or null; its cacheName keys the
     * downloaded file and decides whether notes and the verified file still apply.
     */
    private ReleaseIndex available;
    /**
     * APK that passed the digest, package and signer checks; cleared when the file vanishes or the
     * feed names a different release.
     */
    private File verified;
    private String state = "idle";
    private boolean uiReady;
    /**
     * Set while a check or download is in flight, which blocks another check, download or install
     * until complete() clears it.
     */
    private boolean working;
    /**
     * Set after sending the user to the unknown-sources settings screen, so resumed() re-reads the
     * install permission on return.
     */
    private boolean permissionScreen;
    private boolean closed;

    public AppUpdater(Activity host, WebView view, BooleanSupplier controllerBusy) {
        this.host = host;
        this.view = view;
        this.controllerBusy = controllerBusy;
        cache = new File(host.getCacheDir(), "app-updates");
        preferences = host.getSharedPreferences("valviza-app-updates-v1", Activity.MODE_PRIVATE);
        PackageInfo info;
        try {
            // Signer flags are requested here so verifyPackage can usually reuse this info instead
            // of querying again.
            info = host.getPackageManager().getPackageInfo(host.getPackageName(), signatureFlags());
        } catch (PackageManager.NameNotFoundException e) {
            // A null installed package disables checks, downloads and cleanup, and the page shows
            // "—" as the installed version.
            info = null;
        }
        installed = info;
        // Offline startup may display a recent verified result, never stale as current.
        long age = System.currentTimeMillis() - preferences.getLong("lastGood", 0L);
        if (installed != null && age >= 0L && age < 24L * HOUR) {
            try {
                // A stored feed that fails to parse throws IOException and is ignored.
                ReleaseIndex cached = ReleaseIndex.read(
                        preferences.getString("feed", ""), host.getPackageName());
                if (cached.isNewer(version(installed))) {
                    available = cached;
                    state = "available";
                }
            } catch (IOException ignored) {
            }
        }
        // Startup stays network-free. WebView's ready callback schedules feed I/O.
        if (installed != null) worker.execute(this::cleanInstalled);
    }

    /**
     * Called by the page once it can render; it receives the current snapshot before any automatic
     * check runs.
     */
    @JavascriptInterface public void start() {
        host.runOnUiThread(() -> {
            if (closed) return;
            uiReady = true;
            emit();
            scheduleCheck();
        });
    }
    /**
     * Unlike automatic checks, an explicit check reports "checking", "controller" and "offline".
     */
    @JavascriptInterface public void check() { host.runOnUiThread(() -> check(true)); }
    @JavascriptInterface public void notes() { host.runOnUiThread(this::loadNotes); }
    @JavascriptInterface public void download() { host.runOnUiThread(this::downloadSelected); }
    @JavascriptInterface public void install() { host.runOnUiThread(this::openInstaller); }

    /**
     * Handles an APK deleted while paused and a return from the install-permission settings
     * screen, then maybe runs an automatic check.
     */
    public void resumed() {
        if (!uiReady || closed) return;
        if (verified != null && !verified.isFile()) {
            verified = null;
            status("available");
        }
        if (permissionScreen) {
            permissionScreen = false;
            if (verified != null) {
                // The permission may have been granted or refused in settings, so this chooses
                // between "ready" and "permission" again.
                status(host.getPackageManager().canRequestPackageInstalls() ? "ready" : "permission");
            }
        }
        scheduleCheck();
    }

    public void close() {
        closed = true;
        worker.shutdownNow();
    }

    /**
     * Automatic checks are throttled: none while an APK is verified, and none within an hour of
     * any attempt or 12 hours of a success. With the last attempt 2 hours ago and the last success
     * 13 hours ago, both windows have passed and check(false) runs; a negative difference from a
     * clock change does not throttle.
     */
    private void scheduleCheck() {
        if (verified != null || controllerBusy.getAsBoolean()) return;
        long now = System.currentTimeMillis();
        long sinceTry = now - preferences.getLong("lastTry", 0L);
        long sinceGood = now - preferences.getLong("lastGood", 0L);
        if ((sinceTry >= 0L && sinceTry < HOUR) || (sinceGood >= 0L && sinceGood < 12L * HOUR)) {
            return;
        }
        check(false);
    }

    private void check(boolean explicit) {
        if (closed || working || installed == null) return;
        if (controllerBusy.getAsBoolean()) {
            if (explicit) status("controller");
            return;
        }
        working = true;
        if (explicit) status("checking");
        // The attempt time is saved before any network access, so failed attempts also hold off
        // automatic checks for an hour.
        preferences.edit().putLong("lastTry", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            try {
                String feed = loadIndex();
                ReleaseIndex release = ReleaseIndex.read(feed, host.getPackageName());
                complete(() -> {
                    preferences.edit()
                            .putLong("lastGood", System.currentTimeMillis())
                            .putString("feed", feed)
                            .apply();
                    // A different release makes the old verified file and notes inapplicable, so
                    // both are dropped.
                    if (available == null || !available.cacheName().equals(release.cacheName())) {
                        verified = null;
                        notesState = "";
                        notesText = "";
                    }
                    // A feed that is not newer than the installed version leaves available null
                    // and the status "current".
                    available = release.isNewer(version(installed)) ? release : null;
                    status(available == null ? "current" : verified == null ? "available" : "ready");
                });
            } catch (IOException | RuntimeException e) {
                // A failed automatic check changes nothing visible beyond clearing the busy flag.
                complete(() -> { if (explicit) status("offline"); });
            }
        });
    }

    /**
     * Runs a worker result on the UI thread, clearing the busy flag before the update and sending
     * a snapshot after it.
     */
    private void complete(Runnable update) {
        host.runOnUiThread(() -> {
            if (closed) return;
            working = false;
            update.run();
            emit();
        });
    }

    /**
     * Notes are fetched once per release; "missing" and "error" can be retried, while "loading"
     * and "ready" block further calls.
     */
    private void loadNotes() {
        if (closed || available == null || "loading".equals(notesState)
                || "ready".equals(notesState)) return;
        ReleaseIndex release = available;
        notesState = "loading";
        emit();
        worker.execute(() -> {
            String result = "error";
            String text = "";
            try {
                HttpsURLConnection connection = connect(
                        "release-notes/" + release.notesFileName(), 4000);
                try (InputStream source = boundedTime(connection.getInputStream(), 9000L);
                        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[1024];
                    for (int read; (read = source.read(chunk)) != -1; ) {
                        // Capped at 8192 bytes: with 8000 already read, a further 1024-byte chunk
                        // throws and the state becomes "error".
                        if (out.size() + read > 8192) {
                            throw new IOException("Oversize release notes");
                        }
                        out.write(chunk, 0, read);
                    }
                    // A fresh decoder reports malformed UTF-8 as a CharacterCodingException
                    // instead of substituting characters, so bad bytes end as "error".
                    text = StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(out.toByteArray()))
                            .toString().trim();
                    result = text.isEmpty() ? "missing" : "ready";
                } finally {
                    disconnect(connection);
                }
            } catch (UpdateFailure e) {
                // Only a 404 means the release has no notes; other HTTP statuses stay "error".
                if (e.http == HttpsURLConnection.HTTP_NOT_FOUND) result = "missing";
            } catch (IOException | RuntimeException ignored) {
            }
            String finalState = result;
            String finalText = text;
            host.runOnUiThread(() -> {
                // Results for a release that is no longer offered are discarded.
                if (closed || available == null || !available.cacheName().equals(release.cacheName())) {
                    return;
                }
                notesState = finalState;
                notesText = finalText;
                emit();
            });
        });
    }

    private void downloadSelected() {
        if (closed || working || available == null || installed == null) return;
        if (controllerBusy.getAsBoolean()) {
            status("controller");
            return;
        }
        // An already verified file is offered again without a new transfer.
        if (verified != null && verified.isFile()) {
            status("ready");
            return;
        }
        verified = null;
        ReleaseIndex release = available;
        working = true;
        // Cleared so the code from an earlier failure is not shown during this attempt.
        httpStatus = 0;
        status("downloading");
        worker.execute(() -> {
            try {
                File file = receiveApk(release);
                complete(() -> {
                    verified = file;
                    status("ready");
                });
            } catch (IOException | RuntimeException e) {
                // Failures without a page state are reported as a network error; the state string
                // becomes the page status and the HTTP code is shown with it.
                UpdateFailure failure = e instanceof UpdateFailure ? (UpdateFailure) e
                        : new UpdateFailure("downloadNetwork", "APK transfer failed", 0, e);
                Log.w(TAG, failure.state, failure);
                complete(() -> {
                    httpStatus = failure.http;
                    status(failure.state);
                });
            }
        });
    }

    /**
     * Returns the cache file named by the release's cacheName. A cached copy is reused only if it
     * passes every check again; otherwise the APK is streamed into a temporary file while checked
     * against the release entry, inspected as a package, then renamed into place.
     */
    private File receiveApk(ReleaseIndex release) throws IOException {
        if (!cache.isDirectory() && !cache.mkdirs()) {
            throw new UpdateFailure("downloadStorage", "No update cache");
        }
        File existing = new File(cache, release.cacheName());
        if (existing.isFile()) {
            try (InputStream cached = new FileInputStream(existing)) {
                // The cached bytes are checked against the release entry before PackageManager
                // reads the file.
                release.verify(cached, null);
                // The package is only inspected after digest and size checks.
                verifyPackage(existing, release);
                return existing;
            } catch (IOException | RuntimeException ignored) {
                // Corrupt cache is never trusted and cannot block recovery.
                //noinspection ResultOfMethodCallIgnored
                existing.delete();
            }
        }
        File temporary = null;
        try {
            try {
                // The "download-" prefix and ".apk" suffix match the pattern cleanInstalled treats
                // as an interrupted download and removes after an hour.
                temporary = File.createTempFile("download-", ".apk", cache);
            } catch (IOException e) {
                throw new UpdateFailure("downloadStorage", "No temporary APK", 0, e);
            }
            HttpsURLConnection connection = connect("updates/" + release.fileName(), 10000);
            try (InputStream source = boundedTime(connection.getInputStream(), 90000L);
                    FileOutputStream target = openApkOutput(temporary)) {
                // The wrapper turns write errors into "downloadStorage", so a full or failing disk
                // is not reported as a network problem.
                release.verify(source, new FilterOutputStream(target) {
                    @Override public void write(byte[] bytes, int offset, int length)
                            throws IOException {
                        try {
                            out.write(bytes, offset, length);
                        } catch (IOException e) {
                            throw new UpdateFailure("downloadStorage", "Write failed", 0, e);
                        }
                    }
                });
            } catch (ReleaseIndex.IntegrityException e) {
                throw new UpdateFailure("downloadIntegrity", "APK digest or size mismatch", 0, e);
            } finally {
                disconnect(connection);
            }
            // Package inspection runs only after the whole file has been written and matched the
            // release entry.
            verifyPackage(temporary, release);
            // The final name is used only after all checks pass.
            if (!temporary.renameTo(existing)) {
                throw new UpdateFailure("downloadStorage", "Could not finish APK download");
            }
            // Cleared so the finally block leaves the renamed file alone.
            temporary = null;
            return existing;
        } finally {
            if (temporary != null) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        }
    }

    /**
     * Tags a failure to open the temporary file as a storage error.
     */
    private static FileOutputStream openApkOutput(File file) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UpdateFailure("downloadStorage", "Cannot open temporary APK", 0, e);
        }
    }

    /**
     * Accepts the archive only when it has this app's package name, exactly the release's version
     * code and name, is still newer than the installed build, and is signed by the same set of
     * certificates as the installed app.
     */
    private void verifyPackage(File file, ReleaseIndex release) throws IOException {
        PackageManager packages = host.getPackageManager();
        PackageInfo info;
        Signature[] installedSignatures;
        Signature[] candidateSignatures;
        try {
            info = packages.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            installedSignatures = signers(installed);
            if (installedSignatures == null || installedSignatures.length == 0) {
                // Falls back to a legacy signature query when the info taken at startup held no
                // signers.
                installedSignatures = signers(packages.getPackageInfo(
                        host.getPackageName(), PackageManager.GET_SIGNATURES));
            }
            candidateSignatures = readArchiveSigners(packages, file);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            throw new UpdateFailure("downloadPackage", "PackageManager could not inspect the APK", 0, e);
        }
        if (info == null
                || !host.getPackageName().equals(info.packageName)
                || version(info) != release.code
                || !release.versionName.equals(info.versionName)
                || !release.isNewer(version(installed))) {
            throw new UpdateFailure("downloadPackage", "Wrong package or version");
        }
        // Lengths must match and be non-zero before the sets are compared; installed signers {A}
        // against candidate signers {B} fail with "downloadSigner", and order does not matter.
        if (installedSignatures == null || candidateSignatures == null
                || installedSignatures.length == 0
                || installedSignatures.length != candidateSignatures.length) {
            throw new UpdateFailure("downloadSigner", "APK signing certificates unavailable or different");
        }
        Set<Signature> keys = new HashSet<>(Arrays.asList(installedSignatures));
        if (!keys.equals(new HashSet<>(Arrays.asList(candidateSignatures)))) {
            throw new UpdateFailure("downloadSigner", "APK signing certificates unavailable or different");
        }
    }

    /**
     * On API 28 and later, signing certificates are tried first, with the legacy signature flag as
     * fallback; null from both paths makes verifyPackage fail with "downloadSigner".
     */
    private static Signature[] readArchiveSigners(PackageManager packages, File file) {
        String path = file.getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) try {
            Signature[] signers = signers(packages.getPackageArchiveInfo(
                    path, PackageManager.GET_SIGNING_CERTIFICATES));
            if (signers != null && signers.length != 0) return signers;
        } catch (RuntimeException e) {
            Log.d(TAG, "Reading APK certificates through legacy PackageManager API", e);
        }
        try {
            return signers(packages.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES));
        } catch (RuntimeException e) {
            Log.d(TAG, "Reading APK certificates through legacy PackageManager API failed", e);
            return null;
        }
    }

    private void openInstaller() {
        // Requiring window focus keeps installs to times when the activity is in front.
        if (closed || working || verified == null || !host.hasWindowFocus()) return;
        if (!verified.isFile()) {
            verified = null;
            status("available");
            return;
        }
        if (controllerBusy.getAsBoolean()) {
            status("controller");
            return;
        }
        try {
            // Without permission to request installs, the user is sent to the per-app settings
            // screen, and resumed() finishes the decision on return.
            if (!host.getPackageManager().canRequestPackageInstalls()) {
                permissionScreen = true;
                status("permission");
                host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + host.getPackageName())));
                return;
            }
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(host.getPackageName() + ".updates")
                    .appendPath(verified.getName())
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as clip data so the read grant applies to it.
            intent.setClipData(ClipData.newRawUri("Valviza APK", uri));
            host.startActivity(intent);
        } catch (RuntimeException e) {
            // Launch failures clear the pending settings return and report "installFailed".
            permissionScreen = false;
            status("installFailed");
        }
    }

    /**
     * Origins tried in order for every request.
     */
    private static final String[] ORIGINS = {
            "https://primary.updates.example/",
            "https://secondary.updates.example/"};

    /**
     * Returns the first origin that answers HTTP 200, checking for interruption between origins.
     * It keeps the first error but lets an HTTP failure replace a plain I/O error: if the primary
     * answers 404 and the secondary times out, the 404 is thrown, so notes report "missing".
     */
    private HttpsURLConnection connect(String path, int readTimeout) throws IOException {
        IOException last = null;
        for (String origin : ORIGINS) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Update transfer stopped");
            }
            try {
                return connectAt(origin, path, readTimeout);
            } catch (IOException e) {
                if (last == null || e instanceof UpdateFailure) last = e;
            }
        }
        throw last == null ? new IOException("Update service unavailable") : last;
    }

    private HttpsURLConnection connectAt(String origin, String path, int readTimeout)
            throws IOException {
        // With redirects off, any 3xx counts as a non-200 failure; caching is off and identity
        // encoding asks for the bytes as stored, which the size and digest checks rely on.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new UpdateFailure("downloadHttp", "Update service returned HTTP " + code, code, null);
            }
            return connection;
        } catch (IOException | RuntimeException e) {
            disconnect(connection);
            throw e;
        }
    }

    private void disconnect(HttpsURLConnection connection) {
        connection.disconnect();
    }

    /**
     * Adds an overall deadline to the per-read socket timeout, checked before each array read, and
     * also stops reading once close() interrupts the worker; a download gets 90 seconds, the feed
     * 15 and notes 9.
     */
    private static InputStream boundedTime(InputStream source, long milliseconds) {
        long deadline = SystemClock.elapsedRealtime() + milliseconds;
        return new FilterInputStream(source) {
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (Thread.currentThread().isInterrupted()
                        || SystemClock.elapsedRealtime() > deadline) {
                    throw new IOException("Update transfer timed out or stopped");
                }
                return super.read(buffer, offset, length);
            }
        };
    }

    /**
     * Fetches the feed text, at most 8192 bytes, decoded as UTF-8.
     */
    private String loadIndex() throws IOException {
        HttpsURLConnection connection = connect("updates/index-v1.tsv", 5000);
        try (InputStream source = boundedTime(connection.getInputStream(), 15000L);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            for (int read; (read = source.read(chunk)) != -1; ) {
                if (out.size() + read > 8192) throw new IOException("Oversize release feed");
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            disconnect(connection);
        }
    }

    /**
     * Notes state sent to the page: empty, "loading", "ready", "missing" or "error".
     */
    private String notesState = "";
    private String notesText = "";
    /**
     * HTTP status of the last failed download, 0 when there was none.
     */
    private int httpStatus;
    private void status(String newState) { state = newState; emit(); }

    /**
     * Sends the whole state as one JSON object to a page-side render function, doing nothing if
     * the page has not defined that object; callers run on the UI thread, which evaluateJavascript
     * requires.
     */
    private void emit() {
        if (!uiReady || closed) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("state", state)
                    .put("busy", working)
                    .put("installed", installed == null ? "—" : installed.versionName)
                    .put("newVersion", available == null ? "" : available.versionName)
                    .put("releaseKey", available == null ? "" : available.cacheName())
                    .put("notesState", notesState)
                    .put("notesText", notesText)
                    .put("ready", verified != null && verified.isFile())
                    .put("http", httpStatus);
            view.evaluateJavascript("if(window.ValvizaAppUpdate){window.ValvizaAppUpdate.render("
                    + payload + ");}", null);
        } catch (JSONException ignored) {
        }
    }

    private static long version(PackageInfo info) {
        // On API 28 and later the long version code is used, which also carries the major part.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Prefers the current APK signers from signingInfo and falls back to the legacy signatures
     * array.
     */
    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length != 0) return signers;
        }
        return info.signatures;
    }

    /**
     * Deletes interrupted downloads older than an hour and cached APKs whose version prefix is at
     * or below the installed version: with version 41 installed, "41-" plus 64 hex digits ".apk"
     * is deleted and a "42-" file is kept. Other names are left alone.
     */
    private void cleanInstalled() {
        File[] files = cache.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            boolean interrupted = name.endsWith(".part")
                    || (name.startsWith("download-") && name.endsWith(".apk"));
            if (interrupted) {
                if (System.currentTimeMillis() - file.lastModified() > HOUR) file.delete();
            } else if (name.matches("[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk")) {
                long code = Long.parseLong(name.substring(0, name.indexOf('-')));
                if (code <= version(installed)) file.delete();
            }
        }
    }

    /**
     * IOException that carries the page state to show and the HTTP status, 0 when there was none.
     */
    private static final class UpdateFailure extends IOException {
        final String state;
        final int http;

        UpdateFailure(String state, String message) {
            this(state, message, 0, null);
        }

        UpdateFailure(String state, String message, int http, Exception cause) {
            super(message, cause);
            this.state = state;
            this.http = http;
        }
    }
}
