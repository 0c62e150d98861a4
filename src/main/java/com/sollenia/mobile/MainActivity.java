/*
 * Hosts one WebView that loads bundled pages from the APK assets on a fixed https host, sends
 * other http and https links to an external app, and shows a text error layer over the page when a
 * page load fails. Page file pickers are answered through the document-open contract. Blob
 * downloads are read by injected script, which passes the bytes to a JavaScript bridge in base64
 * chunks. The bridge writes them to a cache temp file; a create-document dialog then picks the
 * destination, and a single-thread executor copies the file there. The export fields are shared by
 * bridge threads and the UI thread, so they change only under the activity's lock.
 */
package com.sollenia.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends ComponentActivity {
  /**
   * Host served by the asset loader. Requests and navigations to it stay inside the WebView, and
   * the start URL is built from it.
   */
  private static final String ASSET_HOST = "appassets.androidplatform.net";

  private WebView webView;
  private TextView errorView;
  /**
   * Callback of the page's open file chooser. Each callback is answered once, with a result or
   * null, and then cleared.
   */
  private ValueCallback<Uri[]> pendingFileChooser;
  private ActivityResultLauncher<String[]> openDocument;
  private ActivityResultLauncher<Intent> saveDocument;
  /**
   * Export state is guarded by the activity's lock: the temp file holding the current export, the
   * stream writing into it, and the id that chunk calls must match.
   */
  private File pendingDownload;
  private FileOutputStream downloadOutput;
  private String activeDownloadId;
  /**
   * Suggested title and MIME type for the save dialog, replaced by each beginBlob.
   */
  private String pendingDownloadName = "download";
  private String pendingDownloadMime = "application/octet-stream";
  /**
   * Copies the temp file to the chosen document off the UI thread, one copy at a time.
   */
  private final ExecutorService fileIo = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, true);
    window.setStatusBarColor(0xFF111827);
    window.setNavigationBarColor(0xFF111827);
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

    // Answers the pending chooser with one URI, or with null if the picker was cancelled, then
    // clears it so it is not answered twice.
    openDocument =
        registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
              if (pendingFileChooser != null) {
                pendingFileChooser.onReceiveValue(uri == null ? null : new Uri[] {uri});
                pendingFileChooser = null;
              }
            });
    // A cancelled dialog or an empty result passes null, which makes finishSave discard the temp
    // file.
    saveDocument =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
                finishSave(
                    result.getResultCode() == RESULT_OK && result.getData() != null
                        ? result.getData().getData()
                        : null));

    FrameLayout root = new FrameLayout(this);
    webView = new WebView(this);
    errorView = new TextView(this);
    errorView.setTextColor(0xFFB42318);
    errorView.setTextSize(16);
    errorView.setPadding(32, 32, 32, 32);
    errorView.setVisibility(View.GONE);
    root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Added after the WebView so it draws on top of the page when made visible.
    root.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when there is
                // no earlier page.
                if (webView != null && webView.canGoBack()) webView.goBack();
                else finish();
              }
            });

    WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // The page cannot reach local files or content providers; bundled files come only through the
    // asset loader.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
    // Exposes the download bridge to page script. Its methods run on a WebView background thread,
    // not the UI thread.
    webView.addJavascriptInterface(new DownloadBridge(), "CODMobile");
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            WebResourceResponse response = assetLoader.shouldInterceptRequest(uri);
            // An asset-path request the loader could not serve gets an explicit plain-text 404
            // instead of going to the network. Other hosts get the loader's null and load
            // normally.
            if (response == null && ASSET_HOST.equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/assets/")) {
              byte[] body = ("COD app asset not found: " + uri.getPath()).getBytes(StandardCharsets.UTF_8);
              return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(body));
            }
            return response;
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning false lets the WebView navigate within the asset host itself.
            if (ASSET_HOST.equals(uri.getHost())) return false;
            if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
              try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
              } catch (ActivityNotFoundException error) {
                showError("No browser is available to open this link.");
              }
            }
            // Every other URL is consumed. http and https go to an external app, and other schemes
            // are dropped.
            return true;
          }

          @Override
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only a failed main page shows the error layer.
            if (request.isForMainFrame()) {
              showError("COD could not load this workspace. Check the APK assets and try again.");
            }
          }
        });

    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onShowFileChooser(
              WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser that is still open is answered with null before the new callback replaces
            // it.
            if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = callback;
            String[] types = params.getAcceptTypes();
            if (types == null || types.length == 0) types = new String[] {"*/*"};
            openDocument.launch(types);
            return true;
          }
        });

    // Blob URLs are only readable inside the page, so the page streams the bytes
    // back to the bridge in base64 chunks.
    webView.setDownloadListener(
        (url, userAgent, disposition, mimeType, contentLength) -> {
          // Only blob URLs are handled; other downloads are ignored.
          if (url == null || !url.startsWith("blob:")) return;
          // The URL is placed inside a single-quoted script string, so backslashes and quotes are
          // escaped first.
          String safeUrl = url.replace("\\", "\\\\").replace("'", "\\'");
          String fallbackName = jsEscape(fileNameFromDisposition(disposition));
          // The script reuses the download name of the anchor whose href is this blob, reads the
          // blob, and calls begin, chunk and finish with one random id. Chunks are 49152 bytes, a
          // multiple of three, so every chunk but the last encodes to exactly 65536 base64
          // characters without padding and decodes on its own.
          webView.evaluateJavascript(
              "(async()=>{try{const url='" + safeUrl + "';const a=[...document.querySelectorAll('a[download]')].find(x=>x.href===url);"
                  + "const b=await fetch(url).then(r=>r.blob());const id=String(Date.now())+String(Math.random());"
                  + "window.CODMobile.beginBlob(id,a?.download||'" + fallbackName + "',b.type||'" + jsEscape(mimeType) + "');"
                  + "const bytes=new Uint8Array(await b.arrayBuffer());for(let o=0;o<bytes.length;o+=49152){let s='';for(const v of bytes.subarray(o,o+49152))s+=String.fromCharCode(v);window.CODMobile.writeBlobChunk(id,btoa(s))}"
                  + "window.CODMobile.finishBlob(id)}catch(e){console.error('COD export failed',e)}})()",
              null);
        });

    if (savedInstanceState == null) {
      // The start page name comes from a string resource and sits under /assets/www/.
      webView.loadUrl("https://" + ASSET_HOST + "/assets/www/" + getString(R.string.start_page));
    } else {
      webView.restoreState(savedInstanceState);
      // An export whose save dialog was open when the activity was recreated is saved by this one.
      String saving = savedInstanceState.getString("pendingDownload");
      if (saving != null) pendingDownload = new File(saving);
    }
  }

  /**
   * Escapes a value for use inside a single-quoted script string. Backslashes are doubled, quotes
   * are escaped and line breaks are dropped, so it's becomes it\'s. A null value becomes download.
   */
  private static String jsEscape(String value) {
    if (value == null) return "download";
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
  }

  /**
   * Takes the text between filename=" and the next quote, matching the key without regard to case:
   * attachment; filename="report.csv" gives report.csv. A null header, an unquoted name or an
   * empty name gives the fixed fallback.
   */
  private static String fileNameFromDisposition(String disposition) {
    if (disposition == null) return "COD-download";
    int marker = disposition.toLowerCase(Locale.ROOT).indexOf("filename=\"");
    if (marker >= 0) {
      int start = marker + "filename=\"".length();
      int end = disposition.indexOf('"', start);
      if (end > start) return disposition.substring(start, end);
    }
    return "COD-download";
  }

  /**
   * Bridge and executor threads can call this because the view update is posted to the UI thread.
   */
  private void showError(String message) {
    runOnUiThread(
        () -> {
          errorView.setText(message);
          errorView.setVisibility(View.VISIBLE);
        });
  }

  /**
   * Bridge calls lock the activity, as finishSave and onDestroy do, so the export state is never
   * changed from two threads at once.
   */
  private final class DownloadBridge {
    @JavascriptInterface
    public void beginBlob(String id, String name, String mime) {
      // Starting an export abandons any earlier one: its stream is closed and its temp file
      // deleted before a new file is made.
      synchronized (MainActivity.this) {
        closeDownloadOutput();
        if (pendingDownload != null) pendingDownload.delete();
        pendingDownload = null;
        activeDownloadId = id;
        pendingDownloadName = name == null || name.isBlank() ? "COD-download" : name;
        pendingDownloadMime = mime == null || mime.isBlank() ? "application/octet-stream" : mime;
        try {
          pendingDownload = File.createTempFile("cod-export-", ".tmp", getCacheDir());
          downloadOutput = new FileOutputStream(pendingDownload);
        } catch (IOException error) {
          // Clearing the id turns later chunk and finish calls for this export into no-ops.
          activeDownloadId = null;
          showError("Could not prepare the exported file: " + error.getMessage());
        }
      }
    }

    @JavascriptInterface
    public void writeBlobChunk(String id, String base64) {
      synchronized (MainActivity.this) {
        // Chunks from a superseded or failed export carry a stale id and are ignored.
        if (!id.equals(activeDownloadId) || downloadOutput == null) return;
        try {
          byte[] bytes = Base64.getDecoder().decode(base64);
          downloadOutput.write(bytes);
        } catch (IllegalArgumentException | IOException error) {
          // Bad base64 or a write failure abandons the whole export, so no partial file reaches
          // the save dialog.
          closeDownloadOutput();
          activeDownloadId = null;
          if (pendingDownload != null) pendingDownload.delete();
          pendingDownload = null;
          showError("The exported file could not be written.");
        }
      }
    }

    @JavascriptInterface
    public void finishBlob(String id) {
      synchronized (MainActivity.this) {
        // Closing the stream first ensures the temp file is complete before it is copied.
        if (!id.equals(activeDownloadId) || pendingDownload == null) return;
        closeDownloadOutput();
        // The dialog is launched on the UI thread because the bridge runs on another thread.
        runOnUiThread(MainActivity.this::launchSaveDialog);
      }
    }
  }

  /**
   * Takes the temp file out of the shared state under the lock. A later beginBlob then finds null
   * and cannot delete the file during the copy.
   */
  private void finishSave(Uri uri) {
    File source;
    synchronized (this) {
      closeDownloadOutput();
      source = pendingDownload;
      pendingDownload = null;
      activeDownloadId = null;
    }
    if (source == null) return;
    // A cancelled save deletes the temp file at once.
    if (uri == null) {
      source.delete();
      return;
    }
    fileIo.execute(() -> {
      try (var input = new FileInputStream(source);
          var output = getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IOException("The selected location could not be opened.");
        input.transferTo(output);
      } catch (IOException error) {
        showError("Could not save the file: " + error.getMessage());
      } finally {
        // The temp file is deleted whether the copy succeeded or failed.
        source.delete();
      }
    });
  }

  /**
   * Uses the same lock as its callers. Close errors are ignored because the stream is dropped
   * either way.
   */
  private synchronized void closeDownloadOutput() {
    if (downloadOutput != null) {
      try {
        downloadOutput.close();
      } catch (IOException ignored) {
      }
      downloadOutput = null;
    }
  }

  /**
   * Uses the name and MIME type set by the latest beginBlob.
   */
  private void launchSaveDialog() {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(pendingDownloadMime);
    intent.putExtra(Intent.EXTRA_TITLE, pendingDownloadName);
    saveDocument.launch(intent);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (webView != null) webView.saveState(outState);
    synchronized (this) {
      // Only the temp file path is saved. A save dialog's result arrives in the recreated
      // activity, which reads the path back in onCreate.
      if (pendingDownload != null) outState.putString("pendingDownload", pendingDownload.getPath());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // An open chooser is answered with null so the page is not left waiting.
    if (pendingFileChooser != null) {
      pendingFileChooser.onReceiveValue(null);
    }
    synchronized (this) {
      closeDownloadOutput();
      // On a configuration change the temp file is kept for the recreated activity.
      if (pendingDownload != null && !isChangingConfigurations()) pendingDownload.delete();
      pendingDownload = null;
      activeDownloadId = null;
    }
    // shutdown lets a queued copy finish but accepts no new copies.
    fileIo.shutdown();
    if (webView != null) {
      // The bridge is removed before the WebView is destroyed, so script cannot reach this
      // activity afterwards.
      webView.removeJavascriptInterface("CODMobile");
      webView.destroy();
    }
    super.onDestroy();
  }
}
