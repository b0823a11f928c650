/*
 * Checks MainActivity's start-up and teardown. During the splash the window is full screen, the
 * action bar is hidden and the WebView is invisible. After endSplash all three flip, the preload
 * screen is gone, and the home URL has been loaded. The second test drives the lifecycle directly
 * to check that destroy reaches the WebView.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashCountsDownThenHomePageShowsWithActionBar() {
        launch();
        WebView webView = webView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_frame).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(fullScreen(activity));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        endSplash();

        assertEquals(View.GONE, activity.findViewById(R.id.splash_frame).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(fullScreen(activity));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preloading).getVisibility());
        assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
    }

    private static boolean fullScreen(MainActivity activity) {
        // Full screen is read as the FLAG_FULLSCREEN bit of the window's layout attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void closeDestroysTheWebView() {
        // The controller is built here rather than through launch so the test can drive destroy.
        // The WebView is fetched before destroy so it can be checked afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
