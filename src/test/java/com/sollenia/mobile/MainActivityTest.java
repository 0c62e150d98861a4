/*
 * Drives MainActivity through the callbacks its WebView host would invoke and checks what follows
 * under Robolectric. Each test starts from a freshly set-up activity built in start(), which
 * caches the activity, its WebView and the error TextView that sits beside it in the root layout.
 * Requests go through the Start helpers. The private helpers at the bottom do the rest: chooseFile
 * raises the file chooser and returns the MIME types it asked for, next pops the next intent
 * started for a result, bridge calls the CODMobile JavaScript interface by reflection, and
 * tempFiles lists export files left in the cache directory.
 */
package com.sollenia.mobile;

import static com.sollenia.mobile.Start.request;
import static com.sollenia.mobile.Start.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Assets, links, load errors, back, file open and save, and recreation, driven through what the host calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Secure asset origin prefix; tests append www/ paths to it, while the http form of the same
   * host is expected to be refused.
   */
  private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private TextView errorView;

  @Before
  public void start() {
    // setup() runs create, start and resume, so the WebView and its clients are already installed
    // when a test begins.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = Start.webView(activity);
    // Child 1 of the root is taken as the error message view, with the WebView at child 0 (see
    // Start.webView).
    errorView = (TextView) Start.root(activity).getChildAt(1);
  }

  @Test
  public void bundledFiles() throws Exception {
    // An https asset URL whose file is absent still yields a response, but one with null data.
    assertNull(serve(webView, ASSETS + "www/missing.html").getData());
    // The same path over plain http gets an explicit 404 text response naming the path rather than
    // being passed on.
    WebResourceResponse declined = serve(webView, "http://appassets.androidplatform.net/assets/www/x.html");
    assertEquals(404, declined.getStatusCode());
    assertEquals("text/plain", declined.getMimeType());
    assertEquals("COD app asset not found: /assets/www/x.html", new String(declined.getData().readAllBytes()));
    // Other hosts get null, leaving the request to the WebView's own loading.
    assertNull(serve(webView, "https://example.com/assets/x.js"));
  }

  @Test
  public void links() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // false lets the WebView load in-app asset pages itself; true means the activity took the URL
    // over.
    assertFalse(client.shouldOverrideUrlLoading(webView, request(ASSETS + "www/next.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/", true)));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/"), view.getData());
    // intent: scheme links are consumed without starting any activity and without showing an
    // error.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://x#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(View.GONE, errorView.getVisibility());
    // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
    // drives the no-browser message.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, request("http://example.com/", true)));
    assertError("No browser is available to open this link.");
  }

  @Test
  public void loadFailure() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A failed sub-resource (mainFrame false) is ignored; only a main-frame failure shows the
    // error.
    client.onReceivedError(webView, request(ASSETS + "www/app.js", false), null);
    assertEquals(View.GONE, errorView.getVisibility());
    client.onReceivedError(webView, request(ASSETS + "www/index.html", true), null);
    assertError("COD could not load this workspace. Check the APK assets and try again.");
  }

  @Test
  public void back() {
    shadowOf(webView).pushEntryToHistory(ASSETS + "www/index.html");
    shadowOf(webView).pushEntryToHistory(ASSETS + "www/next.html");
    // With two history entries the first back press goes back inside the WebView instead of
    // leaving.
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    // The second press finishing the activity shows the activity only goes back while the WebView
    // reports it can.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void openFile() {
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    Uri picked = Uri.parse("content://documents/1");
    // Accept types become EXTRA_MIME_TYPES of an ACTION_OPEN_DOCUMENT intent, and an OK result
    // with data answers the callback with a one-element array.
    assertEquals(List.of("image/png", "text/csv"), Arrays.asList(chooseFile(callback, "image/png", "text/csv")));
    shadowOf(activity).receiveResult(next().intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, answers.get(0));
    assertEquals(List.of("*/*"), Arrays.asList(chooseFile(callback)));
    shadowOf(activity).receiveResult(next().intent, Activity.RESULT_CANCELED, null);
    // Two choosers in a row, then destroy: between them the second opening and the destroy answer
    // both pending calls with null, so every request gets one answer and the list ends at four.
    chooseFile(callback);
    chooseFile(callback);
    controller.destroy();
    assertEquals(Arrays.asList(null, null, null), answers.subList(1, 4));
    assertEquals(4, answers.size());
  }

  @Test
  public void saveExportedFile() throws Exception {
    // A download that is not a blob: URL injects no script.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.csv", "", null, "text/csv", 3);
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    // A blob: URL makes the activity evaluate a script that carries the URL.
    shadowOf(webView).getDownloadListener().onDownloadStart("blob:" + ASSETS + "1", "", null, "text/csv", 3);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("const url='blob:" + ASSETS + "1'"));

    // These bridge calls act as that script would: each transfer has an id, beginBlob starts a
    // cod-export- temp file, writeBlobChunk adds base64 data and finishBlob opens the save dialog.
    bridge("beginBlob", "old", "old.txt", "text/plain");
    bridge("writeBlobChunk", "old", "b2xk");
    // Starting id 1 drops the unfinished old transfer, so its next chunk is ignored and only QUJD
    // and REVG reach the file, decoding to ABCDEF.
    bridge("beginBlob", "1", "a.csv", "text/csv");
    bridge("writeBlobChunk", "old", "b2xk");
    bridge("writeBlobChunk", "1", "QUJD");
    bridge("writeBlobChunk", "1", "REVG");
    bridge("finishBlob", "1");
    Intent dialog = next().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("text/csv", dialog.getType());
    assertEquals("a.csv", dialog.getStringExtra(Intent.EXTRA_TITLE));
    Uri chosen = Uri.parse("content://documents/a.csv");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(chosen, saved);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(chosen));
    // The copy to the chosen document completes asynchronously; poll up to about five seconds (100
    // × 50 ms) until the temp file is gone.
    for (int i = 0; i < 100 && tempFiles().length > 0; i++) Thread.sleep(50);
    assertEquals("ABCDEF", saved.toString());
    assertEquals(0, tempFiles().length);

    bridge("beginBlob", "2", "b.csv", "text/csv");
    bridge("writeBlobChunk", "2", "QUJD");
    bridge("finishBlob", "2");
    assertEquals(1, tempFiles().length);
    // Canceling the dialog deletes the temp file and writes nothing to the earlier stream.
    shadowOf(activity).receiveResult(next().intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, tempFiles().length);
    assertEquals("ABCDEF", saved.toString());

    bridge("beginBlob", "3", "c.csv", "text/csv");
    // Invalid base64 aborts the transfer: no dialog, no temp file left, and an error shown.
    bridge("writeBlobChunk", "3", "not base64!");
    bridge("finishBlob", "3");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(0, tempFiles().length);
    assertError("The exported file could not be written.");

    bridge("beginBlob", "4", "d.csv", "text/csv");
    Thread chunk = new Thread(() -> bridge("writeBlobChunk", "4", "QUJD"));
    // Holding the activity's monitor shows bridge calls lock on the activity: the chunk thread
    // must still be blocked after 500 ms.
    synchronized (activity) {
      chunk.start();
      chunk.join(500);
      assertTrue("bridge calls take the lock that finishSave holds", chunk.isAlive());
    }
    chunk.join();
    bridge("finishBlob", "4");
    dialog = next().intent;
    // The dialog result arrives at a recreated activity, as after rotation; the pending export
    // must survive it for the save to go through.
    activity = controller.recreate().get();
    Uri rotated = Uri.parse("content://documents/d.csv");
    // Registering the same stream again makes output accumulate, so ABC is appended to give
    // ABCDEFABC.
    shadowOf(activity.getContentResolver()).registerOutputStream(rotated, saved);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(rotated));
    for (int i = 0; i < 100 && tempFiles().length > 0; i++) Thread.sleep(50);
    assertEquals("ABCDEFABC", saved.toString());
  }

  @Test
  public void recreate() {
    shadowOf(webView).pushEntryToHistory(ASSETS + "www/index.html");
    shadowOf(webView).pushEntryToHistory(ASSETS + "www/next.html");
    // After recreation the restored WebView reloads the last history entry and keeps the earlier
    // one for back navigation.
    WebView restored = Start.webView(controller.recreate().get());
    assertEquals(ASSETS + "www/next.html", shadowOf(restored).getLastLoadedUrl());
    assertTrue(restored.canGoBack());
  }

  /**
   * Opens the chooser through the activity's WebChromeClient with params whose only real answers
   * are open mode and the given accept types; it peeks rather than pops the picker intent, so
   * callers can still take it with next().
   */
  private String[] chooseFile(ValueCallback<Uri[]> callback, String... acceptTypes) {
    FileChooserParams params =
        new FileChooserParams() {
          public int getMode() { return MODE_OPEN; }
          public String[] getAcceptTypes() { return acceptTypes; }
          public boolean isCaptureEnabled() { return false; }
          public CharSequence getTitle() { return null; }
          public String getFilenameHint() { return null; }
          public Intent createIntent() { return null; }
        };
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
    Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    return picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
  }

  /**
   * Pops the next intent started for a result, so each call consumes one.
   */
  private IntentForResult next() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Calls the page's CODMobile bridge as the page's script does. */
  private void bridge(String method, String... args) {
    try {
      Object bridge = shadowOf(webView).getJavascriptInterface("CODMobile");
      Class<?>[] types = new Class<?>[args.length];
      Arrays.fill(types, String.class);
      // Every bridge method is called with String parameters only, so the signature is built from
      // the argument count alone.
      Method call = bridge.getClass().getMethod(method, types);
      call.setAccessible(true);
      call.invoke(bridge, (Object[]) args);
    } catch (ReflectiveOperationException error) {
      // Any reflection failure, such as a missing method, fails the test.
      throw new AssertionError(error);
    }
  }

  private String[] tempFiles() {
    // Export files are recognised by the cod-export- prefix in the cache directory; a count of
    // zero means every export was cleaned up.
    return activity.getCacheDir().list((dir, name) -> name.startsWith("cod-export-"));
  }

  /**
   * An error means the error view is visible with exactly this text.
   */
  private void assertError(String message) {
    assertEquals(View.VISIBLE, errorView.getVisibility());
    assertEquals(message, errorView.getText().toString());
  }
}
