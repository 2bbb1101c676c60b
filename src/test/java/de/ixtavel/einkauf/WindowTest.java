/*
 * Tests the activity's window behaviour under Robolectric through Device: printing the page, the
 * back key, finishApp, and JavaScript alert and confirm dialogs. Calls that wait for the page's
 * answer are completed by hand through the WebView shadow. Dialog clicks are followed by
 * device.idle() so posted work runs before results are checked.
 */
package de.ixtavel.einkauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.print.PrintAttributes;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
  @Test
  public void printPageHandsTheWebViewToThePrintService() throws Exception {
    Device device = new Device();
    // Printer.jobs is static and outlives a test, so it is cleared to count only this call's job
    // of title, adapter and attributes.
    Device.Printer.jobs.clear();
    device.call("printPage");
    assertEquals(1, Device.Printer.jobs.size());
    Object[] job = Device.Printer.jobs.get(0);
    assertEquals("Einkaufs-Scanner – Auswertung", job[0]);
    // It must be the very adapter the WebView shadow handed out.
    assertSame(((Device.Page) Shadow.extract(device.web)).printAdapter, job[1]);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, ((PrintAttributes) job[2]).getMediaSize());
  }

  @Test
  public void backKeyFinishesOnlyWhenThePageDoesNotHandleIt() {
    Device device = new Device();
    device.activity.onBackPressed();
    // Robolectric runs no JavaScript, so the page's answer to onNativeBack() is given by hand.
    assertTrue(shadowOf(device.web).getLastEvaluatedJavascript().contains("onNativeBack()"));
    shadowOf(device.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // "true" means the page handled the back press, so the activity stays.
    assertFalse(device.activity.isFinishing());
    device.activity.onBackPressed();
    shadowOf(device.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // "false" lets the back press finish the activity.
    assertTrue(device.activity.isFinishing());
  }

  @Test
  public void finishAppFinishes() throws Exception {
    Device device = new Device();
    device.call("finishApp");
    assertTrue(device.activity.isFinishing());
  }

  @Test
  public void alertAndConfirmBecomeNativeDialogs() {
    Device device = new Device();
    WebChromeClient chrome = shadowOf(device.web).getWebChromeClient();
    String url = "file:///android_asset/index.html";
    // One slot per dialog, written from lambdas that can't assign locals.
    boolean[] answers = new boolean[3];
    JsResult confirmed = new JsResult(result -> answers[0] = result.getResult());
    assertTrue(chrome.onJsConfirm(device.web, url, "Beleg löschen?", confirmed));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Beleg löschen?", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the posted work so the result reaches its receiver.
    device.idle();
    assertTrue(answers[0]);

    JsResult refused = new JsResult(result -> answers[1] = true);
    chrome.onJsConfirm(device.web, url, "Verwerfen?", refused);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    device.idle();
    // Cancelling must be recorded, and the receiver, which would set answers[1], must not run.
    assertTrue(shadowOf(refused).wasCancelled());
    assertFalse(answers[1]);

    chrome.onJsAlert(device.web, url, "Gespeichert.",
                     new JsResult(result -> answers[2] = result.getResult()));
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    // An alert gets a single OK button, which confirms.
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    device.idle();
    assertTrue(answers[2]);
  }
}
