/*
 * Boots MainActivity under Robolectric and prints the start URL, the status and MIME type the
 * activity's WebViewClient serves for it, and the first line of the body. Its static helpers find
 * views and build requests for the other tests: root takes the first child of the content frame,
 * webView takes root's first child, and serve passes a main-frame request made by request to the
 * client's shouldInterceptRequest.
 */
package com.sollenia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which stands in for the device: {@code mvn -B -q test -Dtest=Start}.
 * Prints the URL the WebView loaded and what the activity's own WebViewClient serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webView(activity);
    String url = shadowOf(webView).getLastLoadedUrl();
    WebResourceResponse page = serve(webView, url);
    System.out.println("Loaded: " + url);
    System.out.println("Served: status " + page.getStatusCode() + ", " + page.getMimeType());
    // Only the first line of the body is read, enough to show which page was served.
    System.out.println(new BufferedReader(new InputStreamReader(page.getData(), UTF_8)).readLine());
  }

  static ViewGroup root(MainActivity activity) {
    // Expects the activity's layout to be one ViewGroup placed directly in the content frame.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView webView(MainActivity activity) {
    return (WebView) root(activity).getChildAt(0);
  }

  static WebResourceResponse serve(WebView webView, String url) {
    // Returns null for URLs the client does not intercept, as bundledFiles checks.
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url, true));
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      // Every request is a GET with a gesture, no headers and no redirect; only the URL and
      // main-frame flag vary.
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
