/*
 * Follows the path of the page being shown and serves the page's file inputs. onShowFileChooser
 * stores the WebView's callback and starts a picker through the activity. That result, passed to
 * onActivityResultAboveL, becomes URIs that are handed back once before the callback is cleared.
 * currentPath and customMenus are static, so all instances share them and they outlive the
 * activity; the tests reset them.
 */
package com.telleria.zkgj.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telleria.zkgj.MainActivity;
import com.telleria.zkgj.model.CustomMenu;

import java.util.List;

public class ChromeWeb extends WebChromeClient {

    public static final int FILE_CHOOSER_REQUEST = 10000;

    // 当前展示页面的路径, 页面加载前为首页
    public static String currentPath = "/";
    // web端设置的标题栏菜单
    public static List<CustomMenu> customMenus;

    private final MainActivity activity;
    /**
     * The WebView's pending callback, set while a picker is open and null otherwise.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public ChromeWeb(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        String url = view.getUrl();
        // getUrl is null before the first load, and an opaque address such as about:blank has no
        // path, so currentPath keeps its last value.
        String path = url == null ? null : Uri.parse(url).getPath();
        if (path != null) {
            currentPath = path;
        }
    }

    // web端 <input type="file"> 打开文件选择
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        // Returning true tells the WebView the callback will be answered.
        return true;
    }

    // 选择结果交给web端, 取消时为null
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // A multi-select pick arrives as ClipData and a single one as getData; results stays
            // null on cancel or an empty result.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            }
        }
        filePathCallback.onReceiveValue(results);
        // Cleared so that a later result with no new chooser returns early instead of answering
        // the callback twice.
        filePathCallback = null;
    }
}
