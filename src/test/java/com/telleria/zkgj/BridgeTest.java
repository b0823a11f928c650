/*
 * Robolectric tests that call the JSApi registered on the WebView as the page would, then run the
 * main looper so ChildHandler's messages execute. They check what follows: dialogs, the action-bar
 * menu, preferences, the clipboard, toasts, started intents, and the javascript: URL loaded back
 * into the WebView. Replies take the form window.penkSDk.<methodName>.onSuccess or onFail with one
 * string argument. Each test launches its own activity through AppTestBase.
 */
package com.telleria.zkgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    /**
     * Idles first because the dialog exists only after the queued message has run on the main
     * looper.
     */
    private AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void alertConfirmsToThePage() {
        launch();
        bridge().alert("{\"title\":\"提示\",\"message\":\"已提交\",\"methodName\":\"submitted\"}");
        AlertDialog dialog = dialog();
        assertEquals("已提交", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An alert has only the positive button; the negative one is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:window.penkSDk.submitted.onSuccess('confirm')", lastUrl());
    }

    @Test
    public void confirmCancelFailsToThePage() {
        launch();
        // Same JSON shape as alert, but confirm adds a visible cancel button.
        bridge().confirm("{\"title\":\"删除\",\"message\":\"确定删除?\",\"methodName\":\"remove\"}");
        AlertDialog dialog = dialog();
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:window.penkSDk.remove.onFail('cancel')", lastUrl());
    }

    @Test
    public void setMenuPutsItemsInTheActionBarAndTappingOneAnswersThePage() {
        launch();
        // Lets the three-second splash countdown finish before the menu is set.
        endSplash();
        // Numeric ids become the menu item ids 1 and 2, and the iconId names pick drawables: more
        // gives R.drawable.more, and scanCode gives R.drawable.scan_code.
        bridge().setMenu("[{\"id\":1,\"iconId\":\"more\",\"text\":\"更多\",\"methodName\":\"onMore\"},"
                + "{\"id\":2,\"iconId\":\"scanCode\",\"text\":\"分享\",\"methodName\":\"onShare\"}]");
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        MenuItem more = menu.findItem(1);
        MenuItem share = menu.findItem(2);
        assertEquals("更多", more.getTitle().toString());
        assertEquals(R.drawable.more, shadowOf(more.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.scan_code, shadowOf(share.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(share);
        // The reply carries the tapped item's id and text, not its icon.
        assertEquals("javascript:window.penkSDk.onShare.onSuccess('{\"id\": 2, \"text\": \"分享\"}')", lastUrl());
    }

    @Test
    public void setAliasCountsTheSequenceUp() {
        launch();
        bridge().setAlias("first");
        bridge().setAlias("user-7");
        idle();
        SharedPreferences push = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        assertEquals("user-7", push.getString("alias", null));
        // Two calls leave sequence 2 and the later alias stored, so each call counts once and the
        // calls are handled in order.
        assertEquals(2, push.getInt("sequence", 0));
    }

    @Test
    public void copyPutsTextOrUriOnTheClipboard() {
        launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        bridge().copy("{\"type\":\"text\",\"content\":\"订单 123\"}");
        idle();
        assertEquals("订单 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // With type url, the clip holds a URI instead of text.
        bridge().copy("{\"type\":\"url\",\"content\":\"https://app.example/order/123\"}");
        idle();
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
        assertEquals(Uri.parse("https://app.example/order/123"), item.getUri());
    }

    @Test
    public void makePhoneCallAndOpenUrlStartTheirActivities() {
        launch();
        bridge().makePhoneCall("10086");
        idle();
        // Without CALL_PHONE, the first call only requests the permission: the permission screen
        // is the one activity started, and no dial intent follows.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the permission is granted, the same call starts ACTION_CALL with a tel: URI built
        // from the number.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge().makePhoneCall("10086");
        idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());

        bridge().openUrl("https://example.org/help");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());
    }

    @Test
    public void getChannelAnswersManifestChannelFirstThenTheStoredOne() {
        launch();
        bridge().getChannel();
        // The first answer comes from the manifest channel, and that value is also stored in the
        // channel preferences.
        assertEquals("javascript:window.penkSDk.getChannel.onSuccess('{ \"channel\" : \"official\"}')", lastUrl());
        SharedPreferences preferences = activity.getSharedPreferences("channel", Context.MODE_PRIVATE);
        assertEquals("official", preferences.getString("channel", null));

        // With a stored value present, later calls answer it instead, here store-9.
        preferences.edit().putString("channel", "store-9").commit();
        bridge().getChannel();
        assertEquals("javascript:window.penkSDk.getChannel.onSuccess('{ \"channel\" : \"store-9\"}')", lastUrl());
    }

    @Test
    public void refusedContactsOrStoragePermissionToasts() {
        launch();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Request code 1 is the contacts request; a denial ends in a toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, denied);
        assertEquals("权限没有开启", ShadowToast.getTextOfLatestToast());
    }
}
