/*
 * Drives MainActivity through load errors, reloads, back presses, launch URLs and the file
 * chooser, with no real page ever loading. Each test starts the activity with launch, then calls
 * the WebView's client callbacks itself through Robolectric shadows. pageShown plays those
 * callbacks in the order a finished load produces them. The tests then check view visibility,
 * shadow counters such as reload and goBack invocations, and the last URL loaded.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PageStateTest extends AppTestBase {

    // the page is shown at url: the WebView's clients are told as a real WebView tells them
    private void pageShown(String url) {
        WebView webView = webView();
        // The history entry is pushed before any callback runs, so the shadow's current URL and
        // back history already hold the page when the activity's callbacks read them.
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Progress reaches 100 between start and finish, as a real WebView reports it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void loadErrorDuringSplashShowsErrorScreenAndReloadShowsThePage() {
        launch();
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://app.example/", null);
        // The error arrives between onPageStarted and onPageFinished, as for a failed main-frame
        // load; the code and text are those of a failed host lookup.
        client.onReceivedError(webView, mainFrameRequest(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        client.onPageFinished(webView, "https://app.example/");
        // The splash ends only after the error, so this checks that an error caught during the
        // splash still leaves the error screen showing once the splash is over.
        endSplash();

        // With the error recorded, the preload screen stays up with the error text and reload
        // button, and both the WebView and the loading indicator stay hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preloading).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.net_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.net_reload).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_view).getVisibility());

        // One click must call WebView.reload exactly once and swap the error text for the loading
        // indicator.
        activity.findViewById(R.id.net_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.net_error).getVisibility());

        // A successful load after the reload sets netStatus, removes the preload screen and shows
        // the WebView.
        pageShown("https://app.example/");
        assertTrue(activity.netStatus);
        assertEquals(View.GONE, activity.findViewById(R.id.preloading).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    /**
     * Only the URL and the main-frame flag matter to the error path here; the other members return
     * fixed values, and the headers are null.
     */
    private static WebResourceRequest mainFrameRequest() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.example/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * On a detail page, back calls goBack once. On /newWork, the first press only shows the toast
     * and the second ends the program.
     */
    @Test
    public void backOnTabPathAsksTwiceThenExitsElsewhereGoesBack() {
        launch();
        endSplash();
        pageShown("https://app.example/");
        pageShown("https://app.example/detail/7");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        pageShown("https://app.example/newWork");
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // System.exit must not end the test JVM. checkExit therefore turns the exit into a
        // SecurityException, and checkPermission allows everything else, including restoring the
        // previous manager in the finally block.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The thrown exception is the proof that the second press called System.exit.
            assertThrows(SecurityException.class, activity::onBackPressed);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * The url extra is loaded at launch, and back from that page loads /newWork instead of going
     * back in history.
     */
    @Test
    public void pushedMessageLoadsItsUrlAndBackOpensNewWork() {
        launch(new Intent(Intent.ACTION_MAIN).setClassName("com.telleria.zkgj", "com.telleria.zkgj.MainActivity")
                .putExtra("url", "https://app.example/message/42"));
        assertEquals("https://app.example/message/42", lastUrl());
        endSplash();
        pageShown("https://app.example/message/42");
        activity.onBackPressed();
        assertEquals("https://app.example/newWork", lastUrl());

        // any app can start the activity: a URL off the app's site is not loaded
        launch(new Intent(Intent.ACTION_MAIN).setClassName("com.telleria.zkgj", "com.telleria.zkgj.MainActivity")
                .putExtra("url", "https://example.org/page"));
        assertEquals("https://app.example/", lastUrl());
    }

    @Test
    public void fileInputGetsThePickedFileOrNullOnCancel() {
        launch();
        WebView webView = webView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-slot array lets the lambda store the value it is given.
        Uri[][] received = new Uri[1][];
        ShadowActivity shadow = shadowOf(activity);

        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The chooser is started for result with request code 10000, and the results below are
        // delivered to that request.
        assertEquals(10000, picker.requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // RESULT_OK with data hands the page a one-element array holding the picked URI.
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // received[0] still held the earlier URI, so this null shows that a cancel calls the
        // callback with null.
        assertNull(received[0]);
    }
}
