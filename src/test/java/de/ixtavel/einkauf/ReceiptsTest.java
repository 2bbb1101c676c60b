/*
 * Checks start-up and receipt storage through the bridge: the page load and event delivery, how
 * saveReceipt normalises and validates a receipt and guards against duplicates, and how
 * deleteReceipt removes photos. RECEIPT is a two-item receipt whose line totals of 119 and 250
 * cents add up to 369.
 */
package de.ixtavel.einkauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
  private static final String RECEIPT = "{\"store\":\"Markt\",\"date\":\"2026-12-01\",\"items\":"
      + "[{\"name\":\"Milch\",\"quantity\":1,\"lineTotalCents\":119},"
      + "{\"name\":\"Brot\",\"quantity\":1,\"lineTotalCents\":250}]}";

  @Test
  public void startLoadsThePageWithTheBridgeAndDeliversQueuedEvents() throws Exception {
    // Both files are created before the activity starts; afterwards the two-day-old p_ photo is
    // gone while the just-created camera_ file remains.
    File orphan = PrivatePhotoProvider.file(RuntimeEnvironment.getApplication(),
                                            "p_" + "e".repeat(32) + ".jpg");
    File recent = PrivatePhotoProvider.file(RuntimeEnvironment.getApplication(),
                                            "camera_" + "f".repeat(32) + ".jpg");
    assertTrue(orphan.createNewFile() && recent.createNewFile());
    // 2 * 24 * 3600 * 1000L = 172,800,000 ms, two days back; the long literal keeps the product
    // from overflowing int.
    assertTrue(orphan.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
    Device device = new Device(null, false);
    assertFalse(orphan.exists());
    assertTrue(recent.exists());
    assertEquals("file:///android_asset/index.html", shadowOf(device.web).getLastLoadedUrl());
    assertTrue(shadowOf(device.web).getJavascriptInterface("Native") != null);
    assertTrue(new String(device.activity.getAssets().open("index.html").readAllBytes(),
                          StandardCharsets.UTF_8).contains("window.onNativeEvent = "));
    device.idle();
    // Before onPageFinished no script has been evaluated; after it, the queued "update" event with
    // manual false is delivered.
    assertNull(shadowOf(device.web).getLastEvaluatedJavascript());
    device.pageFinished();
    JSONObject update = device.await("update");
    assertFalse(update.getBoolean("manual"));
  }

  @Test
  public void saveNormalisesListsAndWarnsOfDuplicates() throws Exception {
    Device device = new Device();
    JSONObject saved = device.json("saveReceipt", RECEIPT);
    assertTrue(saved.getBoolean("ok"));
    JSONArray all = new JSONArray((String) device.call("getReceipts"));
    assertEquals(1, all.length());
    JSONObject receipt = all.getJSONObject(0);
    assertEquals(saved.getString("id"), receipt.getString("id"));
    // totalCents is computed from the items (119 + 250 = 369), totalSource says so, and a missing
    // quantity unit becomes "Stück".
    assertEquals(369, receipt.getLong("totalCents"));
    assertEquals("items", receipt.getString("totalSource"));
    assertEquals("Stück", receipt.getJSONArray("items").getJSONObject(0).getString("quantityUnit"));

    // The same content under another id is reported as a duplicate and not saved until
    // _confirmDuplicate is true, which brings the count to two.
    JSONObject again = new JSONObject(RECEIPT).put("id", "other");
    JSONObject duplicate = device.json("saveReceipt", again.toString());
    assertTrue(duplicate.getBoolean("duplicate"));
    assertFalse(duplicate.getBoolean("ok"));
    assertTrue(device.json("saveReceipt", again.put("_confirmDuplicate", true).toString())
        .getBoolean("ok"));
    assertEquals(2, new JSONArray((String) device.call("getReceipts")).length());

    // 30 February does not exist, so the date is rejected.
    JSONObject invalid = device.json("saveReceipt",
        new JSONObject(RECEIPT).put("date", "2026-02-30").toString());
    assertFalse(invalid.getBoolean("ok"));
    assertEquals("Bitte ein gültiges Datum angeben.", invalid.getString("message"));

    // With _userReview and reviewed set, the same invalid date is accepted: the list returns this
    // receipt first, with its date stored as null and needsReview false.
    JSONObject reviewed = device.json("saveReceipt", new JSONObject(RECEIPT)
        .put("date", "2026-02-30").put("store", "Eck").put("_userReview", true)
        .put("reviewed", true).toString());
    assertTrue(reviewed.getBoolean("ok"));
    JSONObject stored = new JSONArray((String) device.call("getReceipts")).getJSONObject(0);
    assertEquals(reviewed.getString("id"), stored.getString("id"));
    assertTrue(stored.isNull("date"));
    assertFalse(stored.getBoolean("needsReview"));
  }

  @Test
  public void deleteRemovesPhotosThatNoOtherReceiptUses() throws Exception {
    Device device = new Device();
    String shared = "p_" + "a".repeat(32) + ".jpg";
    String own = "p_" + "b".repeat(32) + ".jpg";
    File sharedFile = PrivatePhotoProvider.file(device.activity, shared);
    File ownFile = PrivatePhotoProvider.file(device.activity, own);
    assertTrue(sharedFile.createNewFile() && ownFile.createNewFile());
    // Receipt "one" uses own through photoId and shared through photoIds, and "two" uses shared,
    // so deleting "one" removes only own.
    device.json("saveReceipt", "{\"id\":\"one\",\"items\":[],\"photoId\":\"" + own
        + "\",\"photoIds\":[\"" + shared + "\"]}");
    device.json("saveReceipt", "{\"id\":\"two\",\"items\":[],\"photoId\":\"" + shared + "\"}");
    assertEquals(1, device.json("deleteReceipt", "one").getInt("deleted"));
    assertFalse(ownFile.exists());
    assertTrue(sharedFile.exists());
    assertEquals(1, new JSONArray((String) device.call("getReceipts")).length());
  }
}
