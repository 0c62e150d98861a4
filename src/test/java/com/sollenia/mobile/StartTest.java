/*
 * Checks that launching MainActivity loads the start page named by the start_page string resource
 * from the https asset host and sets the status bar colour. It also checks that the client serves
 * that URL byte for byte from the packaged www assets.
 */
package com.sollenia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts on the bundled start page, served from the packaged assets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void loadsBundledStartPage() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = Start.webView(activity);
    String url = shadowOf(webView).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/assets/www/" + activity.getString(R.string.start_page), url);
    assertEquals(0xFF111827, activity.getWindow().getStatusBarColor());
    WebResourceResponse response = Start.serve(webView, url);
    byte[] page;
    // The expected bytes are read straight from AssetManager, so the comparison follows whatever
    // the packaged file contains.
    try (InputStream asset = activity.getAssets().open("www/" + activity.getString(R.string.start_page))) {
      page = asset.readAllBytes();
    }
    assertArrayEquals(page, response.getData().readAllBytes());
  }
}
