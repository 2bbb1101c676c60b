/*
 * Covers the receipt-photo paths: camera capture into a provider Uri, picking an image document,
 * text recognition reported as an "ocr" event, cancelling, discarding, full-screen display, the
 * photo provider's access rules, and resuming recognition after the activity is recreated. receipt
 * draws a synthetic receipt as a JPEG so recognition has real text to find. takePhoto registers a
 * camera so the capture intent resolves, and choose answers the document picker through
 * Device.pick. Photos land in the directory from PrivatePhotoProvider.directory, which the tests
 * count to check that cancelled or discarded work leaves no files.
 */
package de.ixtavel.einkauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
  /** A shop receipt in large black print; rotated, it is stored turned and tagged upright. */
  static byte[] receipt(boolean rotated) {
    // A white 1000 x 520 canvas with four lines of 64 px text at x 60 and baselines 100, 210, 320
    // and 430.
    Bitmap bitmap = Bitmap.createBitmap(1000, 520, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(64);
    String[] lines = {"MARKTHALLE", "MILCH 1,19", "BROT 2,50", "SUMME 3,69"};
    for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 100 + i * 110, paint);
    if (rotated) {
      Matrix turn = new Matrix();
      // Turning by 270 degrees gives a 520 x 1000 picture; the EXIF test tags it ROTATE_90, which
      // brings it back upright at width 1000.
      turn.setRotate(270);
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, 1000, 520, turn, true);
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // JPEG quality 95 keeps the text sharp enough for recognition.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    return jpeg.toByteArray();
  }

  private static File photos(Device device) {
    return PrivatePhotoProvider.directory(device.activity);
  }

  private static Intent takePhoto(Device device) throws Exception {
    // A camera activity is registered for ACTION_IMAGE_CAPTURE so the app's capture intent
    // resolves; the intent the app started is returned for the test to answer.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    device.call("captureReceipt");
    return shadowOf(device.activity).getNextStartedActivityForResult().intent;
  }

  private static void choose(Device device, File photo) throws Exception {
    device.call("chooseReceipt");
    // The picker must be an open-document request for any image type.
    Intent picker = device.pick(photo);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
  }

  @Test
  public void photographedReceiptIsRecognised() throws Exception {
    Device device = new Device();
    Intent camera = takePhoto(device);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera is asked to write into the app's own provider under photos/ with a camera_ name,
    // and is granted write permission on that Uri.
    assertTrue(output.toString().matches(
        "content://de\\.ixtavel\\.einkauf\\.files/photos/camera_[a-f0-9]{32}\\.jpg"));
    assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    // The test writes the JPEG into that Uri as a camera would, then reports RESULT_OK with no
    // data.
    try (OutputStream out = device.activity.getContentResolver().openOutputStream(output)) {
      out.write(receipt(false));
    }
    shadowOf(device.activity).receiveResult(camera, Activity.RESULT_OK, null);
    device.await("progress");
    JSONObject ocr = device.await("ocr");
    String text = ocr.getString("text");
    assertTrue(text, text.contains("MILCH") && text.contains("SUMME") && text.contains("3,69"));
    // The layout holds one line per text line, the first word has a box with a positive right
    // edge, and the confidence is above 50.
    assertEquals(text.split("\n").length,
                 ocr.getJSONObject("layout").getJSONArray("lines").length());
    JSONObject word = ocr.getJSONObject("layout").getJSONArray("lines").getJSONObject(0)
        .getJSONArray("words").getJSONObject(0);
    assertTrue(word.getJSONObject("box").getInt("right") > 0);
    assertTrue(ocr.getDouble("confidence") > 50);
    // The recognised photo is stored under a p_ id, and the photos directory holds exactly that
    // one file afterwards.
    File photo = new File(photos(device), ocr.getString("photoId"));
    assertTrue(photo.getName().matches("p_[a-f0-9]{32}\\.jpg"));
    // imageHash must equal OfflineReceiptOcr.fileHash of the stored file.
    assertEquals(OfflineReceiptOcr.fileHash(photo), ocr.getString("imageHash"));
    assertEquals(1, photos(device).list().length);
  }

  @Test
  public void chosenPhotoIsRecognisedUprightByItsExifOrientation() throws Exception {
    Device device = new Device();
    File photo = device.file("turned.jpg", receipt(true));
    // The orientation tag is written into the turned picture; recognition must read the text
    // upright, so the layout width is the original 1000, not 520.
    ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                      String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    choose(device, photo);
    JSONObject ocr = device.await("ocr");
    assertTrue(ocr.getString("text"), ocr.getString("text").contains("SUMME 3,69"));
    assertEquals(1000, ocr.getJSONObject("layout").getInt("width"));
  }

  @Test
  public void cancelledPickersBadFilesAndSecondStartsAreRefused() throws Exception {
    Device device = new Device();
    Intent camera = takePhoto(device);
    // A cancelled capture gives a "cancelled" event and leaves no file in the photos directory.
    shadowOf(device.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
    device.await("cancelled");
    assertEquals(0, photos(device).list().length);

    // A text file offered as a photo is refused as not a readable receipt photo.
    choose(device, device.file("notes.txt", "kein Bild".getBytes()));
    assertEquals("Die Datei ist kein lesbares Bonfoto.", device.await("error").getString("message"));

    choose(device, device.file("bon.jpg", receipt(false)));
    // A second chooseReceipt while recognition is still running is refused with an error, and the
    // first run still finishes with its "ocr" event.
    device.call("chooseReceipt");
    assertEquals("Bitte die laufende Aktion zuerst abschließen oder abbrechen.",
                 device.await("error").getString("message"));
    device.await("ocr");
  }

  @Test
  public void cancelStopsTheRecognitionAndRemovesItsPhoto() throws Exception {
    Device device = new Device();
    choose(device, device.file("bon.jpg", receipt(false)));
    // getInfo reports photoPending while recognition runs.
    assertTrue(device.json("getInfo").getBoolean("photoPending"));
    device.call("cancelOcr");
    device.await("cancelled");
    // Waits three seconds and drains the looper so a late result would show up; no "ocr" event may
    // appear, the photo is removed and photoPending is cleared.
    Thread.sleep(3000);
    device.idle();
    for (JSONObject event : device.events) assertFalse("ocr".equals(event.optString("type")));
    assertEquals(0, photos(device).list().length);
    assertFalse(device.json("getInfo").getBoolean("photoPending"));
  }

  @Test
  public void discardRemovesOnlyUnsavedPhotos() throws Exception {
    Device device = new Device();
    String unsaved = "p_" + "1".repeat(32) + ".jpg";
    String saved = "p_" + "2".repeat(32) + ".jpg";
    assertTrue(new File(photos(device), unsaved).createNewFile());
    assertTrue(new File(photos(device), saved).createNewFile());
    // Only the saved id is referenced by a receipt; discardPhoto deletes the unsaved file and
    // keeps the saved one, reporting keptForSavedReceipt true for it.
    device.json("saveReceipt", "{\"items\":[],\"photoId\":\"" + saved + "\"}");
    assertFalse(device.json("discardPhoto", unsaved).getBoolean("keptForSavedReceipt"));
    assertFalse(new File(photos(device), unsaved).exists());
    assertTrue(device.json("discardPhoto", saved).getBoolean("keptForSavedReceipt"));
    assertTrue(new File(photos(device), saved).exists());
  }

  @Test
  public void showPhotoOpensTheFullScreenDialog() throws Exception {
    Device device = new Device();
    String id = "p_" + "3".repeat(32) + ".jpg";
    Files.write(new File(photos(device), id).toPath(), receipt(false));
    // The dialog opens at once, but the picture arrives later, so the loop polls up to 10 seconds
    // for an ImageView with a drawable; width 1000 is the receipt bitmap's full width.
    device.call("showPhoto", id);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ImageView image = null;
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      device.idle();
      image = find(dialog.getWindow().getDecorView(), ImageView.class);
      if (image != null && image.getDrawable() != null) break;
      Thread.sleep(20);
    }
    assertNotNull(image.getDrawable());
    assertEquals(1000, image.getDrawable().getIntrinsicWidth());

    // An id with no file gives a not-present error, and an id with a path step gives an invalid-id
    // error.
    device.call("showPhoto", "p_" + "4".repeat(32) + ".jpg");
    assertTrue(device.await("error").getString("message").startsWith(
        "Das Originalfoto ist auf diesem Gerät nicht vorhanden."));
    device.call("showPhoto", "../secret.jpg");
    assertEquals("Ungültige Fotokennung.", device.await("error").getString("message"));
  }

  /**
   * Depth-first search returning the first view of the given type, or null if none is found.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void providerServesPhotosReadOnlyAndCameraTargetsWritable() throws Exception {
    Device device = new Device();
    ContentResolver resolver = device.activity.getContentResolver();
    String id = "p_" + "5".repeat(32) + ".jpg";
    Files.write(new File(photos(device), id).toPath(), new byte[] {1, 2, 3});
    // A stored p_ photo is typed image/jpeg, queried with its name and size 3, and readable, but
    // opening it for writing is refused.
    Uri photo = PrivatePhotoProvider.uri(id);
    assertEquals("image/jpeg", resolver.getType(photo));
    try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(id, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals(3, resolver.openInputStream(photo).readAllBytes().length);
    refused(() -> resolver.openOutputStream(photo));
    // camera_ ids can be opened for writing with mode "w".
    Uri camera = PrivatePhotoProvider.uri("camera_" + "6".repeat(32) + ".jpg");
    try (OutputStream out = resolver.openOutputStream(camera, "w")) {
      out.write(7);
    }
    // Paths that leave photos/ or use another folder are refused with FileNotFoundException.
    assertEquals("application/vnd.android.package-archive", resolver.getType(
        Uri.parse("content://de.ixtavel.einkauf.files/updates/update.apk")));
    refused(() -> resolver.openInputStream(
        Uri.parse("content://de.ixtavel.einkauf.files/photos/../einkaeufe.db")));
    refused(() -> resolver.openInputStream(
        Uri.parse("content://de.ixtavel.einkauf.files/other/" + id)));
  }

  private interface Opening {
    Object open() throws Exception;
  }

  /**
   * Passes only when open throws FileNotFoundException; if it succeeds, fail is called, and any
   * other exception propagates and fails the test.
   */
  private static void refused(Opening opening) throws Exception {
    try {
      opening.open();
      fail("opened");
    } catch (FileNotFoundException expected) {
      // refused
    }
  }

  @Test
  public void restartResumesOrReportsTheInterruptedRecognition() throws Exception {
    Device first = new Device();
    choose(first, first.file("bon.jpg", receipt(false)));
    Bundle state = new Bundle();
    // The saved state carries photoPending true; a new Device set up from it resumes the
    // recognition and delivers the "ocr" event.
    first.controller.saveInstanceState(state);
    first.controller.pause().stop().destroy();
    assertTrue(state.getBoolean("photoPending"));
    Device resumed = new Device(state, true);
    assertTrue(resumed.await("ocr").getString("text").contains("MILCH"));

    // A state holding only photoPending true produces an "interrupted" error instead of a result.
    Bundle pending = new Bundle();
    pending.putBoolean("photoPending", true);
    Device interrupted = new Device(pending, true);
    assertTrue(interrupted.await("error").getString("message")
        .startsWith("Die Erkennung wurde unterbrochen."));
  }
}
