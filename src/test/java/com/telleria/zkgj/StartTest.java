package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashCountsDownThenHomePageShowsWithActionBar() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_frame).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        endSplash();

        assertEquals(View.GONE, activity.findViewById(R.id.splash_frame).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preloading).getVisibility());
        assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
    }
}
