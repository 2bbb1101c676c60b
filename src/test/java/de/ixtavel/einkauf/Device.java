/*
 * Test harness standing in for both the phone and the web page. It starts MainActivity from the
 * manifest's launch intent under Robolectric, finds the WebView and calls methods on the "Native"
 * JavaScript interface the app registered. Calls run on one background thread, as real bridge
 * calls do, and the main looper is then drained with idle. The Page shadow keeps every script the
 * app evaluates, and record turns their onNativeEvent(...) payloads into events, using seen so
 * each script is parsed once. await then consumes those events in order. Printer collects print
 * jobs in a static list.
 */
package de.ixtavel.einkauf;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device and the WebView: starts MainActivity from the manifest, calls the bridge. */
final class Device {
  /**
   * A single shared thread, so bridge calls from every Device run one after another and never on
   * the main thread that idle drains.
   */
  private static final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  /**
   * Parsed events not yet consumed by await; seen counts how many recorded scripts record has
   * already scanned.
   */
  final List<JSONObject> events = new ArrayList<>();
  private int seen;

  /** The WebView: keeps every script that the app evaluates (registered in robolectric.properties). */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    /**
     * An adapter whose callbacks do nothing, returned from createPrintDocumentAdapter so a print
     * can be started without real rendering.
     */
    final PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes old, PrintAttributes next,
          android.os.CancellationSignal signal, LayoutResultCallback callback, Bundle extras) { }

      @Override
      public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor out,
          android.os.CancellationSignal signal, WriteResultCallback callback) { }
    };

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
      return printAdapter;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // The script is stored before the default shadow handling so record can read it later.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  Device() {
    this(null, true);
  }

  /**
   * A non-null state sets the activity up as after a restart; pageFinished false leaves the page
   * load unfinished so a test can look at the state before onPageFinished.
   */
  Device(Bundle state, boolean pageFinished) {
    // Turns off CloseGuard reporting of resources left unclosed during the test.
    dalvik.system.CloseGuard.setEnabled(false);
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, launch);
    if (state == null) controller.setup(); else controller.setup(state);
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The WebView is taken as the first child of the content view's first child, which depends on
    // the view tree MainActivity builds.
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    if (pageFinished) pageFinished();
  }

  void pageFinished() {
    // Reports the app page as loaded through the WebViewClient the app set, then drains the looper
    // so work posted from it runs.
    shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
    idle();
  }

  /** Calls a bridge method on a background thread, as the WebView does. */
  Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("Native");
    for (Method method : bridge.getClass().getMethods()) {
      // Methods are matched by name and argument count only. The call waits up to 30 seconds, and
      // exceptions from the method come back wrapped in ExecutionException.
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        Object result = bridgeThread.submit(() -> method.invoke(bridge, args))
            .get(30, TimeUnit.SECONDS);
        idle();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  JSONObject json(String name, Object... args) throws Exception {
    return new JSONObject((String) call(name, args));
  }

  /** A file in the app's cache, as a document the picker can hand over. */
  File file(String name, byte[] data) throws Exception {
    File file = new File(activity.getCacheDir(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  /** Plays the document picker: answers the app's next request with this file. */
  Intent pick(File file) {
    // Takes the oldest unanswered start-for-result intent and answers it with RESULT_OK and a file
    // Uri; the request is returned so tests can check its action, type and title.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                                     new Intent().setData(Uri.fromFile(file)));
    idle();
    return request;
  }

  static String sha256(byte[] data) throws Exception {
    // Hex-encodes with the app's ReceiptStore.hex, so the result can be compared with the digests
    // the backup metadata records.
    return ReceiptStore.hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  void idle() {
    ShadowLooper looper = shadowOf(getMainLooper());
    // Recording before and after every task captures scripts evaluated by any task, in the order
    // they were evaluated.
    record();
    while (!looper.isIdle()) {
      looper.runOneTask();
      record();
    }
  }

  /** Waits for the next event of this type and drops it and all before it from events. */
  JSONObject await(String type) throws Exception {
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      // Takes the first matching event and clears it and everything before it, so earlier events
      // of other types are dropped. Polls for up to 60 seconds, sleeping 20 ms between rounds.
      for (int i = 0; i < events.size(); i++) {
        if (type.equals(events.get(i).optString("type"))) {
          JSONObject found = events.get(i);
          events.subList(0, i + 1).clear();
          return found;
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no " + type + " event; got " + events);
  }

  /** The device's print service: keeps the jobs handed to it. */
  @Implements(PrintManager.class)
  public static class Printer {
    /**
     * Static, so jobs from all instances and tests in the same JVM collect here; nothing in this
     * class clears it.
     */
    static final List<Object[]> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(new Object[] {name, adapter, attributes});
      return null;
    }
  }

  private void record() {
    List<String> scripts = ((Page) Shadow.extract(web)).scripts;
    for (; seen < scripts.size(); seen++) {
      String script = scripts.get(seen);
      // The payload is the text between the last "onNativeEvent(" (14 characters long) and the
      // closing ");". For example, a script ending in onNativeEvent({"type":"ocr"}); yields
      // {"type":"ocr"}. Scripts without the call or not ending in ");" are skipped, and an
      // unparsable payload fails the test with the script as its message.
      int start = script.lastIndexOf("onNativeEvent(");
      if (start < 0 || !script.endsWith(");")) continue;
      try {
        events.add(new JSONObject(script.substring(start + 14, script.length() - 2)));
      } catch (Exception error) {
        throw new AssertionError(script, error);
      }
    }
  }
}
