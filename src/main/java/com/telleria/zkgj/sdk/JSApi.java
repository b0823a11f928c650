/*
 * Each bridge method turns its argument into a payload, either decoding JSON with the one shared
 * Gson or passing the raw string. It then posts the payload with a fixed arg1 code that
 * ChildHandler switches on. The call returns once the message is queued, before any dialog, intent
 * or reply to the page happens on the main thread.
 */
package com.telleria.zkgj.sdk;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telleria.zkgj.model.CustomMenu;
import com.telleria.zkgj.model.MessageModal;
import com.telleria.zkgj.model.PreviewModel;
import com.telleria.zkgj.model.ShareModal;

import java.util.List;
import java.util.Map;

// 注册到WebView的 android 对象: web端调用在后台线程执行, 转成消息交给主线程的handler处理
public class JSApi {

    private final Handler handler;
    private final Gson gson = new Gson();

    public JSApi(Handler handler) {
        this.handler = handler;
    }

    /**
     * obtainMessage takes a pooled Message already aimed at handler. Messages sent from one thread
     * are handled in the order sent, which is why two quick setAlias calls end with the second
     * alias stored.
     */
    private void send(int arg1, Object obj) {
        Message message = handler.obtainMessage();
        message.arg1 = arg1;
        message.obj = obj;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void alert(String json) {
        // A null json gives a null payload; malformed JSON throws from fromJson here, before any
        // message is sent.
        send(1, gson.fromJson(json, MessageModal.class));
    }

    @JavascriptInterface
    public void setMenu(String json) {
        // The anonymous TypeToken subclass keeps the List<CustomMenu> element type, which a plain
        // class literal would lose.
        send(2, gson.fromJson(json, new TypeToken<List<CustomMenu>>() {}.getType()));
    }

    @JavascriptInterface
    public void confirm(String json) {
        send(3, gson.fromJson(json, MessageModal.class));
    }

    @JavascriptInterface
    public void setAlias(String alias) {
        send(4, alias);
    }

    @JavascriptInterface
    public void previewImage(String json) {
        send(5, gson.fromJson(json, PreviewModel.class));
    }

    @JavascriptInterface
    public void saveImage(String json) {
        send(6, gson.fromJson(json, MessageModal.class));
    }

    @JavascriptInterface
    public void copy(String json) {
        send(7, gson.fromJson(json, new TypeToken<Map<String, String>>() {}.getType()));
    }

    @JavascriptInterface
    public void getContact() {
        send(8, null);
    }

    @JavascriptInterface
    public void shareWechat(String json) {
        send(9, gson.fromJson(json, ShareModal.class));
    }

    @JavascriptInterface
    public void makePhoneCall(String number) {
        send(10, number);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        send(11, url);
    }

    @JavascriptInterface
    public void scanCode() {
        send(12, null);
    }

    /**
     * Sent as code 14, which ChildHandler routes to invalidFirst.
     */
    @JavascriptInterface
    public void getChannel() {
        send(14, null);
    }
}
