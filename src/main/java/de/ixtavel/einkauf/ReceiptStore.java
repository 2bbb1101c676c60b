/*
 * Keeps shopping receipts as normalized JSON text in one SQLite table and manages the photo files
 * they reference. save parses and checks the JSON, removes the one-shot control flags, rewrites
 * the receipt through normalizeReceipt and builds a content fingerprint. It then checks for a
 * likely duplicate and upserts the row inside one transaction. delete, discardPhoto and
 * cleanOrphanPhotos compare photo ids found in stored rows with files from PrivatePhotoProvider,
 * so a photo still used by any saved receipt is kept. mergeBackup normalizes a whole backup first,
 * then saves the new ids inside one outer transaction, calling save for each. Every public
 * operation is synchronized on the store instance.
 */
package de.ixtavel.einkauf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ReceiptStore extends SQLiteOpenHelper {
  /**
   * Upper bound on the absolute value of every cent amount, unit price and computed item total;
   * nullableCents, nullableUnitPrice and normalizeReceipt compare against it.
   */
  private static final long MAX_CENTS = 1_000_000_000L;
  private final Context context;

  /**
   * Uses the application context both for the helper and for photo file lookups, so the store
   * never keeps a shorter-lived context alive.
   */
  ReceiptStore(Context context) {
    super(context.getApplicationContext(), "einkaeufe.db", null, 1);
    this.context = context.getApplicationContext();
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // The data column holds the full normalized receipt JSON. fingerprint and image_hash hold an
    // empty string when unknown, and the duplicate query skips empty values. created and updated
    // are epoch milliseconds.
    db.execSQL("CREATE TABLE receipts (id TEXT PRIMARY KEY NOT NULL, data TEXT NOT NULL, fingerprint TEXT NOT NULL, image_hash TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
    db.execSQL("CREATE INDEX receipt_fingerprint ON receipts(fingerprint)");
    db.execSQL("CREATE INDEX receipt_image_hash ON receipts(image_hash)");
  }

  /**
   * Only schema version 1 exists, so any upgrade request makes opening the database fail instead
   * of using an unknown layout.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("Unbekannte Datenbankversion.");
  }

  @Override public void onConfigure(SQLiteDatabase db) {
    // Write-ahead logging lets the readable connection used by all() and referencedPhotos read
    // while a write transaction is open.
    db.enableWriteAheadLogging();
  }

  /**
   * Parses every stored row back into a JSONObject. The order is newest update first, with id as a
   * tie-breaker so equal timestamps give a stable order. A row holding invalid JSON makes the
   * whole call throw.
   */
  synchronized JSONArray all() throws JSONException {
    JSONArray all = new JSONArray();
    try (Cursor cursor = getReadableDatabase().query("receipts", new String[]{"data"}, null,
        null, null, null, "updated DESC, id ASC")) {
      while (cursor.moveToNext()) {
        all.put(new JSONObject(cursor.getString(0)));
      }
    }
    return all;
  }

  /**
   * Returns {ok:true,id} on a write or {ok:false,duplicate:true,duplicateId,message} when another
   * row looks identical. Invalid input throws instead of returning.
   */
  synchronized JSONObject save(String json) throws Exception {
    // The size limit applies to the raw text before parsing, so oversized input is never
    // tokenized.
    if (json == null || json.length() > 3_000_000) {
      throw new IllegalArgumentException("Der Beleg ist zu groß.");
    }
    JSONTokener tokener = new JSONTokener(json);
    Object parsed = tokener.nextValue();
    // nextClean returns 0 only at the end of input, so text such as {"a":1}x or a top-level array
    // is rejected.
    if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
      throw new IllegalArgumentException("Der Beleg enthält ungültige oder zusätzliche Daten.");
    }
    JSONObject receipt = (JSONObject) parsed;
    // Any one of the three flags skips the duplicate check. The flags and _userReview are removed
    // before normalizing, so they never reach the stored JSON.
    boolean confirmDuplicate = receipt.optBoolean("_confirmDuplicate")
        || receipt.optBoolean("confirmDuplicate")
        || receipt.optBoolean("explicit_confirmDuplicate");
    // The lenient repair pass runs only when the caller sets both _userReview and reviewed to
    // true.
    boolean userReviewed = receipt.optBoolean("_userReview") && receipt.optBoolean("reviewed");
    receipt.remove("_confirmDuplicate");
    receipt.remove("confirmDuplicate");
    receipt.remove("explicit_confirmDuplicate");
    receipt.remove("_userReview");
    normalizeReceipt(receipt, userReviewed);
    String id = receipt.getString("id");
    // normalizeReceipt has already checked that imageHash is a string or null. Here null and
    // absent both become an empty hash, which the duplicate query never matches.
    String imageHash = receipt.isNull("imageHash") ? "" : receipt.optString("imageHash", "");
    String fingerprint = fingerprint(receipt);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      if (!confirmDuplicate) {
        // Looks for one other row (id<>?) sharing a non-empty image hash or a non-empty
        // fingerprint. The <>'' guards stop two receipts that both lack a value from matching.
        try (Cursor duplicate = db.query("receipts", new String[]{"id"},
            "id<>? AND ((image_hash<>'' AND image_hash=?) OR (fingerprint<>'' AND fingerprint=?))",
            new String[]{id, imageHash, fingerprint}, null, null, null, "1")) {
          if (duplicate.moveToFirst()) {
            JSONObject result = new JSONObject().put("ok", false).put("duplicate", true)
                .put("duplicateId", duplicate.getString(0)).put("message",
                    "Dieser Beleg könnte bereits gespeichert sein. Trotzdem zusätzlich speichern?");
            // Nothing has been written on this path, so committing only ends the transaction. The
            // caller gets ok=false and may resend with a confirm flag.
            db.setTransactionSuccessful();
            return result;
          }
        }
      }
      long now = System.currentTimeMillis();
      long created = now;
      // Keeps the original creation time when the id already exists, so editing a receipt changes
      // only updated. Example: a row created at 1000 and re-saved at 5000 keeps created 1000 and
      // gets updated 5000.
      try (Cursor previous = db.query("receipts", new String[]{"created"}, "id=?",
          new String[]{id}, null, null, null)) {
        if (previous.moveToFirst()) created = previous.getLong(0);
      }
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("data", receipt.toString());
      values.put("fingerprint", fingerprint);
      values.put("image_hash", imageHash);
      values.put("created", created);
      values.put("updated", now);
      // CONFLICT_REPLACE overwrites the row with the same primary key, which makes save both
      // insert and update. A return of -1 means the write failed, and the exception rolls the
      // transaction back.
      if (db.insertWithOnConflict("receipts", null, values,
          SQLiteDatabase.CONFLICT_REPLACE) == -1) {
        throw new IllegalStateException("Der Beleg konnte nicht gespeichert werden.");
      }
      db.setTransactionSuccessful();
      return new JSONObject().put("ok", true).put("id", id);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Strict form with no user-review leniency. mergeBackup uses it to check backup entries before
   * any of them are written.
   */
  static void normalizeReceipt(JSONObject receipt) throws Exception {
    normalizeReceipt(receipt, false);
  }

  /**
   * Checks and rewrites the receipt in place, filling defaults and derived totals. Any violation
   * throws IllegalArgumentException, and an overflow in the sums throws ArithmeticException. The
   * size and depth check runs first, and the optional repair pass runs before the strict checks,
   * which then see the repaired values.
   */
  static void normalizeReceipt(JSONObject receipt, boolean userReviewed) throws Exception {
    validateTree(receipt, 0, new int[]{60_000});
    if (userReviewed && receipt.optBoolean("reviewed", false)) {
      normalizeUserReviewFields(receipt);
    }
    String id = receipt.optString("id", "");
    if (id.isEmpty()) {
      // A generated id is "r_" plus 32 hex digits, 34 characters, so it always passes the pattern
      // on the next line.
      id = "r_" + UUID.randomUUID().toString().replace("-", "");
      receipt.put("id", id);
    }
    if (!id.matches("[A-Za-z0-9_-]{1,80}")) throw new IllegalArgumentException("Ungültige Belegkennung.");

    String store = optionalString(receipt, "store").trim();
    if (store.length() > 160) throw new IllegalArgumentException("Der Marktname ist zu lang.");
    // An empty store name becomes the placeholder, which fingerprint treats as an unknown store
    // and refuses to hash.
    receipt.put("store", store.isEmpty() ? "Unbekannter Markt" : store);

    String date = optionalString(receipt, "date");
    if (!date.isEmpty()) {
      // The pattern checks only the shape; LocalDate.parse also rejects impossible month or day
      // values.
      if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("Bitte ein gültiges Datum angeben.");
      try { LocalDate.parse(date); } catch (RuntimeException error) {
        throw new IllegalArgumentException("Bitte ein gültiges Datum angeben.");
      }
    }
    receipt.put("date", date.isEmpty() ? JSONObject.NULL : date);

    String documentType = optionalString(receipt, "documentType");
    if (documentType.isEmpty()) documentType = "retail_receipt";
    if (!Arrays.asList("retail_receipt", "invoice", "payment_receipt").contains(documentType)) {
      throw new IllegalArgumentException("Ungültige Belegart.");
    }
    receipt.put("documentType", documentType);
    // Invoices default to an unknown amount basis and other types to gross. The receipt basis then
    // serves as the default basis for each item.
    String defaultBasis = "invoice".equals(documentType) ? "unknown" : "gross";
    String receiptBasis = amountBasis(receipt, defaultBasis);

    String photoId = optionalString(receipt, "photoId");
    if (!photoId.isEmpty() && !photoId.matches("p_[a-f0-9]{32}\\.jpg")) {
      throw new IllegalArgumentException("Ungültige Fotokennung.");
    }
    // Called only to check photoId and photoIds together: at most 20 distinct ids, each in the
    // photo file pattern. The returned set is not needed here.
    receiptPhotos(receipt);

    String imageHash = optionalString(receipt, "imageHash");
    if (!imageHash.isEmpty() && !imageHash.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Ungültige Foto-Prüfsumme.");
    }

    JSONArray items = receipt.optJSONArray("items");
    // A missing or non-array items field throws here as well, with the same message as too many
    // items.
    if (items == null || items.length() > 500) {
      throw new IllegalArgumentException("Ein Beleg darf höchstens 500 Artikel enthalten.");
    }
    long itemSum = 0;
    // Starts false for an empty list, so a receipt without items never gets an item-based total.
    boolean itemsReliable = items.length() > 0;
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String name = optionalString(item, "name").trim();
      if (name.length() > 250) throw new IllegalArgumentException("Der Artikelname ist zu lang (höchstens 250 Zeichen).");
      item.put("name", name);
      nullableQuantity(item, "quantity");
      String unit = optionalString(item, "quantityUnit").trim();
      // An absent unit defaults to "Stück". An empty, "?" or "unknown" unit is stored as "?",
      // which later blocks the fingerprint.
      if (!item.has("quantityUnit")) unit = "Stück";
      boolean known = Arrays.asList("Stück", "kg", "g", "l", "ml").contains(unit);
      if (!known && !Arrays.asList("", "?", "unknown").contains(unit)) {
        throw new IllegalArgumentException("Ungültige Mengeneinheit.");
      }
      item.put("quantityUnit", known ? unit : "?");
      String itemBasis = amountBasis(item, receiptBasis);
      Long total = nullableCents(item, "lineTotalCents");
      nullableUnitPrice(item, "unitPriceCents");
      nullableUnitPrice(item, "printedUnitPriceCents");
      nullableCents(item, "printedLineTotalCents");
      nullableQuantity(item, "inferredPricePerQuantity");
      nullableQuantity(item, "printedPricePerQuantity");
      nullablePriceQuantity(item);
      String printedBasis = optionalString(item, "printedAmountBasis");
      if (!printedBasis.isEmpty() && !Arrays.asList("gross", "net", "unknown").contains(printedBasis)) {
        throw new IllegalArgumentException("Ungültige gedruckte Preisbasis.");
      }
      // && binds tighter than ||, so the item counts as gross only if its basis is gross and one
      // of these holds: no printedAmountBasis key, a non-null printed basis that is empty or
      // gross, or grossConfirmed. Example: basis gross with printed basis "net" counts only when
      // grossConfirmed is true.
      boolean gross = "gross".equals(itemBasis) && (!item.has("printedAmountBasis")
          || !item.isNull("printedAmountBasis")
              && (printedBasis.isEmpty() || "gross".equals(printedBasis))
          || item.optBoolean("grossConfirmed", false));
      nullableQuantity(item, "packAmount");
      String packUnit = optionalString(item, "packUnit").trim();
      if (Arrays.asList("", "?", "unknown").contains(packUnit)) {
        item.put("packUnit", JSONObject.NULL);
      } else if (Arrays.asList("g", "kg", "ml", "l", "Stück").contains(packUnit)) {
        item.put("packUnit", packUnit);
      } else {
        throw new IllegalArgumentException("Die Packungseinheit ist ungültig.");
      }
      // One item without a total or without a confirmed gross basis makes the whole item sum
      // unreliable. addExact throws on long overflow instead of wrapping.
      if (total == null || !gross) itemsReliable = false;
      else itemSum = Math.addExact(itemSum, total);
    }

    JSONArray charges = receipt.optJSONArray("charges");
    // A charges value that is present but not an array is rejected. An absent or null value is
    // replaced by an empty array.
    if (receipt.has("charges") && !receipt.isNull("charges") && charges == null) {
      throw new IllegalArgumentException("Ungültige Zuschläge.");
    }
    if (charges == null) { charges = new JSONArray(); receipt.put("charges", charges); }
    if (charges.length() > 100) throw new IllegalArgumentException("Zu viele Belegzuschläge.");
    long chargeSum = 0;
    for (int i = 0; i < charges.length(); i++) {
      JSONObject charge = charges.getJSONObject(i);
      String name = optionalString(charge, "name").trim();
      if (name.length() > 250) throw new IllegalArgumentException("Der Zuschlagsname ist zu lang (höchstens 250 Zeichen).");
      charge.put("name", name);
      // Charges default to an unknown basis, so a charge without an explicit gross basis always
      // makes the item total unreliable.
      String basis = amountBasis(charge, "unknown");
      Long amount = nullableCents(charge, "amountCents");
      nullableCents(charge, "printedAmountCents");
      String printedBasis = optionalString(charge, "printedAmountBasis");
      if (!printedBasis.isEmpty() && !Arrays.asList("gross", "net", "unknown").contains(printedBasis)) {
        throw new IllegalArgumentException("Ungültige gedruckte Preisbasis.");
      }
      boolean gross = "gross".equals(basis) && (!charge.has("printedAmountBasis")
          || !charge.isNull("printedAmountBasis")
              && (printedBasis.isEmpty() || "gross".equals(printedBasis))
          || charge.optBoolean("grossConfirmed", false));
      if (amount == null || !gross) itemsReliable = false;
      else chargeSum = Math.addExact(chargeSum, amount);
    }

    // Absent fields become 0, but an explicit null stays null and prevents any item total.
    Long pfand = centsDefaultNullable(receipt, "pfandCents");
    Long discount = centsDefaultNullable(receipt, "discountCents");
    if (discount != null && discount < 0) {
      throw new IllegalArgumentException("Der Bonrabatt muss als positiver Betrag angegeben werden.");
    }
    Long adjustment = centsDefaultNullable(receipt, "adjustmentCents");
    Long total = nullableCents(receipt, "totalCents");
    Long gross = nullableCents(receipt, "grossTotalCents");
    nullableCents(receipt, "netTotalCents");
    nullableCents(receipt, "taxTotalCents");
    boolean reviewed = receipt.optBoolean("reviewed", false);
    Long itemTotal = null;
    boolean paymentReceipt = "payment_receipt".equals(documentType);
    // itemTotal = items + pfand - discount + adjustment + charges. Example: items 1000, pfand 25,
    // discount 100, adjustment 0 and charges 50 give 975. Payment receipts never get one.
    if (!paymentReceipt && itemsReliable && pfand != null && discount != null && adjustment != null) {
      itemTotal = Math.addExact(Math.addExact(Math.subtractExact(
          Math.addExact(itemSum, pfand), discount), adjustment), chargeSum);
    }
    // A computed total beyond the cent bound is dropped instead of stored.
    if (itemTotal != null && Math.abs(itemTotal) > MAX_CENTS) itemTotal = null;
    // With totalSource "items", the total always follows the recomputed item total and becomes
    // null when that is missing. Otherwise a missing total is filled from grossTotalCents first,
    // then from the item total.
    if ("items".equals(optionalString(receipt, "totalSource"))) {
      receipt.put("grossTotalCents", itemTotal == null ? JSONObject.NULL : itemTotal);
      if (itemTotal != null) receipt.put("amountBasis", "gross");
      total = itemTotal;
    } else if (total == null) {
      if (gross != null) {
        receipt.put("totalSource", "gross");
        receipt.put("amountBasis", "gross");
        total = gross;
      } else if (itemTotal != null) {
        receipt.put("totalSource", "items");
        receipt.put("grossTotalCents", itemTotal);
        receipt.put("amountBasis", "gross");
        total = itemTotal;
      }
    }
    // Positive when the stated total exceeds the item total. Example: total 1000 and item total
    // 975 give 25. It stays null when either side is missing.
    Long difference = total == null || itemTotal == null
        ? null : Math.subtractExact(total, itemTotal);
    receipt.put("totalCents", total == null ? JSONObject.NULL : total);
    // Both sums are stored only when every item and charge was usable, otherwise null.
    receipt.put("sumItemsCents", itemsReliable ? itemSum : JSONObject.NULL);
    receipt.put("sumChargesCents", itemsReliable ? chargeSum : JSONObject.NULL);
    receipt.put("differenceCents", difference == null ? JSONObject.NULL : difference);
    receipt.put("reviewed", reviewed);
    // needsReview is always the opposite of reviewed, and every normalized receipt is marked as
    // schema version 2.
    receipt.put("needsReview", !reviewed);
    receipt.put("schemaVersion", 2);
  }

  /**
   * Clears or nulls invalid optional fields of a user-reviewed receipt instead of
   * rejecting it; nested objects or arrays in scalar fields are still rejected.
   */
  private static void normalizeUserReviewFields(JSONObject receipt) throws JSONException {
    clearLongText(receipt, "store", 160);
    Object date = receipt.opt("date");
    if (date instanceof String && !((String) date).isEmpty()) {
      try {
        if (!((String) date).matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException();
        LocalDate.parse((String) date);
      } catch (RuntimeException error) {
        receipt.put("date", JSONObject.NULL);
      }
    }
    unknownBasis(receipt, "amountBasis");
    JSONArray items = receipt.optJSONArray("items");
    // Missing or null items become an empty array. A non-array value leaves items null here, and
    // the strict check afterwards rejects it.
    if (!receipt.has("items") || receipt.isNull("items")) {
      items = new JSONArray();
      receipt.put("items", items);
    }
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        clearLongText(item, "name", 250);
        unknownBasis(item, "amountBasis");
        unknownBasis(item, "printedAmountBasis");
        for (String key : new String[]{"quantity", "inferredPricePerQuantity",
            "printedPricePerQuantity", "packAmount"}) {
          // An invalid quantity becomes null instead of failing. unknownScalar still rejects a
          // nested object or array.
          try { nullableQuantity(item, key); } catch (IllegalArgumentException error) {
            unknownScalar(item, key);
          }
        }
        // On failure only unitPricePerQuantity is nulled, which also makes fingerprint return an
        // empty string for this receipt.
        try { nullablePriceQuantity(item); } catch (IllegalArgumentException error) {
          unknownScalar(item, "unitPricePerQuantity");
        }
        for (String key : new String[]{"unitPriceCents", "printedUnitPriceCents"}) {
          try { nullableUnitPrice(item, key); } catch (IllegalArgumentException error) {
            unknownScalar(item, key);
          }
        }
        for (String key : new String[]{"lineTotalCents", "printedLineTotalCents"}) {
          try { nullableCents(item, key); } catch (IllegalArgumentException error) {
            unknownScalar(item, key);
          }
        }
        // Unknown units fall back differently: quantityUnit to "?", which the strict pass accepts,
        // and packUnit to null.
        unknownUnit(item, "quantityUnit", "?");
        unknownUnit(item, "packUnit", JSONObject.NULL);
      }
    }
    JSONArray charges = receipt.optJSONArray("charges");
    if (charges != null) {
      for (int i = 0; i < charges.length(); i++) {
        JSONObject charge = charges.getJSONObject(i);
        clearLongText(charge, "name", 250);
        unknownBasis(charge, "amountBasis");
        unknownBasis(charge, "printedAmountBasis");
        for (String key : new String[]{"amountCents", "printedAmountCents"}) {
          try { nullableCents(charge, key); } catch (IllegalArgumentException error) {
            unknownScalar(charge, key);
          }
        }
      }
    }
    // After this loop each of these receipt amounts is a valid whole-cent number or null.
    for (String key : new String[]{"totalCents", "grossTotalCents", "netTotalCents",
        "taxTotalCents", "pfandCents", "discountCents", "adjustmentCents"}) {
      try { nullableCents(receipt, key); } catch (IllegalArgumentException error) {
        unknownScalar(receipt, key);
      }
    }
    // A negative discount would fail the strict check in normalizeReceipt, so it is nulled here
    // instead.
    Long discount = nullableCents(receipt, "discountCents");
    if (discount != null && discount < 0) receipt.put("discountCents", JSONObject.NULL);
  }

  private static void clearLongText(JSONObject object, String key, int maximum)
      throws JSONException {
    // Only strings longer than the maximum after trimming are cleared. Non-strings are left for
    // the strict pass to reject. A cleared store name later becomes the placeholder.
    Object value = object.opt(key);
    if (value instanceof String && ((String) value).trim().length() > maximum) {
      object.put(key, "");
    }
  }

  private static void unknownBasis(JSONObject object, String key) throws JSONException {
    Object value = object.opt(key);
    // Non-string values are left unchanged so the strict pass can still reject them.
    if (value instanceof String && !Arrays.asList("", "gross", "net", "unknown").contains(value)) {
      object.put(key, "unknown");
    }
  }

  private static void unknownUnit(JSONObject object, String key, Object fallback)
      throws JSONException {
    Object value = object.opt(key);
    if (value instanceof String
        && !Arrays.asList("", "?", "unknown", "Stück", "kg", "g", "l", "ml")
            .contains(((String) value).trim())) {
      object.put(key, fallback);
    }
  }

  private static void unknownScalar(JSONObject object, String key) throws JSONException {
    Object value = object.opt(key);
    // Nested structures are never repaired, even for a reviewed receipt. Any other bad value is
    // replaced by null.
    if (value instanceof JSONObject || value instanceof JSONArray) {
      throw new IllegalArgumentException("Ungültige Datenstruktur: " + key + ".");
    }
    object.put(key, JSONObject.NULL);
  }

  /**
   * Returns the number of rows removed, which is 0 for an unknown id. Photos of the receipt are
   * collected before the row is deleted.
   */
  synchronized JSONObject delete(String id) throws JSONException {
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) {
      throw new IllegalArgumentException("Ungültige Belegkennung.");
    }
    HashSet<String> photos = new HashSet<>();
    try (Cursor selected = getReadableDatabase().query("receipts", new String[]{"data"},
        "id=?", new String[]{id}, null, null, null)) {
      if (selected.moveToFirst()) photos.addAll(receiptPhotos(new JSONObject(selected.getString(0))));
    }
    int deleted = getWritableDatabase().delete("receipts", "id=?", new String[]{id});
    // Photos are re-read from the remaining rows after the delete, so a photo shared with another
    // receipt survives.
    HashSet<String> keep = referencedPhotos();
    for (String photo : photos) {
      if (!keep.contains(photo)) PrivatePhotoProvider.file(context, photo).delete();
    }
    return new JSONObject().put("ok", true).put("deleted", deleted);
  }

  /** Deletes a photo unless a saved receipt still references it. */
  synchronized JSONObject discardPhoto(String photoId) throws JSONException {
    if (photoId == null || !photoId.matches("p_[a-f0-9]{32}\\.jpg")) {
      throw new IllegalArgumentException("Ungültige Fotokennung.");
    }
    boolean referenced = referencedPhotos().contains(photoId);
    File photo = PrivatePhotoProvider.file(context, photoId);
    // A missing file or a file still referenced is not an error. The method throws only when
    // deleting an unreferenced existing file fails.
    if (!referenced && photo.exists() && !photo.delete()) {
      throw new IllegalStateException("Das verworfene Bonfoto konnte nicht entfernt werden.");
    }
    return new JSONObject().put("ok", true).put("keptForSavedReceipt", referenced);
  }

  /**
   * Builds the union of photo ids over every stored row. A row with an invalid photo list makes
   * the whole scan throw.
   */
  private HashSet<String> referencedPhotos() throws JSONException {
    HashSet<String> photos = new HashSet<>();
    try (Cursor cursor = getReadableDatabase().query("receipts", new String[]{"data"},
        null, null, null, null, null)) {
      while (cursor.moveToNext()) photos.addAll(receiptPhotos(new JSONObject(cursor.getString(0))));
    }
    return photos;
  }

  private static HashSet<String> receiptPhotos(JSONObject receipt) throws JSONException {
    HashSet<String> photos = new HashSet<>();
    String photoId = optionalString(receipt, "photoId");
    if (!photoId.isEmpty()) photos.add(photoId);
    // An explicit null photoIds is ignored. Any other value that is not an array, or an array
    // longer than 20, is rejected.
    if (receipt.has("photoIds") && !receipt.isNull("photoIds")) {
      JSONArray array = receipt.optJSONArray("photoIds");
      if (array == null || array.length() > 20) {
        throw new IllegalArgumentException("Ein Bon darf höchstens 20 Fotos enthalten.");
      }
      for (int i = 0; i < array.length(); i++) {
        Object value = array.get(i);
        if (!(value instanceof String)) {
          throw new IllegalArgumentException("Ungültige Fotokennung.");
        }
        photos.add((String) value);
      }
    }
    // The union counts each id once, so an id in both photoId and photoIds counts as one of the
    // 20.
    if (photos.size() > 20) {
      throw new IllegalArgumentException("Ein Bon darf höchstens 20 Fotos enthalten.");
    }
    for (String photo : photos) {
      if (!photo.matches("p_[a-f0-9]{32}\\.jpg")) {
        throw new IllegalArgumentException("Ungültige Fotokennung.");
      }
    }
    return photos;
  }

  /**
   * Returns {saved, skipped}. Receipts whose id already exists are skipped and never overwritten.
   */
  synchronized JSONObject mergeBackup(JSONArray incoming) throws Exception {
    int saved = 0;
    int skipped = 0;
    HashSet<String> existing = new HashSet<>();
    JSONArray current = all();
    for (int i = 0; i < current.length(); i++) existing.add(current.getJSONObject(i).getString("id"));
    // Every entry is normalized up front, so one invalid entry throws before anything is written.
    // Entries without an id get one here, which the loop below then reads.
    for (int i = 0; i < incoming.length(); i++) normalizeReceipt(incoming.getJSONObject(i));
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (int i = 0; i < incoming.length(); i++) {
        JSONObject receipt = incoming.getJSONObject(i);
        String id = receipt.getString("id");
        if (existing.contains(id)) { skipped++; continue; }
        // _userReview is removed so save does not apply the lenient repair pass to backup data.
        receipt.remove("_userReview");
        receipt.remove("_confirmDuplicate");
        receipt.remove("confirmDuplicate");
        receipt.remove("explicit_confirmDuplicate");
        // Restored receipts with a new id bypass the duplicate check.
        receipt.put("_confirmDuplicate", true);
        // save opens its own transaction, which nests inside this one. Its write becomes permanent
        // only when the outer transaction commits.
        JSONObject result = save(receipt.toString());
        // Adding the id keeps a second entry with the same id later in the backup from being saved
        // again.
        if (result.optBoolean("ok")) { saved++; existing.add(id); }
        else if (result.optBoolean("duplicate")) skipped++;
        else throw new IllegalStateException("Ein Beleg konnte nicht zurückgesichert werden.");
      }
      // All restored receipts commit together, and any exception rolls back every one of them.
      db.setTransactionSuccessful();
      return new JSONObject().put("saved", saved).put("skipped", skipped);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes photo and camera files that no row references, that are not the given keep name and
   * that are older than one day. Any exception ends the pass quietly and leaves the remaining
   * files in place.
   */
  synchronized void cleanOrphanPhotos(String keep) {
    try {
      HashSet<String> referenced = referencedPhotos();
      File[] files = PrivatePhotoProvider.directory(context).listFiles();
      // listFiles returns null when the directory is missing or cannot be listed.
      if (files == null) return;
      // The given photo and files younger than one day are kept.
      long grace = 24L * 60L * 60L * 1000L;
      long threshold = System.currentTimeMillis() - grace;
      for (File file : files) {
        String name = file.getName();
        if (file.isFile() && name.matches("(?:p|camera)_[a-f0-9]{32}\\.jpg")
            && !name.equals(keep) && !referenced.contains(name)
            && file.lastModified() < threshold) file.delete();
      }
    } catch (Exception ignored) { }
  }

  /**
   * Returns an empty string for an absent or null key and throws for any non-string value. The
   * text is not trimmed.
   */
  private static String optionalString(JSONObject object, String key) throws JSONException {
    if (!object.has(key) || object.isNull(key)) return "";
    Object value = object.get(key);
    if (!(value instanceof String)) throw new IllegalArgumentException("Ungültiger Textwert: " + key + ".");
    return (String) value;
  }

  /**
   * A present but null or empty basis becomes "unknown", and an absent one takes the fallback. The
   * chosen value is written back. Example: an item without a basis on an invoice gets "unknown".
   */
  private static String amountBasis(JSONObject object, String fallback)
      throws JSONException {
    String value = optionalString(object, "amountBasis");
    if (object.has("amountBasis")) value = value.isEmpty() ? "unknown" : value;
    else value = fallback;
    if (!Arrays.asList("gross", "net", "unknown").contains(value)) {
      throw new IllegalArgumentException("Ungültige Preisbasis.");
    }
    object.put("amountBasis", value);
    return value;
  }

  /**
   * Writes 0 only when the key is absent, so an explicit null still reads as null.
   */
  private static Long centsDefaultNullable(JSONObject object, String key) throws JSONException {
    if (!object.has(key)) object.put(key, 0);
    return nullableCents(object, key);
  }

  private static Long nullableCents(JSONObject object, String key) throws JSONException {
    if (!object.has(key) || object.isNull(key)) return null;
    Object value = object.get(key);
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("Ungültiger Betrag: " + key + ".");
    }
    Number number = (Number) value;
    double decimal = number.doubleValue();
    // Integral doubles are accepted: 12.0 gives 12, but 12.5 is rejected.
    if (!Double.isFinite(decimal) || decimal != Math.rint(decimal) || Math.abs(decimal) > MAX_CENTS) {
      throw new IllegalArgumentException("Beträge müssen als ganze Cent gespeichert werden.");
    }
    // After the integrality and bound checks, longValue is exact.
    return number.longValue();
  }

  /**
   * Accepts any finite number in (0, 1,000,000], fractions included. The value is checked but
   * never written back.
   */
  private static Double nullableQuantity(JSONObject object, String key) throws JSONException {
    if (!object.has(key) || object.isNull(key)) return null;
    Object value = object.get(key);
    if (!(value instanceof Number)) throw new IllegalArgumentException("Bitte eine gültige Artikelmenge angeben.");
    double quantity = ((Number) value).doubleValue();
    if (!Double.isFinite(quantity) || quantity <= 0 || quantity > 1_000_000d) {
      throw new IllegalArgumentException("Die Artikelmenge muss größer als null sein.");
    }
    return quantity;
  }

  /**
   * An absent price quantity is stored as 1, but an explicit null stays null. Allowed values run
   * from 0.000001 to 1,000,000.
   */
  private static Double nullablePriceQuantity(JSONObject object) throws JSONException {
    if (!object.has("unitPricePerQuantity")) {
      object.put("unitPricePerQuantity", 1);
      return 1d;
    }
    if (object.isNull("unitPricePerQuantity")) return null;
    Object value = object.get("unitPricePerQuantity");
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("Die Preisbezugsmenge ist ungültig.");
    }
    double quantity = ((Number) value).doubleValue();
    if (!Double.isFinite(quantity) || quantity < 0.000001 || quantity > 1_000_000d) {
      throw new IllegalArgumentException(
          "Die Preisbezugsmenge muss zwischen 0,000001 und 1000000 liegen.");
    }
    return quantity;
  }

  private static Double nullableUnitPrice(JSONObject object, String key) throws JSONException {
    if (!object.has(key) || object.isNull(key)) return null;
    Object value = object.get(key);
    if (!(value instanceof Number)) throw new IllegalArgumentException("Ungültiger Preis je Mengeneinheit.");
    // BigDecimal.valueOf uses the shortest decimal form of the double. Example: 129.9 has scale 1
    // and passes, while 129.95 has scale 2 and is rejected.
    double price = ((Number) value).doubleValue();
    // Unit prices are in cents with at most one decimal place.
    if (!Double.isFinite(price) || Math.abs(price) > MAX_CENTS
        || BigDecimal.valueOf(price).stripTrailingZeros().scale() > 1) {
      throw new IllegalArgumentException("Preise je Mengeneinheit dürfen höchstens drei Euro-Nachkommastellen haben.");
    }
    return price;
  }

  /**
   * remaining is one counter shared by the whole walk and decreases by one per node. With the
   * budget of 60,000 from normalizeReceipt, the tree may hold at most 60,000 values in total. The
   * root is at depth 0, so a receipt, its items array, an item and its name sit at depths 0 to 3,
   * and nesting below depth 12 is rejected.
   */
  private static void validateTree(Object value, int depth, int[] remaining) throws JSONException {
    if (--remaining[0] < 0) throw new IllegalArgumentException("Zu viele Belegdaten.");
    if (depth > 12) throw new IllegalArgumentException("Die Belegdaten sind zu tief verschachtelt.");
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      if (object.length() > 100) throw new IllegalArgumentException("Zu viele Belegfelder.");
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (key.length() > 100) throw new IllegalArgumentException("Ungültiger Feldname.");
        validateTree(object.get(key), depth + 1, remaining);
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      if (array.length() > 5_000) throw new IllegalArgumentException("Zu viele Belegdaten.");
      for (int i = 0; i < array.length(); i++) validateTree(array.get(i), depth + 1, remaining);
    } else if (value instanceof String && ((String) value).length() > 250_000) {
      throw new IllegalArgumentException("Ein Belegtext ist zu lang.");
    } else if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
      throw new IllegalArgumentException("Ungültiger Zahlenwert.");
    }
  }

  /**
   * NFKC folds compatibility characters, and German lowercasing follows. Each run of non-letters
   * and non-digits becomes one space. Example: "Milch 1,5%" becomes "milch 1 5".
   */
  private static String normalized(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.GERMAN)
        .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  /**
   * Hashes store, date, total, pfand, discount, adjustment and every item and charge line into a
   * SHA-256 hex key. It returns an empty string whenever any part is unknown or not gross, so such
   * receipts are matched only by image hash.
   */
  private static String fingerprint(JSONObject receipt) throws Exception {
    if (receipt.isNull("totalCents") || receipt.isNull("date") || receipt.getJSONArray("items")
        .length() == 0 || "Unbekannter Markt".equals(receipt.optString("store"))
        || !"gross".equals(receipt.optString("amountBasis"))) {
      return "";
    }
    ArrayList<String> lines = new ArrayList<>();
    JSONArray items = receipt.getJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (item.optString("name", "").trim().isEmpty() || item.isNull("quantity")
          || !item.has("quantity") || item.isNull("lineTotalCents")
          || !item.has("lineTotalCents")
          || !Arrays.asList("Stück", "kg", "g", "l", "ml").contains(item.optString("quantityUnit"))
          || item.isNull("unitPricePerQuantity")
          || !"gross".equals(item.optString("amountBasis"))
          || item.isNull("packAmount") != item.isNull("packUnit")) return "";
      // Quantities are rewritten without trailing zeros, so 1.0 and 1 produce the same line.
      String line = normalized(item.optString("name")) + "|"
          + new BigDecimal(item.get("quantity").toString()).stripTrailingZeros().toPlainString() + "|"
          + normalized(item.optString("quantityUnit")) + "|" + item.getLong("lineTotalCents")
          + "|" + item.opt("packAmount") + "|" + item.optString("packUnit");
      // Only a price quantity other than one becomes part of the line.
      BigDecimal pricePerQuantity = new BigDecimal(item.get("unitPricePerQuantity").toString())
          .stripTrailingZeros();
      // Example: a price quantity of 2.50 adds "|rate-per=2.5", while 1.0 adds nothing.
      if (pricePerQuantity.compareTo(BigDecimal.ONE) != 0) {
        line += "|rate-per=" + pricePerQuantity.toPlainString();
      }
      lines.add(line);
    }
    JSONArray charges = receipt.optJSONArray("charges");
    if (charges != null) {
      for (int i = 0; i < charges.length(); i++) {
        JSONObject charge = charges.getJSONObject(i);
        if (charge.optString("name", "").trim().isEmpty() || charge.isNull("amountCents")
            || !charge.has("amountCents") || !"gross".equals(charge.optString("amountBasis"))) {
          return "";
        }
        lines.add("charge|" + normalized(charge.optString("name")) + "|"
            + charge.getLong("amountCents"));
      }
    }
    if (receipt.isNull("pfandCents") || receipt.isNull("discountCents")
        || receipt.isNull("adjustmentCents")) {
      return "";
    }
    // Sorting the lines makes the key independent of the order of items and charges.
    Collections.sort(lines);
    String key = normalized(receipt.optString("store")) + "\n"
        + receipt.optString("date") + "\n"
        + receipt.getLong("totalCents") + "\n"
        + receipt.getLong("pfandCents") + "|"
        + receipt.getLong("discountCents") + "|"
        + receipt.getLong("adjustmentCents") + "\n"
        + String.join("\n", lines);
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    return hex(digest);
  }

  static String hex(byte[] value) {
    StringBuilder result = new StringBuilder(value.length * 2);
    // Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters,
    // the same form the imageHash pattern requires.
    for (byte b : value) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return result.toString();
  }
}
