package de.ixtavel.einkauf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
  private static final int CAMERA = 101;
  private static final int CHOOSE = 102;
  private static final int EXPORT = 103;
  private static final int IMPORT = 104;
  private static final int FULL_BACKUP = 105;

  private ReceiptStore store;
  private ReceiptBackup backup;
  private AppUpdater updater;
  private OfflineReceiptOcr ocr;
  private WebView web;
  private boolean pageReady;
  private volatile boolean pickerPending;
  private volatile boolean photoPending;
  private String cameraName;
  private String ocrSource;
  private String exportBody;
  private String exportKind;
  private boolean destroyed;
  private ReceiptBackup.PendingImport pendingImport;
  private final ExecutorService fileWorker = Executors.newSingleThreadExecutor();
  private final ArrayList<JSONObject> pendingEvents = new ArrayList<>();
  private final ArrayList<Dialog> dialogs = new ArrayList<>();
  private final IdentityHashMap<JsResult, AtomicBoolean> jsResults = new IdentityHashMap<>();

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new ReceiptStore(this);
    backup = new ReceiptBackup(this, store);
    createUpdater();
    ocr = new OfflineReceiptOcr(this, this::event);
    if (state != null) {
      cameraName = state.getString("cameraName");
      pickerPending = state.getBoolean("pickerPending", false);
      photoPending = state.getBoolean("photoPending", cameraName != null);
      ocrSource = state.getString("ocrSource");
    }
    store.cleanOrphanPhotos(cameraName);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                             | WindowInsets.Type.displayCutout());
        Insets imeBars = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right,
                Math.max(bars.bottom, imeBars.bottom));
        return WindowInsets.CONSUMED;
      });
    } else {
      root.setFitsSystemWindows(true);
    }
    web = new WebView(this);
    web.setBackgroundColor(Color.WHITE);
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setSafeBrowsingEnabled(true);
    web.addJavascriptInterface(new Bridge(), "Native");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !isAsset(request.getUrl().toString());
      }

      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !isAsset(url);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view,
                                                        WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (isAsset(url) || url.startsWith("data:image/")) {
          return null;
        }
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                                       Collections.emptyMap(),
                                       new ByteArrayInputStream(new byte[0]));
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        pageReady = false;
        if (!isAsset(url)) { view.stopLoading(); }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (isAsset(url)) {
          pageReady = true;
          ArrayList<JSONObject> queued = new ArrayList<>(pendingEvents);
          pendingEvents.clear();
          for (JSONObject value : queued) { deliver(value); }
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        showJsDialog(message, result, false);
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        showJsDialog(message, result, true);
        return true;
      }

      @Override
      public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        showJsDialog(message, result, true);
        return true;
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    root.requestApplyInsets();
    web.loadUrl("file:///android_asset/index.html");
    updater.check(false);
    if (photoPending && !pickerPending) {
      if (ocrSource != null) {
        ocr.start(Uri.parse(ocrSource));
        return;
      }
      photoPending = false;
      event("error", "Die Erkennung wurde unterbrochen. Bitte das Bonfoto erneut "
                   + "auswählen.");
    }
  }

  private void showJsDialog(String message, JsResult result, boolean confirm) {
    if (destroyed || isFinishing()) {
      result.cancel();
      return;
    }
    AtomicBoolean completed = new AtomicBoolean(false);
    jsResults.put(result, completed);
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Einkaufs-Scanner")
            .setMessage(message)
            .setPositiveButton(confirm ? "Ja" : "OK", (dialog, which) -> {
              if (completed.compareAndSet(false, true)) {
                result.confirm();
              }
            });
    if (confirm) {
      builder.setNegativeButton("Abbrechen", (dialog, which) -> {
        if (completed.compareAndSet(false, true)) {
          result.cancel();
        }
      });
    }
    AlertDialog dialog = builder.create();
    dialogs.add(dialog);
    dialog.setOnDismissListener(ignored -> {
      if (completed.compareAndSet(false, true)) {
        result.cancel();
      }
      dialogs.remove(dialog);
      jsResults.remove(result);
    });
    dialog.show();
  }

  private static boolean isAsset(String value) {
    if (value == null || !value.startsWith("file:///android_asset/")) { return false; }
    String path = Uri.decode(value.substring("file:///android_asset/".length()));
    return !path.contains("..") && !path.contains("\\") && !path.contains("\u0000")
        && !path.startsWith("/");
  }

  private void createUpdater() {
    String url = getSharedPreferences("updates", Context.MODE_PRIVATE).getString(
            "manifestUrl", "https://updates.example/updates/esa.json");
    updater = new AppUpdater(this, url, status -> {
      try {
        status.put("type", "update");
        event(status);
      } catch (Exception ignored) { }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putString("cameraName", cameraName);
    bundle.putBoolean("pickerPending", pickerPending);
    bundle.putBoolean("photoPending", photoPending || ocr.isActive());
    bundle.putString("ocrSource", ocrSource);
  }

  private void event(JSONObject value) {
    runOnUiThread(() -> {
      if (destroyed || web == null) { return; }
      if (value.has("ocrJob") && !ocr.isCurrentJob(value.optInt("ocrJob"))) {
        return;
      }
      String type = value.optString("type");
      if (value.has("ocrJob")
          && ("ocr".equals(type) || "error".equals(type)
              || "cancelled".equals(type))) {
        ocrSource = null;
        cleanCamera();
      }
      if (!pageReady) {
        if (pendingEvents.size() < 100) { pendingEvents.add(value); }
      } else {
        deliver(value);
      }
    });
  }

  private void deliver(JSONObject value) {
    if (destroyed || web == null) { return; }
    if (value.has("ocrJob") && !ocr.isCurrentJob(value.optInt("ocrJob"))) { return; }
    // Escape line and paragraph separators before evaluating the JSON as script.
    String json = value.toString()
                       .replace("\u2028", "\\u2028")
                       .replace("\u2029", "\\u2029");
    web.evaluateJavascript("if (typeof window.onNativeEvent === 'function') "
                           + "window.onNativeEvent(" + json + ");", null);
    String type = value.optString("type");
    if (value.has("ocrJob")
        && ("ocr".equals(type) || "error".equals(type) || "cancelled".equals(type))) {
      photoPending = false;
    }
  }

  private void event(String type, String message) {
    try { event(new JSONObject().put("type", type).put("message", message)); }
    catch (Exception ignored) { }
  }

  private void error(Exception error) {
    event("error", error.getMessage() == null ? "Die Aktion konnte nicht ausgeführt werden."
                                              : error.getMessage());
  }

  private String response(Exception error) {
    try {
      return new JSONObject().put("ok", false).put("message",
              error.getMessage() == null ? "Die Aktion konnte nicht ausgeführt werden."
                                         : error.getMessage()).toString();
    } catch (Exception ignored) {
      return "{\"ok\":false,\"message\":\"Die Aktion konnte nicht ausgeführt werden.\"}";
    }
  }

  private boolean available() {
    if (!destroyed && !isFinishing() && !pickerPending && !ocr.isActive()) { return true; }
    if (!destroyed && !isFinishing()) {
      event("error", "Bitte die laufende Aktion zuerst abschließen oder abbrechen.");
    }
    return false;
  }

  private void takePhoto() {
    if (!available()) { return; }
    try {
      cleanCamera();
      cameraName = "camera_" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
      File file = PrivatePhotoProvider.file(this, cameraName);
      if (!file.createNewFile()) {
        throw new IllegalStateException("Die Kameraaufnahme konnte nicht vorbereitet werden.");
      }
      Uri uri = PrivatePhotoProvider.uri(cameraName);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
              .putExtra(MediaStore.EXTRA_OUTPUT, uri);
      // The URI grant is passed through ClipData and flags, and also granted
      // explicitly to every app that can take the photo.
      intent.setClipData(ClipData.newUri(getContentResolver(), "Bonfoto", uri));
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                      | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (intent.resolveActivity(getPackageManager()) == null) {
        throw new IllegalStateException("Keine Kamera-App gefunden. Bitte ein vorhandenes "
                                        + "Foto auswählen.");
      }
      for (ResolveInfo target : getPackageManager().queryIntentActivities(
              intent, PackageManager.MATCH_DEFAULT_ONLY)) {
        grantUriPermission(target.activityInfo.packageName, uri,
                           Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                           | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      pickerPending = true;
      photoPending = true;
      startActivityForResult(intent, CAMERA);
    } catch (Exception error) {
      pickerPending = false;
      photoPending = false;
      cleanCamera();
      error(error);
    }
  }

  private void choosePhoto() {
    if (!available()) { return; }
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
              .addCategory(Intent.CATEGORY_OPENABLE)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      pickerPending = true;
      photoPending = true;
      startActivityForResult(intent, CHOOSE);
    } catch (Exception error) {
      pickerPending = false;
      photoPending = false;
      error(error);
    }
  }

  private void cleanCamera() {
    if (cameraName == null) { return; }
    try {
      Uri uri = PrivatePhotoProvider.uri(cameraName);
      revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                               | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      PrivatePhotoProvider.file(this, cameraName).delete();
    } catch (Exception ignored) { }
    cameraName = null;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != CAMERA && request != CHOOSE && request != EXPORT && request != IMPORT
        && request != FULL_BACKUP) { return; }
    pickerPending = false;
    if (result != RESULT_OK) {
      if (request == CAMERA || request == CHOOSE) { photoPending = false; }
      if (request == CAMERA) { cleanCamera(); }
      if (request == EXPORT) {
        exportBody = null;
        exportKind = null;
      }
      event("cancelled", "Auswahl abgebrochen.");
      return;
    }
    try {
      if (request == CAMERA) {
        if (cameraName == null || PrivatePhotoProvider.file(this, cameraName).length() == 0L) {
          throw new IllegalArgumentException(
                  "Die Kamera hat kein Foto gespeichert. Bitte erneut versuchen.");
        }
        ocrSource = PrivatePhotoProvider.uri(cameraName).toString();
        ocr.start(Uri.parse(ocrSource));
      } else if (request == CHOOSE) {
        if (data == null || data.getData() == null) {
          throw new IllegalArgumentException("Kein Bonfoto ausgewählt.");
        }
        ocrSource = data.getData().toString();
        ocr.start(data.getData());
      } else if (request == FULL_BACKUP) {
        if (data == null || data.getData() == null) {
          throw new IllegalArgumentException("Keine Zieldatei ausgewählt.");
        }
        Uri destination = data.getData();
        fileWorker.execute(() -> {
          try (OutputStream out = getContentResolver()
                                    .openOutputStream(destination, "wt")) {
            if (out == null) {
              throw new IllegalArgumentException(
                      "Die Zieldatei konnte nicht geöffnet werden.");
            }
            JSONObject summary = backup.write(out);
            event("export", summary.optInt("receipts") + " Einkäufe und "
                + summary.optInt("photos") + " Fotos gesichert."
                + (summary.optInt("missingPhotos") > 0
                   ? " " + summary.optInt("missingPhotos")
                     + " ältere Originalfotos fehlen auf diesem Gerät." : ""));
          } catch (Exception error) {
            try {
              getContentResolver().delete(destination, null, null);
            } catch (Exception ignored) { }
            error(error);
          }
        });
      } else if (request == IMPORT) {
        if (data == null || data.getData() == null) {
          throw new IllegalArgumentException("Keine Sicherungsdatei ausgewählt.");
        }
        Uri source = data.getData();
        fileWorker.execute(() -> {
          try (PushbackInputStream in = new PushbackInputStream(getContentResolver()
                                                   .openInputStream(source), 4)) {
            byte[] prefix = new byte[4];
            int read = in.read(prefix);
            if (read > 0) { in.unread(prefix, 0, read); }
            if (read >= 2 && prefix[0] == 'P' && prefix[1] == 'K') {
              ReceiptBackup.PendingImport pending = backup.prepare(in);
              runOnUiThread(() -> showRestorePreview(pending));
            } else {
              String text = new String(OfflineReceiptOcr.readLimited(in, 20_000_000),
                                       StandardCharsets.UTF_8);
              if (text.startsWith("\uFEFF")) { text = text.substring(1); }
              JSONTokener tokener = new JSONTokener(text);
              Object parsed = tokener.nextValue();
              if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) {
                throw new IllegalArgumentException(
                        "Die Datei enthält keine gültige Einkaufsdaten-Sicherung.");
              }
              if (tokener.nextClean() != '\0') {
                throw new IllegalArgumentException(
                        "Die Sicherungsdatei enthält unerwartete Zusatzdaten.");
              }
              event(new JSONObject().put("type", "import").put("data", parsed));
            }
          } catch (Exception error) { error(error); }
        });
      } else {
        if (data == null || data.getData() == null || exportBody == null) {
          throw new IllegalStateException(
                  "Der Export wurde unterbrochen. Bitte erneut starten.");
        }
        Uri destination = data.getData();
        String body = exportBody;
        String kind = exportKind;
        exportBody = null;
        exportKind = null;
        fileWorker.execute(() -> {
          try (OutputStream out = getContentResolver()
                                    .openOutputStream(destination, "wt")) {
            if (out == null) {
              throw new IllegalArgumentException(
                      "Die Zieldatei konnte nicht geöffnet werden.");
            }
            if ("csv".equals(kind)) {
              out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            }
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
            event(new JSONObject().put("type", "export").put("ok", true).put(
                    "message", "Datei gespeichert."));
          } catch (Exception error) { error(error); }
        });
      }
    } catch (Exception error) {
      if (request == CAMERA || request == CHOOSE) {
        photoPending = false;
        ocrSource = null;
      }
      if (request == CAMERA) { cleanCamera(); }
      error(error);
    }
  }

  private void export(String kind, String body) {
    if (!available()) { return; }
    try {
      if (!"csv".equals(kind) && !"json".equals(kind)) {
        throw new IllegalArgumentException("Unbekanntes Exportformat.");
      }
      if (body == null || body.length() > 20_000_000
          || body.getBytes(StandardCharsets.UTF_8).length
             > 20_000_000 - ("csv".equals(kind) ? 3 : 0)) {
        throw new IllegalArgumentException("Die Exportdaten sind zu groß (höchstens 20 MB).");
      }
      if ("json".equals(kind)) {
        JSONTokener tokener = new JSONTokener(body);
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) {
          throw new IllegalArgumentException("Die Sicherungsdaten sind ungültig.");
        }
        if (tokener.nextClean() != '\0') {
          throw new IllegalArgumentException(
                  "Die Sicherungsdaten enthalten unerwartete Zusatzdaten.");
        }
      }
      exportBody = body;
      exportKind = kind;
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("csv".equals(kind) ? "text/csv" : "application/json");
      intent.putExtra(Intent.EXTRA_TITLE,
                      "Meine-Einkaeufe-" + LocalDate.now() + "." + kind);
      pickerPending = true;
      startActivityForResult(intent, EXPORT);
    } catch (Exception error) {
      pickerPending = false;
      exportBody = null;
      exportKind = null;
      error(error);
    }
  }

  private void importDataFile() {
    if (!available()) { return; }
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("*/*")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
          "application/json", "text/plain", "application/octet-stream"});
      pickerPending = true;
      startActivityForResult(intent, IMPORT);
    } catch (Exception error) {
      pickerPending = false;
      error(error);
    }
  }

  private void exportFullBackup() {
    if (!available()) { return; }
    try {
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("application/octet-stream");
      intent.putExtra(Intent.EXTRA_TITLE,
                      "Einkaufs-Scanner-" + LocalDate.now() + ".esbackup");
      pickerPending = true;
      startActivityForResult(intent, FULL_BACKUP);
    } catch (Exception error) {
      pickerPending = false;
      error(error);
    }
  }

  private void showRestorePreview(ReceiptBackup.PendingImport pending) {
    if (destroyed || isFinishing()) {
      pending.close();
      return;
    }
    if (pendingImport != null) { pendingImport.close(); }
    pendingImport = pending;
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Vollsicherung einlesen")
            .setMessage(pending.receiptCount() + " Einkäufe und " + pending.photoCount()
                        + " Originalfotos geprüft. Vorhandene Einkäufe bleiben erhalten; "
                        + "fehlende Fotos werden ergänzt. Jetzt zusammenführen?")
            .setPositiveButton("Zusammenführen", (ignored, which) -> {
              pendingImport = null;
              fileWorker.execute(() -> {
                try {
                  JSONObject summary = pending.merge();
                  event(new JSONObject().put("type", "restore").put("ok", true).put(
                          "message", summary.optInt("saved") + " Einkäufe eingelesen, "
                              + summary.optInt("skipped") + " übersprungen, "
                              + summary.optInt("restoredPhotos") + " Fotos wiederhergestellt."));
                } catch (Exception error) {
                  error(error);
                } finally {
                  pending.close();
                }
              });
            })
            .setNegativeButton("Abbrechen", (ignored, which) -> {
              pending.close();
              if (pendingImport == pending) { pendingImport = null; }
            })
            .create();
    dialogs.add(dialog);
    dialog.setOnDismissListener(ignored -> {
      dialogs.remove(dialog);
      if (pendingImport == pending) {
        pending.close();
        pendingImport = null;
      }
    });
    dialog.show();
  }

  private void showPhotoFile(String name) {
    try {
      if (name == null || !name.matches("p_[a-f0-9]{32}\\.jpg")) {
        throw new IllegalArgumentException("Ungültige Fotokennung.");
      }
      File photo = PrivatePhotoProvider.file(this, name);
      if (!photo.isFile()) {
        throw new IllegalArgumentException(
                "Das Originalfoto ist auf diesem Gerät nicht vorhanden. Es kann aus "
                + "einer Vollsicherung mit Fotos wiederhergestellt werden.");
      }
      Dialog dialog = new Dialog(this,
              android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(Color.WHITE);
      root.setFitsSystemWindows(true);
      Button close = new Button(this);
      close.setText("Belegfoto schließen");
      close.setTextSize(18);
      close.setOnClickListener(ignored -> dialog.dismiss());
      ZoomImage image = new ZoomImage(this);
      root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
      root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      dialog.setContentView(root);
      dialogs.add(dialog);
      dialog.setOnDismissListener(ignored -> {
        dialogs.remove(dialog);
        image.release();
      });
      dialog.show();
      fileWorker.execute(() -> {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        int sample = 1;
        while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 4_000_000L) {
          sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        runOnUiThread(() -> {
          if (destroyed || !dialog.isShowing()) {
            if (decoded != null) { decoded.recycle(); }
            return;
          }
          if (decoded == null) {
            dialog.dismiss();
            event("error", "Das Foto konnte nicht angezeigt werden.");
          } else {
            image.setPhoto(decoded);
          }
        });
      });
    } catch (Exception error) {
      error(error);
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static final class ZoomImage extends ImageView {
    private final Matrix transform = new Matrix();
    private final ScaleGestureDetector detector;
    private Bitmap photo;
    private float scale = 1, base = 1, lastX, lastY;

    ZoomImage(Context context) {
      super(context);
      setScaleType(ScaleType.MATRIX);
      setContentDescription("Originalbeleg. Mit zwei Fingern vergrößern, mit "
                            + "einem Finger verschieben.");
      detector = new ScaleGestureDetector(context,
              new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector value) {
          float next = Math.max(base, Math.min(base * 8, scale * value.getScaleFactor()));
          float ratio = next / scale;
          scale = next;
          transform.postScale(ratio, ratio, value.getFocusX(), value.getFocusY());
          setImageMatrix(transform);
          return true;
        }
      });
    }

    void setPhoto(Bitmap value) {
      photo = value;
      setImageBitmap(value);
      post(this::fit);
    }

    private void fit() {
      if (photo == null || getWidth() <= 0 || getHeight() <= 0) { return; }
      scale = base = Math.min(getWidth() / (float) photo.getWidth(),
                              getHeight() / (float) photo.getHeight());
      transform.reset();
      transform.postScale(scale, scale);
      transform.postTranslate((getWidth() - photo.getWidth() * scale) / 2,
                              (getHeight() - photo.getHeight() * scale) / 2);
      setImageMatrix(transform);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth,
                                           int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      post(this::fit);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      detector.onTouchEvent(event);
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        lastX = event.getX();
        lastY = event.getY();
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                 && !detector.isInProgress() && event.getPointerCount() == 1) {
        transform.postTranslate(event.getX() - lastX, event.getY() - lastY);
        setImageMatrix(transform);
        lastX = event.getX();
        lastY = event.getY();
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        performClick();
      }
      return true;
    }

    @Override public boolean performClick() {
      super.performClick();
      return true;
    }

    void release() {
      setImageDrawable(null);
      if (photo != null) {
        photo.recycle();
        photo = null;
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (destroyed || web == null) { return; }
    web.evaluateJavascript("(function(){return typeof window.onNativeBack==='function' "
                           + "? window.onNativeBack()===true : false;})()",
            value -> { if (!destroyed && !"true".equals(value)) { finish(); } });
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    pageReady = false;
    ocr.close();
    updater.close();
    if (pendingImport != null) {
      pendingImport.close();
      pendingImport = null;
    }
    for (Map.Entry<JsResult, AtomicBoolean> entry
            : new IdentityHashMap<>(jsResults).entrySet()) {
      if (entry.getValue().compareAndSet(false, true)) {
        try { entry.getKey().cancel(); } catch (RuntimeException ignored) { }
      }
    }
    jsResults.clear();
    for (Dialog dialog : new ArrayList<>(dialogs)) {
      try { dialog.dismiss(); } catch (RuntimeException ignored) { }
    }
    dialogs.clear();
    pendingEvents.clear();
    fileWorker.shutdownNow();
    if (web != null) {
      web.removeJavascriptInterface("Native");
      web.stopLoading();
      web.loadUrl("about:blank");
      web.destroy();
      web = null;
    }
    store.close();
    if (isFinishing()) { cleanCamera(); }
    super.onDestroy();
  }

  private final class Bridge {
    @JavascriptInterface
    public String getReceipts() {
      try { return store.all().toString(); }
      catch (Exception error) { return response(error); }
    }

    @JavascriptInterface
    public String saveReceipt(String json) {
      try { return store.save(json).toString(); }
      catch (Exception error) { return response(error); }
    }

    @JavascriptInterface
    public String deleteReceipt(String id) {
      try { return store.delete(id).toString(); }
      catch (Exception error) { return response(error); }
    }

    @JavascriptInterface
    public String discardPhoto(String photo) {
      try { return store.discardPhoto(photo).toString(); }
      catch (Exception error) { return response(error); }
    }

    @JavascriptInterface
    public String getInfo() {
      try {
        return new JSONObject()
                .put("appName", "Einkaufs-Scanner")
                .put("version", "0.0.0.6")
                .put("versionName", "0.0.0.6")
                .put("versionCode", 6)
                .put("beta", false)
                .put("offline", true)
                .put("photoBackup", true)
                .put("photoPending", photoPending || ocr.isActive())
                .put("storage", "local").toString();
      } catch (Exception e) { return response(e); }
    }

    @JavascriptInterface
    public void captureReceipt() { runOnUiThread(MainActivity.this::takePhoto); }

    @JavascriptInterface
    public void chooseReceipt() { runOnUiThread(MainActivity.this::choosePhoto); }

    @JavascriptInterface
    public void cancelOcr() {
      runOnUiThread(() -> {
        photoPending = false;
        ocrSource = null;
        ocr.cancel();
        if (!pickerPending) { cleanCamera(); }
      });
    }

    @JavascriptInterface
    public void exportData(String kind, String body) {
      runOnUiThread(() -> export(kind, body));
    }

    @JavascriptInterface
    public void importData() { runOnUiThread(MainActivity.this::importDataFile); }

    @JavascriptInterface
    public void exportFullBackup() {
      runOnUiThread(MainActivity.this::exportFullBackup);
    }

    @JavascriptInterface
    public void checkForUpdates() { updater.check(true); }

    @JavascriptInterface
    public void installUpdate() { updater.downloadAndInstall(); }

    @JavascriptInterface
    public String getUpdateState() { return updater.getStateJson(); }

    @JavascriptInterface
    public void setUpdateUrl(String value) {
      runOnUiThread(() -> {
        try {
          AppUpdater.validateAddress(value);
          getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                  .putString("manifestUrl", value).apply();
          updater.close();
          createUpdater();
          updater.check(true);
        } catch (Exception error) { error(error); }
      });
    }

    @JavascriptInterface
    public void showPhoto(String photo) {
      runOnUiThread(() -> showPhotoFile(photo));
    }

    @JavascriptInterface
    public void printPage() {
      runOnUiThread(() -> {
        try {
          PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
          if (manager == null) {
            throw new IllegalStateException("Auf diesem Gerät ist kein Druckdienst "
                                            + "verfügbar.");
          }
          manager.print("Einkaufs-Scanner – Auswertung",
                        web.createPrintDocumentAdapter(
                                "Einkaufs-Scanner – Auswertung"),
                        new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        } catch (Exception error) { error(error); }
      });
    }

    @JavascriptInterface
    public void finishApp() { runOnUiThread(MainActivity.this::finish); }
  }
}
