/*
 * Runs one of two nested JUnit classes through JUnitCore, prints the trace of each failure, and
 * exits with 0 on success or 1 otherwise. Screen launches MainActivity from the package's launch
 * intent on a 360 by 640 dp xhdpi screen. It prints the title, action bar, splash, preload screen,
 * WebView and loaded URL, advances the main looper three seconds, prints them again, and then
 * calls picture. NativeScreen inherits that test and replaces only picture. main picks
 * NativeScreen when os.arch names a 64-bit x86 machine.
 */
package com.telleria.zkgj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as the launcher does (the README's start command; not a test):
 * prints what the screen shows during the splash and after it, and writes target/screen.png where
 * Robolectric's native graphics library loads (linux x86_64 only).
 */
public class StartApp {

    public static void main(String[] args) {
        String arch = System.getProperty("os.arch");
        // Both names are checked because JVMs report this architecture as either amd64 or x86_64.
        boolean nativeGraphics = "amd64".equals(arch) || "x86_64".equals(arch);
        Result result = JUnitCore.runClasses(nativeGraphics ? NativeScreen.class : Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is what a calling script sees, so it mirrors whether the run succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {

        @Test
        public void start() throws Exception {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.telleria.zkgj");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            print("At start", activity);
            // idleFor moves the main looper's clock forward three seconds and runs the delayed
            // messages due by then, so the splash countdown passes without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print("After the splash", activity);
            picture(activity);
        }

        /**
         * Package-private so NativeScreen can override it; this version only prints a note and
         * writes no file.
         */
        void picture(MainActivity activity) throws Exception {
            System.out.println("(no picture: Robolectric's native graphics library has no build for this machine)");
        }

        private static void print(String when, MainActivity activity) {
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println(when + ":");
            System.out.println("  title:          " + activity.getTitle()
                    + (activity.getSupportActionBar().isShowing() ? " (action bar shown)" : " (action bar hidden)"));
            System.out.println("  splash:         " + shown(activity.findViewById(R.id.splash_frame)));
            System.out.println("  preload screen: " + shown(activity.findViewById(R.id.preloading)));
            System.out.println("  WebView:        " + shown(webView));
            System.out.println("  URL loaded:     " + shadowOf(webView).getLastLoadedUrl());
        }

        private static String shown(View view) {
            // INVISIBLE and GONE both print as not visible.
            return view.getVisibility() == View.VISIBLE ? "visible" : "not visible";
        }
    }

    /**
     * NATIVE mode makes draw produce real pixels. Its only change is the override of picture
     * below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeScreen extends Screen {

        @Override
        void picture(MainActivity activity) throws Exception {
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a width or height of zero would
            // make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws
            // FileNotFoundException if target does not exist there.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/screen.png");
        }
    }
}
