/*
 * Exports all receipts with their photos into a ZIP archive and restores such archives in two
 * steps. write gathers photo ids from the store's receipts, checks the size limits, records each
 * photo's length and SHA-256 in backup.json, then streams that JSON and the photo files into the
 * archive. prepare extracts an archive into a fresh cache folder and checks every entry against
 * the limits, the JSON and the recorded hashes. It returns a PendingImport that owns that folder;
 * its merge copies new photos into the photo folder and hands the receipts to the store, and close
 * discards the staging folder.
 */
package de.ixtavel.einkauf;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ReceiptBackup {
  /**
   * Byte limits for backup.json, for a single photo, and for everything together, applied both
   * when writing and while extracting.
   */
  private static final int MAX_JSON = 20_000_000;
  private static final int MAX_PHOTO = 30_000_000;
  private static final long MAX_TOTAL = 350_000_000L;

  private final Context context;
  private final ReceiptStore store;

  ReceiptBackup(Context context, ReceiptStore store) {
    this.context = context;
    this.store = store;
  }

  /**
   * Takes photoId first, then each entry of photoIds in order, dropping duplicates, so an id named
   * in both places counts once; an empty photoId is ignored. The limit of 20 applies after
   * deduplication, and only p_ ids are valid here, so camera_ names that the provider accepts are
   * rejected.
   */
  static LinkedHashSet<String> photoIds(JSONObject receipt) throws Exception {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    String main = receipt.optString("photoId", "");
    if (!main.isEmpty()) {
      ids.add(main);
    }
    JSONArray extra = receipt.optJSONArray("photoIds");
    if (extra != null) {
      for (int index = 0; index < extra.length(); index++) {
        ids.add(extra.getString(index));
      }
    }
    if (ids.size() > 20) {
      throw new IllegalArgumentException("Ein Bon darf höchstens 20 Fotos enthalten.");
    }
    for (String id : ids) {
      if (!id.matches("p_[a-f0-9]{32}\\.jpg")) {
        throw new IllegalArgumentException("Ungültige Fotokennung.");
      }
    }
    return ids;
  }

  /**
   * Every limit is checked before the ZIP stream is created, so a limit error writes nothing to
   * output. Photos whose files are missing are listed under missingPhotoIds instead of failing the
   * export.
   */
  JSONObject write(OutputStream output) throws Exception {
    JSONArray receipts = store.all();
    JSONArray photos = new JSONArray();
    JSONArray missing = new JSONArray();
    if (receipts.length() > 20_000) {
      throw new IllegalArgumentException("Eine Vollsicherung darf höchstens 20000 Einkäufe"
                                         + " enthalten.");
    }
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    // Ids are merged across receipts, so a photo shared by two receipts is stored once.
    for (int index = 0; index < receipts.length(); index++) {
      ids.addAll(photoIds(receipts.getJSONObject(index)));
    }
    if (ids.size() > 20_000) {
      throw new IllegalArgumentException("Eine Vollsicherung darf höchstens 20000 Fotos"
                                         + " enthalten.");
    }
    long total = 0;
    for (String id : ids) {
      File photo = PrivatePhotoProvider.file(context, id);
      if (!photo.isFile()) {
        missing.put(id);
        continue;
      }
      if (photo.length() > MAX_PHOTO) {
        throw new IllegalArgumentException("Ein Foto ist größer als 30 MB.");
      }
      // For example, twelve photos of 30,000,000 bytes each pass the per-photo check, but the
      // running total reaches 360,000,000 at the twelfth and exceeds MAX_TOTAL.
      total += photo.length();
      if (total > MAX_TOTAL) {
        throw new IllegalArgumentException("Die Vollsicherung ist größer als 350 MB. Bitte"
                           + " Fotos oder Belege getrennt sichern.");
      }
      // prepare compares each extracted file against the length and hash recorded here.
      photos.put(new JSONObject().put("id", id).put("bytes", photo.length()).put("sha256", hash(photo)));
    }
    byte[] metadata = new JSONObject()
                          .put("format", "acme-einkauf-backup")
                          .put("schemaVersion", 3)
                          .put("appVersion", "0.0.0.6")
                          .put("exportedAt", Instant.now().toString())
                          .put("photosIncluded", true)
                          .put("receipts", receipts)
                          .put("photos", photos)
                          .put("missingPhotoIds", missing)
                          .toString()
                          .getBytes(StandardCharsets.UTF_8);
    // The JSON counts toward the same overall limit as the photo bytes.
    if (metadata.length > MAX_JSON || total + metadata.length > MAX_TOTAL) {
      throw new IllegalArgumentException("Die Vollsicherung ist zu groß (höchstens 350 MB,"
                                         + " davon 20 MB Einkaufsdaten).");
    }
    // backup.json is written first, then only the photos present in photos, not the missing ones;
    // each file is opened again by its id.
    ZipOutputStream zip = new ZipOutputStream(output);
    zip.putNextEntry(new ZipEntry("backup.json"));
    zip.write(metadata);
    zip.closeEntry();
    byte[] buffer = new byte[65536];
    for (int index = 0; index < photos.length(); index++) {
      String id = photos.getJSONObject(index).getString("id");
      zip.putNextEntry(new ZipEntry("photos/" + id));
      try (InputStream input = new FileInputStream(
               PrivatePhotoProvider.file(context, id))) {
        int count;
        while ((count = input.read(buffer)) != -1) {
          zip.write(buffer, 0, count);
        }
      }
      zip.closeEntry();
    }
    // finish completes the archive without closing output, which stays the caller's to close.
    zip.finish();
    zip.flush();
    return new JSONObject()
                    .put("receipts", receipts.length())
                    .put("photos", photos.length())
                    .put("missingPhotos", missing.length());
  }

  /**
   * Nothing touches the store here. On any failure the finally block deletes the staging folder;
   * on success the returned PendingImport owns it and must be closed.
   */
  PendingImport prepare(InputStream input) throws Exception {
    File root = new File(context.getCacheDir(), "receipt-import-" + UUID.randomUUID());
    if (!root.mkdirs()) {
      throw new IOException("Die Rücksicherung konnte nicht vorbereitet werden.");
    }
    boolean success = false;
    try {
      HashSet<String> names = new HashSet<>();
      byte[] buffer = new byte[65536];
      long total = 0;
      ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        String name = entry.getName();
        // Only backup.json and flat photos/p_ names pass, so no entry name can lead outside root.
        if (!name.equals("backup.json") && !name.matches("photos/p_[a-f0-9]{32}\\.jpg")) {
          throw new IOException("Unbekannter oder unsicherer Pfad in der Sicherung.");
        }
        // 20,001 allows 20,000 photos plus backup.json. Rejecting a repeated name keeps a later
        // entry from overwriting an earlier extracted file.
        if (!names.add(name) || entry.isDirectory() || names.size() > 20_001) {
          throw new IOException("Doppelte oder zu viele Dateien in der Sicherung.");
        }
        File output = new File(root, name);
        if (!output.getParentFile().isDirectory()
            && !output.getParentFile().mkdirs()) {
          throw new IOException("Temporärer Ordner nicht verfügbar.");
        }
        long maximum = name.equals("backup.json") ? MAX_JSON : MAX_PHOTO;
        // Sizes are counted from the bytes actually decompressed, not from entry headers, so
        // extraction stops as soon as an entry or the archive crosses its limit.
        long extracted = 0;
        try (OutputStream out = new FileOutputStream(output)) {
          for (int read; (read = zip.read(buffer)) != -1;) {
            extracted += read;
            total += read;
            if (extracted > maximum || total > MAX_TOTAL) {
              throw new IOException("Die Sicherung überschreitet die zulässige Größe.");
            }
            out.write(buffer, 0, read);
          }
        }
        zip.closeEntry();
      }
      // backup.json is required even when the archive holds no photos.
      File metadataFile = new File(root, "backup.json");
      if (!metadataFile.isFile()) {
        throw new IOException("Einkaufsdaten fehlen in der Vollsicherung.");
      }
      JSONTokener tokener = new JSONTokener(new String(readFile(metadataFile, MAX_JSON), StandardCharsets.UTF_8));
      Object parsed = tokener.nextValue();
      // Reject trailing content after the top-level object.
      if (!(parsed instanceof JSONObject) ||
          tokener.nextClean() != '\0') {
        throw new IOException("Ungültige Sicherungsdaten.");
      }
      JSONObject metadata = (JSONObject) parsed;
      // The format name, schema version 3 and the photosIncluded flag must all match what write
      // produces.
      if (!"acme-einkauf-backup".equals(metadata.optString("format"))
          || metadata.optInt("schemaVersion") != 3
          || !metadata.optBoolean("photosIncluded")) {
        throw new IOException("Unbekanntes Vollsicherungsformat.");
      }
      JSONArray receipts = metadata.getJSONArray("receipts");
      JSONArray photos = metadata.getJSONArray("photos");
      if (receipts.length() > 20_000 || photos.length() > 20_000) {
        throw new IOException("Zu viele Einträge in der Sicherung.");
      }
      HashSet<String> receiptIds = new HashSet<>();
      HashSet<String> photoIds = new HashSet<>();
      HashSet<String> activePhotoIds = new HashSet<>();
      // Each receipt goes through normalizeReceipt before its id is read. Receipt ids must be
      // unique, and the photo ids of all receipts form the set that listed photos must belong to.
      for (int index = 0; index < receipts.length(); index++) {
        JSONObject receipt = receipts.getJSONObject(index);
        ReceiptStore.normalizeReceipt(receipt);
        if (!receiptIds.add(receipt.getString("id"))) {
          throw new IOException("Doppelte Belegkennung in der Sicherung.");
        }
        activePhotoIds.addAll(photoIds(receipt));
      }
      for (int index = 0; index < photos.length(); index++) {
        JSONObject photo = photos.getJSONObject(index);
        String id = photo.getString("id");
        // A listed photo must be well formed, listed only once and referenced by some receipt.
        // Referenced photos need not be listed, which matches the missingPhotoIds that write
        // allows.
        if (!id.matches("p_[a-f0-9]{32}\\.jpg") ||
            !photoIds.add(id) || !activePhotoIds.contains(id)) {
          throw new IOException("Ungültige Fotozuordnung.");
        }
        File photoFile = new File(root, "photos/" + id);
        // Length and SHA-256 must equal the values recorded by write.
        if (!photoFile.isFile() ||
            photoFile.length() != photo.getLong("bytes") ||
            !hash(photoFile).equals(photo.getString("sha256"))) {
          throw new IOException("Ein Foto fehlt oder ist beschädigt.");
        }
      }
      // Every archive entry besides backup.json must be a listed photo.
      if (names.size() != photos.length() + 1) {
        throw new IOException("Nicht verzeichnete Dateien in der Sicherung.");
      }
      // Ownership of root passes to the PendingImport only once success is set, so every earlier
      // exit deletes it.
      PendingImport pending = new PendingImport(root, receipts, photos);
      success = true;
      return pending;
    } finally {
      if (!success) {
        remove(root);
      }
    }
  }

  private static byte[] readFile(File file, int maximum) throws Exception {
    try (InputStream input = new FileInputStream(file)) {
      return OfflineReceiptOcr.readLimited(input, maximum);
    }
  }

  /**
   * Returns the digest as 64 lowercase hex characters; masking with 0xff turns a negative byte
   * such as -1 into 255, printed as ff.
   */
  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder result = new StringBuilder();
    for (byte value : digest.digest()) {
      result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return result.toString();
  }

  /**
   * Deletes depth first because File.delete only removes empty directories; for a plain file
   * listFiles returns null and only the file itself is deleted.
   */
  private static void remove(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        remove(child);
      }
    }
    file.delete();
  }

  /**
   * Inner class, so it uses the outer context and store. It holds the staging folder and the
   * validated arrays between prepare and merge.
   */
  final class PendingImport implements AutoCloseable {
    private final File staging;
    private final JSONArray receipts;
    private final JSONArray photos;

    PendingImport(File staging, JSONArray receipts, JSONArray photos) {
      this.staging = staging;
      this.receipts = receipts;
      this.photos = photos;
    }

    int photoCount() {
      return photos.length();
    }

    int receiptCount() {
      return receipts.length();
    }

    /**
     * Locking on store serializes this with other code that synchronizes on the same object. All
     * listed photos are in place before the store sees the receipts. If any step throws, only
     * photo files created by this call are deleted, and existing photos are never overwritten.
     */
    JSONObject merge() throws Exception {
      synchronized (store) {
        ArrayList<File> created = new ArrayList<>();
        boolean committed = false;
        try {
          for (int index = 0; index < photos.length(); index++) {
            JSONObject photo = photos.getJSONObject(index);
            String id = photo.getString("id");
            File target = PrivatePhotoProvider.file(context, id);
            // An existing file with the same hash counts as already present and is not added to
            // created, so a rollback never deletes it.
            if (target.exists()) {
              if (!hash(target).equals(photo.getString("sha256"))) {
                throw new IOException("Ein gleich benanntes vorhandenes Foto hat andere Daten. Nichts wurde überschrieben.");
              }
              continue;
            }
            File source = new File(staging, "photos/" + id);
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(target)) {
              // Recorded right after the target is opened, so even a partly written file is
              // removed on rollback.
              created.add(target);
              byte[] buffer = new byte[65536];
              for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
              }
              // sync forces the bytes to storage before the receipts that reference them are
              // merged.
              output.getFD().sync();
            }
          }
          JSONObject result = store.mergeBackup(receipts);
          result.put("restoredPhotos", created.size());
          // The staging folder is removed once the store has the receipts; committed is set only
          // after this.
          close();
          committed = true;
          return result;
        } finally {
          // Roll back photos written by this merge if it did not complete.
          if (!committed) {
            for (File file : created) {
              file.delete();
            }
          }
        }
      }
    }

    @Override
    public void close() {
      // Deletes the staging folder and all extracted files; callers that never merge must still
      // close to free the cache space.
      remove(staging);
    }
  }
}
