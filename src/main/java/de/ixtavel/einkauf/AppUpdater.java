/*
 * Checks a JSON release manifest over HTTPS, downloads the APK it names, verifies it against both
 * the manifest and the installed app, and hands it to the Android package installer, reporting
 * every step as a JSON state object. check() must succeed first, because downloadAndInstall() only
 * acts on the release it stored. Both calls run their network and file work on one single-thread
 * worker, and the busy flag (guarded by lock) lets only one run at a time. The state, release and
 * busy fields are shared under lock, while closed and connection are volatile so close() can stop
 * work from another thread. Each change goes through update() or notifyState(), which snapshot the
 * state and post a copy to the main thread for the listener.
 */
package de.ixtavel.einkauf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater implements AutoCloseable {
    /**
     * Called on the main thread with a fresh copy of the state, only while the updater is not
     * closed and the activity is neither finishing nor destroyed; anything it throws is swallowed.
     */
    public interface Listener {
        void onState(JSONObject state);
    }

    public static final String MANIFEST_URL = "https://www.updates.example/software/updates/esa.json";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * 64 KiB, that is 65,536 bytes, checked against Content-Length and again while reading.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * 350 MiB, that is 367,001,600 bytes, enforced on the header, during the transfer and when
     * re-hashing the file.
     */
    private static final long MAX_APK_BYTES = 350L * 1024L * 1024L;
    /**
     * Wall-clock budget of 900,000 ms for the APK transfer, measured with elapsedRealtime so clock
     * changes don't affect it.
     */
    private static final long MAX_TRANSFER_MS = 15L * 60L * 1000L;

    private final Activity activity;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps check and download strictly sequential; shutdownNow in close()
     * interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private final JSONObject state = new JSONObject();
    private final long installedCode;
    private final String manifestUrl;
    /**
     * Set when check or download accepts a request and cleared in the worker's finally block (or
     * by executeWork if nothing was queued).
     */
    private boolean busy;
    private volatile boolean closed;
    /**
     * The request in flight, kept so close() can disconnect it from the UI thread and unblock a
     * read on the worker.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Result of the last successful check; set to null at the start of every check so a failed
     * check leaves nothing to install.
     */
    private Release release;
    /**
     * Hash of the APK last verified in the cache, which lets a repeated install request skip the
     * network; only read and written on the worker thread.
     */
    private String downloadedHash;

    public AppUpdater(Activity activity, Listener listener) {
        this(activity, MANIFEST_URL, listener);
    }

    public AppUpdater(Activity activity, String manifestUrl, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.manifestUrl = manifestUrl;
        // If the package lookup fails, the code stays 0, and check() then fails at once with the
        // installed-version message.
        long code = 0L;
        String name = "unbekannt";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            code = versionCode(info);
            if (info.versionName != null) name = info.versionName;
        } catch (Exception ignored) {}
        installedCode = code;
        put(state, "currentCode", installedCode);
        put(state, "currentVersion", name);
        put(state, "status", "idle");
        put(state, "message", "Noch nicht nach Updates gesucht.");
        put(state, "manual", false);
        put(state, "manifestUrl", manifestUrl);
    }

    public void check(boolean manual) {
        // A null or blank address reports "unconfigured" without touching busy, so this path also
        // works while another task runs.
        if (manifestUrl == null || manifestUrl.trim().isEmpty()) {
            synchronized (lock) { put(state, "manual", manual); }
            update("unconfigured", "Updatequelle noch nicht eingerichtet. Bitte die freigegebene Updateadresse unter „Mehr“ hinterlegen.");
            return;
        }
        synchronized (lock) {
            // Duplicate or late calls return silently with no state change.
            if (closed || busy) return;
            busy = true;
            put(state, "manual", manual);
            put(state, "downloadBytes", 0);
            put(state, "downloadTotal", 0);
            // Clearing the previous result here means a failing check cannot leave stale version
            // data for the UI.
            state.remove("checkedAt");
            release = null;
            clearReleaseState();
        }
        update("checking", "Updates werden geprüft.");
        executeWork(() -> {
            try {
                if (installedCode <= 0L) throw new IOException("Die installierte Version konnte nicht geprüft werden.");
                Release latest = readRelease();
                synchronized (lock) {
                    release = latest;
                    put(state, "versionCode", latest.code);
                    put(state, "versionName", latest.name);
                    put(state, "notes", latest.notes);
                    put(state, "checkedAt", System.currentTimeMillis());
                }
                // Only a strictly higher code counts: installed 41 and manifest 42 gives
                // "available"; 42 or less gives "current", so a downgrade is never offered.
                if (latest.code > installedCode) update("available", "Update " + latest.name + " ist verfügbar.");
                else update("current", "Die installierte Version ist aktuell.");
            } catch (Exception e) {
                fail(e);
            } finally { synchronized (lock) { busy = false; } }
        });
    }

    public void downloadAndInstall() {
        final Release selected;
        synchronized (lock) {
            if (closed || busy) return;
            selected = release;
            // busy is taken only when there is a newer release, so the error branch below leaves
            // busy unchanged.
            if (selected != null && selected.code > installedCode) busy = true;
        }
        if (selected == null || selected.code <= installedCode) {
            update("error", "Bitte zuerst nach einem verfügbaren Update suchen.");
            return;
        }
        executeWork(() -> {
            try {
                File file = apkFile();
                // The download is skipped only if the same hash was verified before and the file
                // still exists; verifyApk still re-hashes it because the cached file may have
                // changed since.
                if (!selected.sha256.equals(downloadedHash) || !file.isFile()) {
                    downloadedHash = null;
                    download(selected, file);
                }
                verifyApk(file, selected);
                downloadedHash = selected.sha256;
                update("ready", "Das Update wurde geprüft und ist zur Installation bereit.");
                // startActivity needs the main thread, so the installer is posted there.
                main.post(() -> launchInstaller(file));
            } catch (Exception e) {
                // Forgetting the hash forces a fresh download on the next attempt.
                downloadedHash = null;
                fail(e);
            } finally { synchronized (lock) { busy = false; } }
        });
    }

    public String getStateJson() {
        synchronized (lock) { return state.toString(); }
    }

    private Release readRelease() throws Exception {
        HttpsURLConnection conn = open(manifestUrl);
        try {
            // An unknown length (-1) passes here; the read loop below enforces the limit instead.
            if (conn.getContentLengthLong() > MAX_MANIFEST_BYTES)
                throw new IOException("Die Update-Information ist zu groß.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The manifest read gets its own 60-second budget.
            long deadline = SystemClock.elapsedRealtime() + 60_000L;
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkActive(deadline);
                    // The check runs before writing, so the buffer never grows past 65,536 bytes.
                    if (output.size() + read > MAX_MANIFEST_BYTES)
                        throw new IOException("Die Update-Information ist zu groß.");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject manifest = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // "format" is optional, but when present it must match exactly.
            if (manifest.has("format") && !"example.android.update.v1".equals(manifest.optString("format")))
                throw new IOException("Unbekanntes Updateformat.");
            // "packageName" is preferred and "appId" is the fallback key.
            if (!activity.getPackageName().equals(manifest.optString("packageName", manifest.optString("appId"))))
                throw new IOException("Die Update-Information gehört zu einem anderen Programm.");
            if (manifest.has("product") && !"ES".equals(manifest.optString("product")))
                throw new IOException("Die Update-Information gehört zu einem anderen Produkt.");
            // When given, the signer hash must be 64 hex characters and match, ignoring case, the
            // SHA-256 of one of the installed app's signing certificates.
            if (manifest.has("signerSha256")) {
                String expected = manifest.optString("signerSha256");
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                if (!expected.matches("[a-fA-F0-9]{64}") || !signers(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), flags)).contains(expected.toLowerCase(Locale.ROOT)))
                    throw new IOException("Die Update-Information besitzt nicht die Originalsignaturkennung.");
            }
            Object rawCode = manifest.opt("versionCode");
            // Rejects non-numbers and fractions: 42 and 42.0 pass, 42.5 fails because 42.5 != 42,
            // and a JSON string "42" fails the instanceof test.
            if (!(rawCode instanceof Number) || ((Number) rawCode).doubleValue() != ((Number) rawCode).longValue())
                throw new IOException("Ungültige Update-Versionsnummer.");
            long code = ((Number) rawCode).longValue();
            String name = manifest.optString("version", manifest.optString("versionName", "")).trim();
            String hash = manifest.optString("sha256", "");
            String url = manifest.optString("apkUrl", "");
            if (code <= 0 || code > Integer.MAX_VALUE || name.isEmpty() || name.length() > 100
                    || !hash.matches("[a-fA-F0-9]{64}"))
                throw new IOException("Die Update-Information ist unvollständig oder ungültig.");
            // The returned URL is discarded; the call only throws if the APK address is not an
            // allowed HTTPS address.
            httpsUrl(url);
            String notes = manifest.optString("notes", manifest.optString("releaseNotes", ""));
            // Notes are cut to 12,000 characters rather than rejected.
            if (notes.length() > 12_000) notes = notes.substring(0, 12_000);
            return new Release(code, name, url, hash.toLowerCase(Locale.ROOT), notes);
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    /**
     * Writes to update.part beside the target and renames it to update.apk only after the length,
     * hash and APK checks pass; on any failure the finally block deletes the partial file.
     */
    private void download(Release selected, File target) throws Exception {
        update("downloading", "Update wird heruntergeladen.");
        HttpsURLConnection conn = open(selected.url);
        File partial = new File(target.getParentFile(), "update.part");
        boolean complete = false;
        try {
            long expectedBytes = conn.getContentLengthLong();
            if (expectedBytes > MAX_APK_BYTES)
                throw new IOException("Das Update überschreitet die zulässige Dateigröße.");
            // Requires 8 MiB of headroom: a 40 MiB APK needs at least 48 MiB of usable space. An
            // unknown length skips this check.
            if (expectedBytes > 0 && target.getParentFile().getUsableSpace() < expectedBytes + 8L * 1024L * 1024L)
                throw new IOException("Für das Update ist nicht genügend freier Speicher vorhanden.");
            // An unknown length (-1) is reported as total 0.
            synchronized (lock) { put(state, "downloadTotal", Math.max(0L, expectedBytes)); }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long deadline = SystemClock.elapsedRealtime() + MAX_TRANSFER_MS;
            long downloaded = 0L;
            long lastProgress = 0L;
            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, false)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkActive(deadline);
                    downloaded += read;
                    if (downloaded > MAX_APK_BYTES)
                        throw new IOException("Das Update überschreitet die zulässige Dateigröße.");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Progress is throttled to about one notification per 350 ms; elapsedRealtime
                    // counts from boot, so the first chunk normally notifies.
                    if (now - lastProgress > 350L) {
                        synchronized (lock) { put(state, "downloadBytes", downloaded); }
                        notifyState();
                        lastProgress = now;
                    }
                }
                // Flushes the data to disk before it is hashed again and renamed.
                output.getFD().sync();
            }
            // With a known length the byte count must match exactly; with -1 only an empty body is
            // rejected.
            if (downloaded == 0L || (expectedBytes >= 0L && downloaded != expectedBytes))
                throw new IOException("Der Update-Download ist unvollständig.");
            if (!selected.sha256.equals(hex(digest.digest())))
                throw new IOException("Die SHA-256-Prüfsumme des Updates stimmt nicht. Installation abgebrochen.");
            // Re-reads the written file, so a write fault is caught too, and checks its package
            // info.
            verifyApk(partial, selected);
            if (target.exists() && !target.delete()) throw new IOException("Die vorherige Update-Datei konnte nicht ersetzt werden.");
            if (!partial.renameTo(target)) throw new IOException("Das Update konnte nicht bereitgestellt werden.");
            complete = true;
            synchronized (lock) { put(state, "downloadBytes", downloaded); }
        } finally {
            conn.disconnect();
            connection = null;
            if (!complete) partial.delete();
        }
    }

    /**
     * Hashes the file from disk, then requires the same package name, a version code equal to the
     * manifest's and above the installed one, and a signer set identical to the installed app's.
     */
    private void verifyApk(File file, Release selected) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Update abgebrochen.");
                total += read;
                if (total > MAX_APK_BYTES) throw new IOException("Die Update-Datei ist zu groß.");
                digest.update(buffer, 0, read);
            }
        }
        if (!selected.sha256.equals(hex(digest.digest())))
            throw new IOException("Die SHA-256-Prüfsumme des Updates stimmt nicht. Installation abgebrochen.");

        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo archived = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archived == null || !activity.getPackageName().equals(archived.packageName))
            throw new IOException("Die APK gehört zu einem anderen Programm oder ist ungültig.");
        // With manifest 42 and installed 41, an APK with code 42 passes; an APK with 43 fails even
        // though it is newer.
        if (versionCode(archived) != selected.code || versionCode(archived) <= versionCode(installed))
            throw new IOException("Die APK hat keine passende neuere Versionsnummer.");
        Set<String> installedSigners = signers(installed);
        Set<String> archivedSigners = signers(archived);
        // The sets must be equal, not merely overlap, and an empty installed set always fails, so
        // missing signing info cannot match an unsigned archive.
        if (installedSigners.isEmpty() || !installedSigners.equals(archivedSigners))
            throw new IOException("Die APK besitzt nicht die Originalsignatur. Installation abgebrochen.");
    }

    private void launchInstaller(File file) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // Without permission, this opens the settings page for this app and stops; the user
            // must request the install again, which reuses the verified cached file through
            // downloadedHash.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                update("install_permission", "Android muss die Installation aus dieser App erlauben. Danach hier erneut „Update installieren“ wählen.");
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            // The path segments mirror the cache subfolder and file name that apkFile() uses.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(activity.getPackageName() + ".files")
                    .appendPath("updates").appendPath("update.apk").build();
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData as well lets the read-grant flag reach the installer.
            install.setClipData(ClipData.newRawUri("Update", uri));
            activity.startActivity(install);
            update("installing", "Die Android-Installation wurde geöffnet. Bitte dort bestätigen.");
        } catch (Exception e) {
            update("error", "Die Android-Installation konnte nicht geöffnet werden: " + safeMessage(e));
        }
    }

    /**
     * Makes at most four requests (i = 0..3): the original plus up to three redirect hops, each
     * checked again by httpsUrl, and a redirect at i == 3 throws. A relative Location is resolved
     * against the current URL.
     */
    private HttpsURLConnection open(String url) throws Exception {
        URL current = httpsUrl(url);
        for (int i = 0; i <= 3; i++) {
            // Long.MAX_VALUE disables the deadline, so this only checks for close or interrupt.
            checkActive(Long.MAX_VALUE);
            HttpsURLConnection conn = (HttpsURLConnection) current.openConnection();
            connection = conn;
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "Einkaufs-Scanner-Updater/1");
            // Asking for identity encoding keeps Content-Length equal to the bytes that are
            // counted and hashed.
            conn.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) return conn;
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    // Redirects are followed manually so every hop is checked against the allowed host.
                    String location = conn.getHeaderField("Location");
                    if (location == null || i == 3) throw new IOException("Die Update-Adresse wurde zu häufig oder ungültig umgeleitet.");
                    current = httpsUrl(new URL(current, location).toExternalForm());
                    conn.disconnect();
                    continue;
                }
                if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new IOException("Der Update-Server ist erreichbar, aber die Update-Datei fehlt (HTTP 404).");
                throw new IOException("Der Update-Server meldet HTTP " + code + ".");
            } catch (Exception e) {
                conn.disconnect();
                connection = null;
                throw e;
            }
        }
        throw new IOException("Die Update-Adresse ist nicht erreichbar.");
    }

    private static URL httpsUrl(String value) throws IOException {
        URL url = new URL(value);
        // Accepts only https on one of the two listed hosts (ignoring case), with no user info, no
        // fragment, and either the default port or 443.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || (!"www.updates.example".equalsIgnoreCase(url.getHost())
                && !"updates.example".equalsIgnoreCase(url.getHost()))
                || url.getUserInfo() != null || url.getRef() != null
                || (url.getPort() != -1 && url.getPort() != 443))
            throw new IOException("Updates erfordern eine freigegebene HTTPS-Adresse auf updates.example.");
        return url;
    }

    /**
     * A null or empty value is accepted because check() reports that case as "unconfigured".
     */
    public static void validateAddress(String value) throws IOException {
        if (value == null || value.isEmpty()) return;
        httpsUrl(value);
    }

    private File apkFile() throws IOException {
        File directory = new File(activity.getCacheDir(), "updates");
        // Returns cacheDir/updates/update.apk, creating the folder if needed.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Der Update-Ordner konnte nicht angelegt werden.");
        return new File(directory, "update.apk");
    }

    /**
     * Called once per chunk read, so closing or interrupting stops a transfer at the next buffer.
     */
    private void checkActive(long deadline) throws IOException {
        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Update abgebrochen.");
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Die Zeit für die Update-Verbindung wurde überschritten.");
    }

    private static long versionCode(PackageInfo info) {
        // From Android P on, the long version code is used, which includes the major part.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] certs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        Set<String> result = new HashSet<>();
        if (certs == null) return result;
        for (Signature certificate : certs)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())));
        return result;
    }

    private static String hex(byte[] data) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] value = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking turns a signed byte into 0..255: -1 becomes 255, giving "ff", and 0xAF gives
            // "af".
            int b = data[i] & 0xff;
            value[i * 2] = digits[b >>> 4];
            value[i * 2 + 1] = digits[b & 15];
        }
        return new String(value);
    }

    private static void put(JSONObject target, String key, Object value) {
        // Swallows JSONException, for example for a NaN value, so state updates never throw.
        try { target.put(key, value); } catch (Exception ignored) {}
    }

    /**
     * Callers must hold lock.
     */
    private void clearReleaseState() {
        for (String key : Arrays.asList("versionCode", "versionName", "notes")) state.remove(key);
    }

    private void update(String status, String message) {
        synchronized (lock) {
            // Once closed, status changes are dropped.
            if (closed) return;
            put(state, "status", status);
            put(state, "message", message);
        }
        notifyState();
    }

    private void notifyState() {
        // The snapshot is taken now and parsed on the main thread, so each listener call gets its
        // own object.
        String snapshot = getStateJson();
        main.post(() -> {
            if (!closed && listener != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try { listener.onState(new JSONObject(snapshot)); } catch (Exception ignored) {}
            }
        });
    }

    private void fail(Exception e) {
        String message;
        // Network and TLS failures get fixed texts; any other exception shows its own message,
        // which for the IOExceptions thrown here is already user-facing text.
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            message = "Keine Verbindung zum Update-Server. Internetverbindung prüfen und erneut versuchen.";
        else if (e instanceof SocketTimeoutException)
            message = "Der Update-Server antwortet nicht rechtzeitig. Erneut versuchen.";
        else if (e instanceof SSLException)
            message = "Die sichere Verbindung zum Update-Server konnte nicht geprüft werden.";
        else if (e instanceof JSONException)
            message = "Der Update-Server liefert keine gültige Update-Information.";
        else message = safeMessage(e);
        update("error", message);
    }

    private static String safeMessage(Exception e) {
        String value = e.getMessage();
        return value == null ? "Das Update konnte nicht abgeschlossen werden." : value;
    }

    private void executeWork(Runnable work) {
        synchronized (lock) {
            // If closed, the work never runs, so its finally block can't reset busy and it is
            // cleared here. Submitting under lock means nothing is queued after shutdownNow.
            if (closed) { busy = false; return; }
            worker.execute(work);
        }
    }

    @Override
    public void close() {
        // closed is set under lock so executeWork can't queue new work afterwards; the disconnect
        // below happens outside the lock to unblock a worker stuck in a read.
        synchronized (lock) {
            closed = true;
            worker.shutdownNow();
        }
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    /**
     * Immutable result of one manifest read; sha256 is stored in lowercase to match hex().
     */
    private static final class Release {
        final long code;
        final String name;
        final String url;
        final String sha256;
        final String notes;
        Release(long code, String name, String url, String sha256, String notes) {
            this.code = code; this.name = name; this.url = url; this.sha256 = sha256; this.notes = notes;
        }
    }
}
