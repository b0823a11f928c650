/*
 * Runs the app's web front end in a WebView and gives the page access to native features. onCreate
 * builds a ChildHandler around this activity, and initWebView hands that handler to a JSApi
 * bridge, so page requests arrive as Messages. The methods that take a Message read the payload
 * from msg.obj, act on it, and answer by loading javascript:window.penkSDk.<method>.onSuccess or
 * onFail URLs. runTimeEnd ends the splash and then shows either the page or the preload view,
 * depending on netStatus. Static fields in ChromeWeb (currentPath, customMenus) drive the action
 * bar, the options menu and the back key.
 */
package com.telleria.zkgj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.zxing.activity.CaptureActivity;
import com.telleria.zkgj.appUpdater.AppUpdater;
import com.telleria.zkgj.model.CustomMenu;
import com.telleria.zkgj.model.MessageModal;
import com.telleria.zkgj.model.Personal;
import com.telleria.zkgj.model.PreviewModel;
import com.telleria.zkgj.model.ShareModal;
import com.telleria.zkgj.sdk.ChildHandler;
import com.telleria.zkgj.sdk.JSApi;
import com.telleria.zkgj.utils.Config;
import com.telleria.zkgj.utils.FullScreenUtil;
import com.telleria.zkgj.utils.Utils;
import com.telleria.zkgj.webview.ChromeWeb;
import com.telleria.zkgj.webview.WebClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class MainActivity extends AppCompatActivity implements SplashFragment.FragmentConnect {

    /**
     * Starts true and is cleared when the splash ends in runTimeEnd. Being static, it is shared by
     * every instance of this activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static Boolean isFullScreen = true;

    private final boolean splashEnd = false;          //开屏广告是否结束
    private static final String TAG = "MainActivity";
    /**
     * Set to false by networkConnectError and never set back to true in this class. runTimeEnd and
     * PreloadFragment read it to show the error or preload view instead of the page.
     */
    public Boolean netStatus = true;
    private View splashFrame; // 开屏广告占位控件
    private View preloadFrame; // 预加载控件
    // 声明WebView 对象
    private WebView webView;

    /**
     * Created in initWebView, which also makes it the WebView's chrome client; onActivityResult
     * forwards file-chooser results to it.
     */
    private ChromeWeb chromeWeb;
    private WebClient webClient;
    /**
     * Must exist before initWebView runs, because JSApi is built with it. getContact also posts
     * its result here from a worker thread.
     */
    public Handler handler;
    /**
     * Time in milliseconds of the last back press on a root route, used for the 2000 ms
     * press-again-to-exit window.
     */
    private Long startTime = 0L;
    /**
     * Set in initWebView when the launch intent carries an accepted url extra. onBackPressed reads
     * it once and then clears it.
     */
    private static Boolean isMessage = false; // 当消息跳转过来时,隐藏掉返回按钮

    /**
     * The WeChat API handle that every share method sends through; regToWx creates and registers
     * it.
     */
    private IWXAPI iwxapi;
    /**
     * Registered in regToWx and unregistered in onDestroy, so those two calls must stay paired.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Incremented before each setAlias call, so each JPush alias request carries a new sequence
     * number.
     */
    private int sequence = 0;

    /**
     * Order matters here. The full-screen hide runs before super.onCreate. The views are looked up
     * before initWebView uses webView. The handler is created before initWebView gives it to
     * JSApi.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FullScreenUtil.hide(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        splashFrame = findViewById(R.id.splash_frame);
        preloadFrame = findViewById(R.id.preloading);
        preloadFrame.setVisibility(View.GONE);
        // 获取webView的控件
        webView = findViewById(R.id.webView);
        // Stays hidden while the splash shows; runTimeEnd makes it visible once the splash is over
        // and the network is up.
        webView.setVisibility(View.INVISIBLE);
        // 事件handler  处理android原生事件
        handler = new ChildHandler(this);

        // 注册微信
        regToWx();
        // 极光推送初始化
        initJPush();
        // 初始化WebView
        initWebView();
        Log.e(TAG, "onCreate: " + getSupportActionBar());
    }

    // 开屏广告展示结束后的回调
    @Override
    public void runTimeEnd(Boolean b) {
        // Only a true flag ends the splash; a false flag leaves the layout unchanged.
        if (b) {
            isFullScreen = false;
            FullScreenUtil.show(this);
            splashFrame.setVisibility(View.GONE);
            // 首页底部没有tab页不显示Title空间
            // 隐藏webView控件,显示loading控件
            if (Arrays.asList(Config.noTopBar).contains(ChromeWeb.currentPath)) {
                getSupportActionBar().hide();
            }
            // The up arrow appears only when currentPath is not one of Config.routes, the same
            // list onBackPressed treats as home pages.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!Arrays.asList(Config.routes).contains(ChromeWeb.currentPath));   // 显示返回键
            // With the network marked down, the preload view is shown and the WebView stays
            // invisible.
            if (!netStatus) {
                preloadFrame.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The code argument is ignored; any reported error simply marks the network as down.
     */
    public void networkConnectError(int code) {
        netStatus = false;
    }

    /**
     * Called from PreloadFragment's reload button after a network error.
     */
    public void pageReload() {
        webView.reload();
    }

    /**
     * Creates the WeChat handle used by the share methods and registers the app id. The receiver
     * registers the id again each time WeChat sends its refresh broadcast. onDestroy unregisters
     * this receiver, which relies on this method having run in onCreate.
     */
    private void regToWx () {
        // 通过微信的APIFactory工厂, 生成IWXApi对象, 通过它和微信通信
        iwxapi = WXAPIFactory.createWXAPI(this, "wx_placeholder_app_id", true);

        // 将appId注册到微信中
        iwxapi.registerApp("wx_placeholder_app_id");

        // 将应用微信APPId注册到微信中, Broadcast全称是BroadcastReceiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iwxapi.registerApp("wx_placeholder_app_id");
            }
        };

        // 将broadcastReceiver 注册到广播中, 表示接受intent（通过action区分）广播
        // 广播来自微信, Android 13 起注册时须标明 RECEIVER_EXPORTED
        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // From Android 13, a receiver for another app's broadcasts needs an explicit export flag;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    // 根据自定义菜单创建菜单按钮
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the page has supplied no menus, returning false shows no options menu at all.
        if (ChromeWeb.customMenus == null) return false;
        for (CustomMenu menuObj: ChromeWeb.customMenus) {
            String id = menuObj.getId();
            String iconId = menuObj.getIconId();
            String text = menuObj.getText();
            // The id string is used as both the item id and the sort order, so it must parse as an
            // int, or Integer.parseInt throws NumberFormatException. For example, id "2" gives
            // item id 2, ordered after item 1.
            MenuItem menuItem = menu.add(1, Integer.parseInt(id), Integer.parseInt(id), text);
            // Items with the "more" icon skip SHOW_AS_ACTION_ALWAYS through continue, so they keep
            // the default placement. Every other item, including scanCode, is forced into the
            // action bar.
            if ("more".equals(iconId)) {
                menuItem.setIcon(R.drawable.more);
                continue;
            } else if ("scanCode".equals(iconId)) {
                menuItem.setIcon(R.drawable.scan_code);
            }
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 返回按钮被点击
        if (id == android.R.id.home) {
            webView.goBack();
            return false;
        }
        // 扫码
        if (item.getTitle().equals("扫码")) {
            startQrCode();
        } else {
            String _id = "" + item.getItemId();
            String _name = (String) item.getTitle();
            // The JSON is built by hand from the id and title. For example, id 2 with text "更多"
            // gives {"id": 2, "text": "更多"}.
            String menu = "{\"id\": "+ _id +", \"text\": \""+ _name +"\"}";
            String callback = null;
            // Matching is by title. If two menus share a text, the last one in the list supplies
            // the callback.
            for (CustomMenu menuObj: ChromeWeb.customMenus) {
                if (menuObj.getText().equals(_name)) {
                    callback = menuObj.getMethodName();
                }
            }
            // 将这个值传到web端
            if (callback != null) {
                webView.loadUrl("javascript:window.penkSDk." + callback + ".onSuccess('" + menu + "')");
            }
        }
        return super.onOptionsItemSelected(item);
    }


    // 重写返回键
    @Override
    public void onBackPressed() {
        String path = Uri.parse(ChromeWeb.currentPath).getPath();
        // 判断是否是首页,是的话退出程序,其余的返回上一页
        if (Arrays.asList(Config.routes).contains(path)) {
            // On a root route the first press, or any press more than 2000 ms after the last,
            // shows a toast and records the time. A second press within 2000 ms ends the process.
            // For example, presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only show
            // the toast again.
            if (System.currentTimeMillis() - startTime > 2000){
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                startTime = System.currentTimeMillis();
            } else {
                System.exit(1);
            }
        } else {
            if (webView != null) {
                // After a launch from a message, the first back press loads the fixed work page
                // instead of going back. The flag is cleared after one back press either way.
                if (isMessage) {
                    webView.loadUrl("https://app.example/newWork");
                } else {
                    webView.goBack();
                }
                isMessage = false;
            }
        }
    }

    // webview回调时触发此方法创建对话框
    public void genAlert(Message msg) {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        // msg.obj must be a MessageModal. Its method name picks the penkSDk callback that both
        // buttons report to.
        MessageModal messageModal =  (MessageModal) msg.obj;
        String title = messageModal.getTitle();
        String message = messageModal.getMessage();
        String method = messageModal.getMethodName();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webView.loadUrl("javascript:window.penkSDk."+ method +".onSuccess('confirm')");
            }
        });
        // Only arg1 == 3 adds a cancel button, which calls onFail('cancel'). Any other value gives
        // a single confirm button that calls onSuccess('confirm').
        if (msg.arg1 == 3) {
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("javascript:window.penkSDk." + method + ".onFail('cancel')");
                }
            });
        }
        builder.show();
    }

    public void genMenu(Message msg) {
        // Replaces the shared menu list. invalidateOptionsMenu then makes the system call
        // onCreateOptionsMenu again, which rebuilds the buttons from that list.
        ChromeWeb.customMenus = (List<CustomMenu>) msg.obj;
        // 根据自定义名称配置菜单按钮
        invalidateOptionsMenu();
    }

    public void setAlias(String alias) {
        // Pre-increment, so the first call uses 1 and each later call a higher value.
        sequence ++;
        JPushInterface.setAlias(getApplicationContext(), sequence, alias);
    }

    /** 预览图片 **/
    public void previewImage(Message msg) {
        // Passes the current image URL and the full URL list to PreviewActivity as the extras
        // "current" and "urls".
        PreviewModel imgObj = (PreviewModel) msg.obj;
        String current = imgObj.getCurrent();
        ArrayList<String> urls = imgObj.getUrls();
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("current", current);
        intent.putStringArrayListExtra("urls", urls);
        startActivity(intent);
    }

    public void saveImage(Message msg) {
        // The MessageModal is reused here: its message field holds the image URL and its title the
        // file name.
        MessageModal messageModal =  (MessageModal) msg.obj;
        String url = messageModal.getMessage();
        String photoName = messageModal.getTitle();

        // Without write permission, this only requests it (code 2) and saves nothing, so the user
        // has to trigger the save again. With permission, Glide loads the bitmap asynchronously
        // and addBitmapToAlbum writes it when it is ready. A failed load saves nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // 如果没有将权限申请给用户发起一个请求
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
        } else {
            Glide.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    addBitmapToAlbum(resource, photoName);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }

    }

    public void copy(Message msg) {
        // msg.obj must be a String map with "type" and "content".
        Map<String, String> copyObj = (Map<String, String>) msg.obj;
        String type = copyObj.get("type");
        String content = copyObj.get("content");

        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        ClipData clipObj = null;
        // Type "url" puts a URI clip through the content resolver; any other type, including a
        // missing one, puts plain text.
        if ("url".equals(type)) {
            Uri uri = Uri.parse(content);
            clipObj = ClipData.newUri(getContentResolver(), "URI", uri);
        } else {
            clipObj = ClipData.newPlainText("Sample text", content);
        }
        if (clipObj != null) {
            myClipboard.setPrimaryClip(clipObj);  // set the Clipboard Data
            Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
        }
    }

    public void addBitmapToAlbum(Bitmap bitmap,String photoName) {

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        // A MediaStore row is inserted first, and the JPEG is then streamed into the URI that row
        // returns.
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photoName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // From Android 10 the row carries a DCIM relative path. Earlier versions put an absolute
        // path in DATA. For example, photoName "a.jpg" gives <external storage>/DCIM/a.jpg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        } else {
            values.put(MediaStore.Images.ImageColumns.DATA, Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/" + photoName);
        }

        OutputStream fos = null;
        ContentResolver resolver = getContentResolver();
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // If the insert returns null, nothing is written and no toast is shown.
        if (imageUri != null) {
            try {
                fos = resolver.openOutputStream(imageUri);
                // Quality 100 is the highest JPEG setting. The success toast appears only when
                // compress reports success.
                if (bitmap.compress(format, 100, fos)) {
                    Toast.makeText(this, "图片保存成功", Toast.LENGTH_LONG).show();
                }
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    // 初始化极光推送服务
    private void initJPush() {
        JPushInterface.init(getApplicationContext());
    }

    // 初始化WebView
    private void initWebView() {
        // Both clients get this activity so they can call back into it.
        chromeWeb = new ChromeWeb(this);
        webClient = new WebClient(this);
        Intent intent = getIntent();
        String url = "https://app.example/";
        // The default start is the site root. A "url" extra replaces it only when it starts with
        // the same https prefix, and it then sets isMessage for onBackPressed.
        if (intent !=  null) {
            Bundle bundle = intent.getExtras();
            if (bundle !=  null) {
                String _url = bundle.getString("url");
                if (_url != null && _url.startsWith("https://app.example/")) {
                    isMessage = true;
                    url = _url;
                }
            }
        }
        // 加载首页
        webView.loadUrl(url);
        // 设置WebView
        WebSettings webSet = webView.getSettings();
        webSet.setJavaScriptEnabled(true);
        webSet.setDomStorageEnabled(true);
        webSet.setAllowFileAccess(true);
        webSet.setJavaScriptCanOpenWindowsAutomatically(true);
        webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Page scripts reach JSApi as window.android. JSApi is built with handler, the path page
        // requests take into this activity.
        webView.addJavascriptInterface(new JSApi(handler), "android");
        webView.setWebChromeClient(chromeWeb);
        webView.setWebViewClient(webClient);
        // On a long press over an image, plain or linked, Glide loads the image URL and
        // shareByImage sends it to a WeChat chat. Returning false lets the WebView carry on with
        // its own long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                WebView.HitTestResult webViewResult = ((WebView)view).getHitTestResult();
                if (webViewResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || webViewResult.getType() == WebView.HitTestResult.IMAGE_TYPE || webViewResult.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) {
                    String imgUrl = webViewResult.getExtra();

                    Glide.with(MainActivity.this)
                            .asBitmap()
                            .load(imgUrl)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    shareByImage(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
                return false;
            }
        });
    }

    // 判断用户是否是首次安装
    public void invalidFirst() {
        // The channel is cached in the "channel" preferences file. On first use it is read from
        // the manifest, stored, and sent to the page; later calls send the cached value. If the
        // manifest has no value, nothing is stored or sent, so the lookup repeats on the next
        // call.
        SharedPreferences preferences = getSharedPreferences("channel", MODE_PRIVATE);
        String _channel = preferences.getString("channel", "");
        if (Utils.isEmpty(_channel)) {
            // 1)再从渠道里取值
            String channel = getChannel();
            if (channel != null) {
                preferences.edit().putString("channel", channel).apply();
                webView.loadUrl("javascript:window.penkSDk.getChannel.onSuccess('{ \"channel\" : \""+channel+"\"}')");
            }
        } else {
            webView.loadUrl("javascript:window.penkSDk.getChannel.onSuccess('{ \"channel\" : \""+_channel+"\"}')");
        }
    }

    public String getChannel() {
        String _channel = null;
        try {
            // Returns null when the package lookup fails or the meta-data has no CHANNEL string.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                _channel = appInfo.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getChannel: " + e.getMessage());
            return null;
        }
        return _channel;
    }

    // web容器回调事件更新
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // File-chooser results go to chromeWeb. The scan check below runs whatever the outcome
        // here.
        if (chromeWeb != null) {
            if (requestCode == ChromeWeb.FILE_CHOOSER_REQUEST) {
                chromeWeb.onActivityResultAboveL(requestCode, resultCode, intent);
            }
        }

        // 扫码实现
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            Bundle extras  = intent.getExtras();
            String result = extras.getString("qr_scan_result");

            if (result != null) {
                // Only results that pass the WEB_URL pattern or URLUtil's check are sent; other
                // scanned text is dropped.
                Matcher matcher = Patterns.WEB_URL.matcher(result);
                if ((matcher.matches() || URLUtil.isValidUrl(result))) {
                    Log.e(TAG, "onActivityResult: " + result);

                    String payload = "{ \"result\" : " + new Gson().toJson(result) + "}";
                    webView.loadUrl("javascript:window.penkSDk.setMenu.onSuccess('" + escapeJsSingleQuoted(payload) + "')");
                }

            }
        }
    }

    /**
     * Backslashes are doubled first; if that came later, the backslashes added for quotes and line
     * breaks would be doubled again. U+2028 and U+2029 are escaped because older JS engines treat
     * them as line ends inside string literals. For example, a'b becomes a\'b.
     */
    private static String escapeJsSingleQuoted(String value) {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from regToWx and cancels the updater's pending network work for
        // this activity. It then destroys the WebView and sets it to null, which onBackPressed
        // checks for.
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        AppUpdater.getInstance().getNetManager().cancel(this);
        //销毁web
        if (webView != null) {
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    // 申请权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 (contacts) and 2 (storage) only show a toast when refused; the action that asked
        // is not run again. Codes 3, 11003 and 11004 get no handling here.
        switch (requestCode) {
            case 1:
            case 2:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    // 没有同意时提示用户
                    Toast.makeText(this, "权限没有开启", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void getContact() {
        // Without the contacts permission, this only requests it (code 1) and returns nothing to
        // the page.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有将权限申请给用户发起一个请求
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CONTACTS }, 1);
        } else {
            // Reading contacts and computing pinyin initials run on a worker thread. The JSON is
            // posted to handler as a Message with arg1 13 and a String obj, the shape sendContact
            // reads, instead of touching the WebView from this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Personal> res = Utils.getAllContacts(MainActivity.this);
                    for (Personal personal : res) {
                        personal.setCharCode(Utils.getFirstPinYin(personal.getUsername()));
                    }
                    String contact = new Gson().toJson(res);

                    Message message = new Message();
                    message.arg1 = 13;
                    message.obj = contact;
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    public void sendContact(Message message) {
        String contact = (String) message.obj;
        // The contact JSON can hold any characters from contact names, so it is escaped before
        // going inside the single-quoted argument.
        webView.loadUrl("javascript:window.penkSDk.getContact.onSuccess('" + escapeJsSingleQuoted(contact) + "')");
    }

    public void shareWechat(Message message) {
        ShareModal shareModal = (ShareModal) message.obj;
        // Type "img" goes through preDownload, which downloads the image first. Any type other
        // than text, img or url does nothing.
        String type = shareModal.getType();
        if ("text".equals(type)) {
            shareByText(shareModal);
        } else if ("img".equals(type)) {
            preDownload(shareModal);
        } else if ("url".equals(type)) {
            shareByUrl(shareModal);
        }
    }

    void shareByText (ShareModal shareModal) {
        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObject = new WXTextObject();
        // The description is used as the text body; as the existing note says, title is not used
        // for text messages.
        textObject.text = shareModal.getDesc();

        // 用WxTextObject 对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;

        // 发送文本类型的消息时， title字段不起作用
        msg.description = shareModal.getDesc();

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // 生成一个唯一标志
        req.transaction = Utils.buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 要分享到好友的会话

        iwxapi.sendReq(req);
    }

    void shareByImage (Bitmap image) {
        /** WXImageObject **/
        WXImageObject imgObject = new WXImageObject(image);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObject;

        // The 150x150 copy becomes the thumbnail bytes, and the full bitmap is the shared image.
        // The fixed size ignores the aspect ratio, so a non-square image is stretched in the
        // thumbnail.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, 150, 150, true);

        msg.thumbData = Utils.bmpToByteArray(scaledImage, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = Utils.buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        iwxapi.sendReq(req);
    }

    void shareByUrl (ShareModal shareModal) {
        // 初始化WXWebPageObject 并设置url
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareModal.getUrl();

        WXMediaMessage msg = new WXMediaMessage(webPage);
        // 标题
        msg.title = shareModal.getTitle();
        // 描述
        msg.description = shareModal.getDesc();
        // The thumbnail is always the app logo, whatever page is being shared.
        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
        msg.thumbData = Utils.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // 构造一个事务
        req.transaction = Utils.buildTransaction("webpage");
        // 消息对象
        req.message = msg;
        // 好友会话
        req.scene = SendMessageToWX.Req.WXSceneSession;

        iwxapi.sendReq(req);
    }

    void preDownload (ShareModal shareObj) {
        // Glide loads the image asynchronously, and the share happens only once the bitmap is
        // ready. A failed load shares nothing.
        String imgUrl = shareObj.getImage();
        Glide.with(MainActivity.this)
                .asBitmap()
                .load(imgUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        shareByImage(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    public void makePhoneCall(Message message) {
        String number = (String) message.obj;
        // ACTION_CALL dials at once and needs CALL_PHONE. Without it, this requests the permission
        // (code 3) and drops the call, so the page has to ask again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CALL_PHONE }, 3);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        // For example, number 12345 gives the URI tel:12345.
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    public void openUrl(Message message) {
        String url = (String) message.obj;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the URL in whatever external app handles ACTION_VIEW for it. startActivity throws
        // ActivityNotFoundException if none does.
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    // 进行扫码
    public void startQrCode() {
        // 判断是否有相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限申请打开相机权限
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 11003);
            return;
        }
        // 判断是否有读写存储权限 读取图片
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限申请读取存储权限
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 11004);
            return;
        }
        // The scanner starts only when both camera and storage-read permission are held. Each
        // missing one is requested and the method returns, so the scan has to be started again
        // after granting. The result arrives in onActivityResult under 11002.
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 11002);
    }

}
