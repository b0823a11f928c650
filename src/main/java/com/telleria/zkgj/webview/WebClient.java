/*
 * Tracks whether the current main-frame load failed and switches the loading screens. A main-frame
 * error reports its code to the activity and makes the PreloadFragment show the network error. The
 * first load that finishes cleanly sets activity.netStatus and, if the splash frame is already
 * gone, hides the preload view and shows the WebView.
 */
package com.telleria.zkgj.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telleria.zkgj.MainActivity;
import com.telleria.zkgj.PreloadFragment;
import com.telleria.zkgj.R;

public class WebClient extends WebViewClient implements PreloadFragment.PreLoadConnect {

    private final MainActivity activity;
    private boolean loadFailed;

    public WebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset at each new load so that a retry after an error can count as success.
        loadFailed = false;
    }

    // 页面加载失败: 预加载页面展示网络错误
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of images, scripts and other subresources are ignored.
        if (request.isForMainFrame()) {
            loadFailed = true;
            activity.networkConnectError(error.getErrorCode());
            showNetError();
        }
    }

    /**
     * Also serves as PreLoadConnect's callback; the cast needs a PreloadFragment in the preloading
     * container.
     */
    @Override
    public void showNetError() {
        ((PreloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preloading)).showNetError();
    }

    // 重新加载成功: 隐藏预加载页面, 开屏结束后显示WebView
    @Override
    public void onPageFinished(WebView view, String url) {
        // onPageFinished also fires after a failed load, which loadFailed filters out; once
        // netStatus is true, later pages change nothing here.
        if (loadFailed || activity.netStatus) {
            return;
        }
        activity.netStatus = true;
        if (activity.findViewById(R.id.splash_frame).getVisibility() == View.GONE) {
            activity.findViewById(R.id.preloading).setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }
}
