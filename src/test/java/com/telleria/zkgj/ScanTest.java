/*
 * Tests the scan path from the page's bridge to the scanner and back. scanCode asks first for the
 * camera permission (request 11003), then for storage (11004). Only with both granted does it
 * start CaptureActivity for result 11002. scanned draws a QR code into camera.png in the files
 * directory, where CaptureActivity decodes it in onCreate, and then hands that activity's result
 * back to MainActivity.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestBase {

    @Test
    public void scanCodeAsksForCameraThenStorageThenOpensTheScanner() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        ShadowApplication application = shadowOf(activity.getApplication());
        bridge().scanCode();
        idle();
        assertEquals(11003, shadow.getLastRequestedPermission().requestCode);

        // With only the camera granted, the next call asks for storage, which shows the order is
        // camera first, then storage.
        application.grantPermissions(Manifest.permission.CAMERA);
        bridge().scanCode();
        idle();
        assertEquals(11004, shadow.getLastRequestedPermission().requestCode);

        application.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge().scanCode();
        idle();
        ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
        assertEquals(11002, scanner.requestCode);
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());

        // With both permissions held, the menu item titled 扫码 opens the scanner directly under the
        // same request code.
        activity.onOptionsItemSelected(new RoboMenuItem(7).setTitle("扫码"));
        assertEquals(11002, shadow.getNextStartedActivityForResult().requestCode);
    }

    private void scanned(String text) throws Exception {
        // The 200 by 200 matrix is copied pixel by pixel, black for set modules and white
        // otherwise.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The name must match CAMERA_FRAME, because CaptureActivity reads that file from the same
        // files directory.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), CaptureActivity.CAMERA_FRAME))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bridge().scanCode();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // Robolectric does not run a started activity by itself. CaptureActivity is created here
        // from the same intent so its onCreate sets a result, and that code and intent are then
        // delivered to MainActivity as its activity result.
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, started).create().get());
        shadow.receiveResult(started, scanner.getResultCode(), scanner.getResultIntent());
    }

    @Test
    public void urlResultReachesThePageAndOtherTextDoesNot() throws Exception {
        // Both permissions are granted before launch, so each scanCode goes straight to the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        // The scanned URL is expected inside a JSON string passed to onSuccess in a javascript:
        // URL.
        String answer = "javascript:window.penkSDk.setMenu.onSuccess('{ \"result\" : \"https://app.example/item/9\"}')";
        scanned("https://app.example/item/9");
        assertEquals(answer, lastUrl());
        // Plain text loads nothing new, so the last URL is still the one from the earlier scan.
        scanned("hello world");
        assertEquals(answer, lastUrl());
    }
}
