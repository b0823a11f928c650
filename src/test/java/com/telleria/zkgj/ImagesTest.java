/*
 * Tests the image features through the bridge. previewImage starts PreviewActivity on the chosen
 * image, and saveImage first asks for storage, then writes into the MediaStore image collection.
 * shareWechat and a long press on an image send WeChat OpenSDK requests, which a proxy records.
 * The images are real PNG files written during the test and loaded through Glide by path. The last
 * test checks the app's Glide module, which it loads by class name.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest extends AppTestBase {

    /**
     * Writes a blank square PNG of size pixels into the app's files directory and returns its
     * path, which the bridge calls use as the image address.
     */
    private String image(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    // what MainActivity hands the WeChat OpenSDK
    private List<BaseReq> sentToWechat() throws ReflectiveOperationException {
        List<BaseReq> sent = new ArrayList<>();
        // Swaps the activity's private iwxapi field for a proxy: sendReq records the request and
        // reports success, other boolean methods return false, and the rest return null. Call it
        // after launch, on the activity under test.
        Field api = MainActivity.class.getDeclaredField("iwxapi");
        api.setAccessible(true);
        api.set(activity, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return sent;
    }

    /**
     * Expects exactly one request and removes it, so the list is empty for the next step. It then
     * checks that the request targets the chat-session scene and passes the SDK's own checkArgs.
     */
    private static SendMessageToWX.Req single(List<BaseReq> sent) {
        assertEquals(1, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.remove(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.checkArgs());
        return req;
    }

    @Test
    public void previewImageShowsTheCurrentImage() throws Exception {
        String a = image("a.png", 8), b = image("b.png", 16), c = image("c.png", 24);
        launch();
        // The current image b is the second of three, so the pager should open on page 1.
        bridge().previewImage("{\"current\":\"" + b + "\",\"urls\":[\"" + a + "\",\"" + b + "\",\"" + c + "\"]}");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(b, intent.getStringExtra("current"));

        // Starts the preview from the very intent MainActivity sent.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.preview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Glide loads on other threads, so the test waits until the visible page has a drawable.
        waitFor(() -> shownImage(pager) != null && shownImage(pager).getDrawable() != null);
        assertNotNull(shownImage(pager).getDrawable());
    }

    /**
     * The page whose left edge equals the pager's scroll offset is the one on screen; the result
     * is null until the pages are laid out.
     */
    private static ImageView shownImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (ImageView) page;
            }
        }
        return null;
    }

    @Test
    public void saveImageAsksForStorageThenSavesToTheAlbum() throws Exception {
        String photo = image("photo.png", 32);
        launch();
        bridge().saveImage("{\"title\":\"receipt.jpg\",\"message\":\"" + photo + "\"}");
        idle();
        // Without the storage permission, the first call only requests it, with code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The title becomes the saved image's display name, which the query below looks up.
        bridge().saveImage("{\"title\":\"receipt.jpg\",\"message\":\"" + photo + "\"}");
        waitFor(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
                new String[]{"receipt.jpg"}, null)) {
            assertTrue(saved.moveToFirst());
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            try (InputStream in = resolver.openInputStream(uri)) {
                // Reading one byte shows the entry has content, not just a row.
                assertTrue(in.read() >= 0);
            }
        }
    }

    @Test
    public void shareWechatSendsTextWebPageOrDownloadedImage() throws Exception {
        String picture = image("share.png", 64);
        launch();
        List<BaseReq> sent = sentToWechat();

        bridge().shareWechat("{\"type\":\"text\",\"desc\":\"快来看看\"}");
        idle();
        SendMessageToWX.Req text = single(sent);
        // Each share type gets its own transaction prefix: text, webpage or img.
        assertTrue(text.transaction.startsWith("text"));
        assertEquals("快来看看", ((WXTextObject) text.message.mediaObject).text);
        // For a text share, desc fills both the text object and the description.
        assertEquals("快来看看", text.message.description);

        bridge().shareWechat("{\"type\":\"url\",\"title\":\"活动\",\"desc\":\"限时\",\"url\":\"https://app.example/act\"}");
        idle();
        SendMessageToWX.Req page = single(sent);
        assertTrue(page.transaction.startsWith("webpage"));
        assertEquals("https://app.example/act", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("活动", page.message.title);
        assertEquals("限时", page.message.description);
        // A web-page share still carries a thumbnail, even though the JSON names no image.
        assertTrue(page.message.thumbData.length > 0);

        bridge().shareWechat("{\"type\":\"img\",\"image\":\"" + picture + "\"}");
        // The image is loaded asynchronously, so the request arrives later and the test waits for
        // it.
        waitFor(() -> !sent.isEmpty());
        SendMessageToWX.Req image = single(sent);
        assertTrue(image.transaction.startsWith("img"));
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);
        assertTrue(image.message.thumbData.length > 0);
    }

    @Test
    public void longPressOnAnImageSharesIt() throws Exception {
        String picture = image("long.png", 48);
        launch();
        List<BaseReq> sent = sentToWechat();
        WebView webView = webView();
        // The hit test reports an image with its path as the extra, as a press on an img element
        // would.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        // the WebView's engine hands a long press to the view's OnLongClickListener
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        // The share happens after the image load, so the test waits for the request.
        waitFor(() -> !sent.isEmpty());
        assertTrue(((WXImageObject) single(sent).message.mediaObject).imageData.length > 0);
        // the bitmap stays Glide's: the next load of the same image gets it back whole
        Bitmap[] again = new Bitmap[1];
        Glide.with(activity).asBitmap().load(picture).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                again[0] = resource;
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        waitFor(() -> again[0] != null);
        assertFalse(again[0].isRecycled());
    }

    @Test
    public void glideUsesTheAppModule() throws Exception {
        // The module class is loaded by name, and its non-public constructor is opened through
        // reflection.
        Constructor<?> generated = Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
                .getDeclaredConstructor(Context.class);
        generated.setAccessible(true);
        AppGlideModule module = (AppGlideModule) generated.newInstance(RuntimeEnvironment.getApplication());
        // Manifest parsing is off, so Glide modules declared in manifests are not read.
        assertFalse(module.isManifestParsingEnabled());
    }
}
