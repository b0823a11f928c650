package com.telleria.zkgj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.telleria.zkgj.sdk.JSApi;
import com.telleria.zkgj.webview.ChromeWeb;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// Starts MainActivity as the launcher does; the app's static page state is reset before each test.
public abstract class AppTestBase {

    protected MainActivity activity;

    @Before
    public void resetPageState() {
        ChromeWeb.currentPath = "/";
        ChromeWeb.customMenus = null;
        MainActivity.isFullScreen = true;
    }

    protected MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telleria.zkgj"));
    }

    protected MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    protected void endSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    // the object the page sees as window.android
    protected JSApi bridge() {
        return (JSApi) shadowOf(webView()).getJavascriptInterface("android");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets the main looper run until work of other threads has come back to it
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected String lastUrl() {
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }
}
