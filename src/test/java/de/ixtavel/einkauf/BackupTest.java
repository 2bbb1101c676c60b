/*
 * Exercises data export, data import and the full-backup round trip through the app's JavaScript
 * bridge, with Robolectric standing in for Android and Device driving the page. Each test calls a
 * bridge method and answers the resulting document request with a cache file through Device.pick.
 * It then waits for the event the app reports back ("export", "import", "restore", "error" or
 * "cancelled") and checks the message and the bytes on disk. Full backups are zip archives holding
 * backup.json metadata plus photos/ entries; zip, unzip and repeatName build and inspect them.
 * preview waits for the confirmation dialog a backup import opens, and stagingFolders checks that
 * no receipt-import- folder is left behind.
 */
package de.ixtavel.einkauf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  /**
   * A photo id of the shape the app uses for stored photos, p_ followed by 32 hex characters and
   * .jpg; PHOTO_BYTES is the content written under that id and hashed into the backup metadata.
   */
  private static final String PHOTO = "p_" + "c".repeat(32) + ".jpg";
  private static final byte[] PHOTO_BYTES = {1, 2, 3, 4};

  /**
   * Counts stored receipts by parsing the JSON array string that the bridge method getReceipts
   * returns.
   */
  private static int receipts(Device device) throws Exception {
    return new JSONArray((String) device.call("getReceipts")).length();
  }

  @Test
  public void exportWritesCsvWithBomAndJsonAsIs() throws Exception {
    Device device = new Device();
    File csv = new File(device.activity.getCacheDir(), "out.csv");
    // The bridge call only starts the save; pick answers the create-document request with csv, and
    // the "export" event arrives after the file is written.
    device.call("exportData", "csv", "Datum;Markt\n2026-12-01;Markthalle\n");
    Intent request = device.pick(csv);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    assertEquals("text/csv", request.getType());
    // The suggested file name carries today's date, so the expectation is built with
    // LocalDate.now() rather than a fixed string.
    assertEquals("Meine-Einkaeufe-" + LocalDate.now() + ".csv",
                 request.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("Datei gespeichert.", device.await("export").getString("message"));
    // The CSV file starts with a UTF-8 byte order mark (U+FEFF) ahead of the given text, while the
    // JSON export below is written byte for byte as passed.
    assertArrayEquals(("\uFEFFDatum;Markt\n2026-12-01;Markthalle\n")
        .getBytes(StandardCharsets.UTF_8), Files.readAllBytes(csv.toPath()));

    File json = new File(device.activity.getCacheDir(), "out.json");
    device.call("exportData", "json", "{\"receipts\":[]}");
    assertEquals("application/json", device.pick(json).getType());
    device.await("export");
    assertEquals("{\"receipts\":[]}", new String(Files.readAllBytes(json.toPath()),
                                                 StandardCharsets.UTF_8));

    // No picker is answered for this call or the unknown-format call; the error event is awaited
    // directly. A valid JSON value followed by more text is refused as extra data.
    device.call("exportData", "json", "{} []");
    assertEquals("Die Sicherungsdaten enthalten unerwartete Zusatzdaten.",
                 device.await("error").getString("message"));
    device.call("exportData", "pdf", "x");
    assertEquals("Unbekanntes Exportformat.", device.await("error").getString("message"));
    device.call("exportData", "csv", "x");
    // Instead of going through Device.pick, the request is answered with RESULT_CANCELED and no
    // data, which the app reports as a "cancelled" event.
    Intent cancelled = shadowOf(device.activity).getNextStartedActivityForResult().intent;
    shadowOf(device.activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
    assertEquals("Auswahl abgebrochen.", device.await("cancelled").getString("message"));
  }

  @Test
  public void importReadsAJsonFile() throws Exception {
    Device device = new Device();
    device.call("importData");
    // The file starts with a byte order mark and is still accepted; the parsed object comes back
    // under "data" in the "import" event.
    device.pick(device.file("in.json", "\uFEFF{\"receipts\":[{\"store\":\"A\"}]}"
        .getBytes(StandardCharsets.UTF_8)));
    JSONObject data = device.await("import").getJSONObject("data");
    assertEquals("A", data.getJSONArray("receipts").getJSONObject(0).getString("store"));

    device.call("importData");
    // Text that is not JSON at all and a JSON array with trailing text give two different error
    // messages, so both cases are checked separately.
    device.pick(device.file("in.txt", "kein JSON".getBytes(StandardCharsets.UTF_8)));
    assertEquals("Die Datei enthält keine gültige Einkaufsdaten-Sicherung.",
                 device.await("error").getString("message"));
    device.call("importData");
    device.pick(device.file("in2.json", "[] x".getBytes(StandardCharsets.UTF_8)));
    assertEquals("Die Sicherungsdatei enthält unerwartete Zusatzdaten.",
                 device.await("error").getString("message"));
  }

  @Test
  public void fullBackupIsWrittenAndMergedBack() throws Exception {
    Device device = new Device();
    // Only the first receipt's photo exists on disk; the second receipt names an id with no file,
    // which the export counts as a missing original.
    File photo = PrivatePhotoProvider.file(device.activity, PHOTO);
    Files.write(photo.toPath(), PHOTO_BYTES);
    String missing = "p_" + "d".repeat(32) + ".jpg";
    device.json("saveReceipt", "{\"id\":\"one\",\"items\":[],\"photoId\":\"" + PHOTO + "\"}");
    device.json("saveReceipt", "{\"id\":\"two\",\"items\":[],\"photoId\":\"" + missing + "\"}");
    File backup = new File(device.activity.getCacheDir(), "backup.esbackup");
    device.call("exportFullBackup");
    Intent request = device.pick(backup);
    assertEquals("Einkaufs-Scanner-" + LocalDate.now() + ".esbackup",
                 request.getStringExtra(Intent.EXTRA_TITLE));
    // Traced counts: two receipts, one photo written (PHOTO), one original missing (the "d" id).
    assertEquals("2 Einkäufe und 1 Fotos gesichert. 1 ältere Originalfotos fehlen auf diesem "
                 + "Gerät.", device.await("export").getString("message"));
    // The archive is read back entry by entry so the photo bytes and backup.json can be checked
    // directly.
    Map<String, byte[]> entries = unzip(Files.readAllBytes(backup.toPath()));
    assertArrayEquals(PHOTO_BYTES, entries.get("photos/" + PHOTO));
    JSONObject metadata = new JSONObject(new String(entries.get("backup.json"),
                                                    StandardCharsets.UTF_8));
    // Both receipts are in the metadata even though only one photo entry exists.
    assertEquals(3, metadata.getInt("schemaVersion"));
    assertEquals(2, metadata.getJSONArray("receipts").length());
    // The photo entry records the SHA-256 hex digest of its bytes, computed here the same way
    // through Device.sha256.
    assertEquals(Device.sha256(PHOTO_BYTES),
                 metadata.getJSONArray("photos").getJSONObject(0).getString("sha256"));

    // Deleting receipt "one" also deletes its photo, which no other receipt uses, so the restore
    // below has a receipt and a photo to bring back.
    device.json("deleteReceipt", "one");
    assertFalse(photo.exists());
    // The preview dialog reports what was checked before anything is stored.
    AlertDialog preview = preview(device, backup);
    assertTrue(shadowOf(preview).getMessage().toString()
        .startsWith("2 Einkäufe und 1 Originalfotos geprüft."));
    // Pressing the negative button restores nothing: the staging folder is gone and only receipt
    // "two" remains.
    preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    device.idle();
    assertEquals(0, stagingFolders(device));
    assertEquals(1, receipts(device));

    // Confirming a fresh preview reads receipt "one" back, counts the still-stored "two" as
    // skipped and restores the photo with its original bytes, giving 1 + 1 = 2 receipts.
    preview(device, backup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("1 Einkäufe eingelesen, 1 übersprungen, 1 Fotos wiederhergestellt.",
                 device.await("restore").getString("message"));
    assertArrayEquals(PHOTO_BYTES, Files.readAllBytes(photo.toPath()));
    assertEquals(2, receipts(device));
    assertEquals(0, stagingFolders(device));
  }

  @Test
  public void damagedOrForeignBackupsAreRefusedWithNothingStored() throws Exception {
    Device device = new Device();
    // One receipt referring to PHOTO and a matching photo entry with byte count 4 and the digest
    // of PHOTO_BYTES; each case below spoils one part of an otherwise valid archive.
    JSONObject receipt = new JSONObject().put("id", "one").put("items", new JSONArray())
        .put("photoId", PHOTO);
    JSONObject photo = new JSONObject().put("id", PHOTO).put("bytes", 4)
        .put("sha256", Device.sha256(PHOTO_BYTES));
    // Each row holds the second entry's name, its bytes, the photo metadata entry (null for none),
    // the format name and the expected error. In order: an unknown top-level name, one byte
    // changed so the digest differs, three bytes where 4 are recorded, a photo not listed in the
    // metadata, a foreign format, and a repeated backup.json.
    Object[][] cases = {
        {"other.txt", PHOTO_BYTES, photo, "acme-einkauf-backup",
         "Unbekannter oder unsicherer Pfad in der Sicherung."},
        {"photos/" + PHOTO, new byte[] {1, 2, 3, 5}, photo, "acme-einkauf-backup",
         "Ein Foto fehlt oder ist beschädigt."},
        {"photos/" + PHOTO, new byte[] {1, 2, 3}, photo, "acme-einkauf-backup",
         "Ein Foto fehlt oder ist beschädigt."},
        {"photos/" + PHOTO, PHOTO_BYTES, null, "acme-einkauf-backup",
         "Nicht verzeichnete Dateien in der Sicherung."},
        {"photos/" + PHOTO, PHOTO_BYTES, photo, "other-backup",
         "Unbekanntes Vollsicherungsformat."},
        {"backup.jsoX", PHOTO_BYTES, photo, "acme-einkauf-backup",
         "Doppelte oder zu viele Dateien in der Sicherung."}};
    for (Object[] refused : cases) {
      JSONObject metadata = new JSONObject().put("format", refused[3]).put("schemaVersion", 3)
          .put("photosIncluded", true).put("receipts", new JSONArray().put(receipt))
          .put("photos", refused[2] == null ? new JSONArray() : new JSONArray().put(refused[2]));
      Map<String, byte[]> entries = new LinkedHashMap<>();
      entries.put("backup.json", metadata.toString().getBytes(StandardCharsets.UTF_8));
      entries.put((String) refused[0], (byte[]) refused[1]);
      byte[] zip = zip(entries);
      // ZipOutputStream refuses two entries with the same name, so the entry is written as
      // backup.jsoX and renamed in the finished bytes.
      if ("backup.jsoX".equals(refused[0])) zip = repeatName(zip);
      device.call("importData");
      device.pick(device.file("in.esbackup", zip));
      assertEquals(refused[4], device.await("error").getString("message"));
      // Checked after every case, so a receipt or staging folder left behind by one refusal is
      // caught right there.
      assertEquals(0, receipts(device));
      assertEquals(0, stagingFolders(device));
    }

    // A different file already sits under the backup photo's name; the restore must stop without
    // overwriting it and without storing the receipt.
    Files.write(PrivatePhotoProvider.file(device.activity, PHOTO).toPath(), new byte[] {9});
    Map<String, byte[]> entries = new LinkedHashMap<>();
    entries.put("backup.json", new JSONObject().put("format", "acme-einkauf-backup")
        .put("schemaVersion", 3).put("photosIncluded", true)
        .put("receipts", new JSONArray().put(receipt)).put("photos", new JSONArray().put(photo))
        .toString().getBytes(StandardCharsets.UTF_8));
    entries.put("photos/" + PHOTO, PHOTO_BYTES);
    // This archive is valid, so it gets through the preview; the conflict is only reported after
    // confirming.
    preview(device, device.file("in.esbackup", zip(entries)))
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("Ein gleich benanntes vorhandenes Foto hat andere Daten. Nichts wurde "
                 + "überschrieben.", device.await("error").getString("message"));
    assertEquals(0, receipts(device));
    assertArrayEquals(new byte[] {9}, Files.readAllBytes(
        PrivatePhotoProvider.file(device.activity, PHOTO).toPath()));
  }

  /** Imports the backup file and waits for the app's preview dialog. */
  private static AlertDialog preview(Device device, File backup) throws Exception {
    // The dialog shown before the import is remembered so that an older dialog, such as an earlier
    // preview, is not taken for the new one.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    device.call("importData");
    device.pick(backup);
    // Polls for up to 30 seconds, draining the main looper each round and sleeping 20 ms between
    // rounds, since the check may finish on another thread.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      device.idle();
      AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      if (latest != before && latest.isShowing()) return latest;
      Thread.sleep(20);
    }
    throw new AssertionError("no preview dialog");
  }

  /**
   * Counts cache entries whose names start with receipt-import-, the prefix the tests treat as the
   * restore's staging folder.
   */
  private static int stagingFolders(Device device) {
    int count = 0;
    for (String name : device.activity.getCacheDir().list()) {
      if (name.startsWith("receipt-import-")) count++;
    }
    return count;
  }

  /**
   * Entries are written in the map's iteration order; the callers' LinkedHashMaps keep backup.json
   * first.
   */
  private static byte[] zip(Map<String, byte[]> entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /** Renames the entry "backup.jsoX" to a second "backup.json" (ZipOutputStream refuses it). */
  private static byte[] repeatName(byte[] zip) {
    byte[] from = "backup.jsoX".getBytes(StandardCharsets.US_ASCII);
    // Scans every offset for the ASCII bytes of "backup.jsoX" and sets the last byte to 'n'. A zip
    // stores each name in both the local header and the central directory, so both copies change.
    // The length stays the same, so all offsets remain valid and the archive lists backup.json
    // twice.
    for (int i = 0; i + from.length <= zip.length; i++) {
      boolean match = true;
      for (int j = 0; j < from.length && match; j++) match = zip[i + j] == from[j];
      if (match) zip[i + from.length - 1] = 'n';
    }
    return zip;
  }

  /**
   * Reads each entry's bytes into a map keyed by name; a repeated name would overwrite the earlier
   * entry.
   */
  private static Map<String, byte[]> unzip(byte[] data) throws Exception {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(data))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries.put(entry.getName(), zip.readAllBytes());
      }
    }
    return entries;
  }
}
