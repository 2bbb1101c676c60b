/*
 * Tests the app's update flow end to end under Robolectric. Before each test a ReleaseServer
 * serves a fresh temporary folder holding a fake APK and a JSON manifest that names version code 7
 * and the APK's SHA-256, and the shadow package manager records the installed app as signed by
 * KEY. Each test makes a Device, calls bridge methods such as checkForUpdates, installUpdate and
 * setUpdateUrl, and reads the resulting "update" events through status and failure. Between calls
 * the manifest is rewritten on disk to vary one field at a time. Since the bytes are no real
 * package, archive decides what the package parser reports for the downloaded file.
 */
package de.ixtavel.einkauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import releaseserver.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  private static final String PACKAGE = "de.ixtavel.einkauf";
  /**
   * Not a real package: the tests check only its hash and length, and archive supplies what the
   * parser reports for it.
   */
  private static final byte[] APK = "an APK of version 7".getBytes(StandardCharsets.UTF_8);
  /**
   * Given to the installed package in serve and to the archive in every accepted case; the refusal
   * case uses a different Signature.
   */
  private static final Signature KEY = new Signature(new byte[] {1, 2, 3});
  private Path root;
  private ReleaseServer server;
  private ShadowPackageManager packages;

  @Before
  public void serve() throws Exception {
    root = Files.createTempDirectory("releases");
    Files.createDirectories(root.resolve("updates"));
    Files.write(root.resolve("updates/app.apk"), APK);
    // The served release starts newer, so every new Device reports "available" from its start-up
    // check, which most tests wait for first.
    manifest(new JSONObject().put("versionCode", 7).put("sha256", Device.sha256(APK)));
    server = new ReleaseServer(root, 443);
    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    packages = shadowOf(manager);
    // Setting signingInfo here makes KEY the installed signer; it has to happen before any Device
    // is made.
    PackageInfo installed = packages.getInternalMutablePackageInfo(PACKAGE);
    installed.signingInfo = signedBy(KEY);
  }

  @After
  public void stop() {
    server.close();
  }

  private void manifest(JSONObject fields) throws Exception {
    JSONObject manifest = new JSONObject().put("format", "example.android.update.v1")
        .put("packageName", PACKAGE).put("version", "0.0.0.7").put("notes", "Neu")
        .put("apkUrl", "https://updates.example/updates/app.apk");
    for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
      String key = keys.next();
      manifest.put(key, fields.get(key));
    }
    // The server reads the file on each request, so the next check sees the change without a
    // restart.
    Files.write(root.resolve("updates/esa.json"),
                manifest.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * SigningInfo has no public setters, so Robolectric's shadow fills in the signatures.
   */
  private static SigningInfo signedBy(Signature key) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {key});
    return info;
  }

  /** What the device's package parser answers for the downloaded file. */
  private void archive(Device device, String packageName, long code, Signature key) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(code);
    info.signingInfo = signedBy(key);
    File updates = new File(device.activity.getCacheDir(), "updates");
    // Registered under both the partial and the final name, so the parser answers the same
    // whichever file is read.
    packages.setPackageArchiveInfo(new File(updates, "update.part").getAbsolutePath(), info);
    packages.setPackageArchiveInfo(new File(updates, "update.apk").getAbsolutePath(), info);
  }

  /**
   * Like failure, but an "error" event fails the test with that event's JSON.
   */
  private static JSONObject status(Device device, String status) throws Exception {
    JSONObject update = failure(device, status);
    if ("error".equals(update.getString("status"))) throw new AssertionError(update.toString());
    return update;
  }

  private static JSONObject failure(Device device) throws Exception {
    return failure(device, "error");
  }

  /** Waits for this status or an error; then a moment, so the updater's work has ended. */
  private static JSONObject failure(Device device, String status) throws Exception {
    // Events of other statuses are skipped; for example, a wait for "available" after
    // checkForUpdates passes over "checking".
    while (true) {
      JSONObject update = device.await("update");
      String found = update.getString("status");
      if (status.equals(found) || "error".equals(found)) {
        // No pause after "checking" or "downloading": more events follow them, and the next wait
        // covers that work.
        if (!"checking".equals(found) && !"downloading".equals(found)) Thread.sleep(200);
        return update;
      }
    }
  }

  @Test
  public void checkFindsTheNewerReleaseAtStartAndOnRequest() throws Exception {
    Device device = new Device();
    // The start-up check reports manual false, a requested check manual true.
    assertFalse(status(device, "available").getBoolean("manual"));
    device.call("checkForUpdates");
    assertTrue(status(device, "checking").getBoolean("manual"));
    JSONObject available = status(device, "available");
    assertEquals("0.0.0.7", available.getString("versionName"));
    assertEquals("Neu", available.getString("notes"));
    assertEquals("available", device.json("getUpdateState").getString("status"));

    manifest(new JSONObject().put("versionCode", 6).put("sha256", Device.sha256(APK)));
    device.call("checkForUpdates");
    status(device, "current");
  }

  @Test
  public void installOpensTheSystemInstallerOrTheSettings() throws Exception {
    // The manifest is set aside so the start-up check fails and no update is known when
    // installUpdate is first called.
    byte[] manifest = Files.readAllBytes(root.resolve("updates/esa.json"));
    Files.delete(root.resolve("updates/esa.json"));
    Device device = new Device();
    failure(device);
    device.call("installUpdate");
    assertEquals("Bitte zuerst nach einem verfügbaren Update suchen.",
                 failure(device).getString("message"));
    Files.write(root.resolve("updates/esa.json"), manifest);
    device.call("checkForUpdates");
    status(device, "available");
    // This must come before installUpdate, so the downloaded file parses as this package, code 7,
    // signed by KEY.
    archive(device, PACKAGE, 7, KEY);
    packages.setCanRequestPackageInstalls(true);
    device.call("installUpdate");
    status(device, "downloading");
    status(device, "ready");
    status(device, "installing");
    Intent install = shadowOf(device.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer receives a content URI with a read grant, not a file path.
    assertEquals("content://de.ixtavel.einkauf.files/updates/update.apk",
                 install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The whole served file stays in the cache: APK is 19 bytes, the length of "an APK of version
    // 7".
    assertTrue(Files.readAllBytes(new File(device.activity.getCacheDir(),
        "updates/update.apk").toPath()).length == APK.length);

    // With the permission withdrawn, the next installUpdate must open the unknown-sources settings
    // for this package instead.
    packages.setCanRequestPackageInstalls(false);
    device.call("installUpdate");
    status(device, "install_permission");
    Intent settings = shadowOf(device.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + PACKAGE, settings.getData().toString());
  }

  @Test
  public void installRefusesAWrongHashPackageVersionOrSigner() throws Exception {
    Device device = new Device();
    status(device, "available");
    File apk = new File(device.activity.getCacheDir(), "updates/update.apk");
    File part = new File(device.activity.getCacheDir(), "updates/update.part");
    // Each row gives the package, version code and signer the parser reports, then the message
    // installUpdate must give.
    Object[][] cases = {
        {"other.app", 7L, KEY, "Die APK gehört zu einem anderen Programm oder ist ungültig."},
        {PACKAGE, 6L, KEY, "Die APK hat keine passende neuere Versionsnummer."},
        {PACKAGE, 7L, new Signature(new byte[] {9}),
         "Die APK besitzt nicht die Originalsignatur. Installation abgebrochen."}};
    for (Object[] refused : cases) {
      archive(device, (String) refused[0], (Long) refused[1], (Signature) refused[2]);
      device.call("installUpdate");
      assertEquals(refused[3], failure(device).getString("message"));
      // A refused download must leave neither the partial nor the final file behind.
      assertFalse(apk.exists() || part.exists());
    }
    // A hash of bytes other than APK, so the download can't match it; a new check is needed to
    // load it.
    manifest(new JSONObject().put("versionCode", 7).put("sha256", Device.sha256(new byte[1])));
    device.call("checkForUpdates");
    status(device, "available");
    archive(device, PACKAGE, 7, KEY);
    device.call("installUpdate");
    assertEquals("Die SHA-256-Prüfsumme des Updates stimmt nicht. Installation abgebrochen.",
                 failure(device).getString("message"));
    assertFalse(apk.exists() || part.exists());
  }

  @Test
  public void setUpdateUrlKeepsTheAddressAndChecksIt() throws Exception {
    Device device = new Device();
    status(device, "available");
    Files.createDirectories(root.resolve("mirror"));
    Files.copy(root.resolve("updates/esa.json"), root.resolve("mirror/index.html"));
    // The folder without its slash is redirected by the server.
    String address = "https://www.updates.example/mirror";
    device.call("setUpdateUrl", address);
    JSONObject available = status(device, "available");
    // The address is kept as given, without the slash the redirect added, both in the event and in
    // the "updates" preferences.
    assertEquals(address, available.getString("manifestUrl"));
    assertEquals(address, device.activity.getSharedPreferences("updates", 0)
        .getString("manifestUrl", null));

    // Plain HTTP is refused with an "error" event rather than an "update" one, so that event is
    // awaited directly.
    device.call("setUpdateUrl", "http://updates.example/esa.json");
    assertEquals("Updates erfordern eine freigegebene HTTPS-Adresse auf updates.example.",
                 device.await("error").getString("message"));
    device.call("setUpdateUrl", "");
    status(device, "unconfigured");
  }

  @Test
  public void checkRefusesInvalidManifestsAndMissingFiles() throws Exception {
    Device device = new Device();
    status(device, "available");
    // Each row gives a manifest key, the value that replaces or adds it, and the message the check
    // must give.
    Object[][] cases = {
        {"packageName", "other.app", "Die Update-Information gehört zu einem anderen Programm."},
        {"product", "XY", "Die Update-Information gehört zu einem anderen Produkt."},
        {"versionCode", 7.5, "Ungültige Update-Versionsnummer."},
        {"sha256", "", "Die Update-Information ist unvollständig oder ungültig."},
        {"apkUrl", "http://updates.example/updates/app.apk",
         "Updates erfordern eine freigegebene HTTPS-Adresse auf updates.example."}};
    for (Object[] refused : cases) {
      // Because put runs after the valid base, only the row's field differs, and a row for
      // versionCode or sha256 overrides it.
      manifest(new JSONObject().put("versionCode", 7).put("sha256", Device.sha256(APK))
          .put((String) refused[0], refused[1]));
      device.call("checkForUpdates");
      assertEquals(refused[2], failure(device).getString("message"));
    }
    // With the manifest gone the server answers 404, which must produce its own message.
    Files.delete(root.resolve("updates/esa.json"));
    device.call("checkForUpdates");
    assertEquals("Der Update-Server ist erreichbar, aber die Update-Datei fehlt (HTTP 404).",
                 failure(device).getString("message"));
  }
}
