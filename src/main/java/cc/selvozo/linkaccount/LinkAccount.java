/*
 * Runs a process-wide singleton that drives a one-tap phone-number login: it pre-fetches the
 * number through an operator-specific manager, then obtains a login or verification token and
 * reports logs, device data and tokens to a server. Outgoing requests follow a fixed path:
 * postRequest sends message 10001 to a handler on a background HandlerThread, which may encrypt
 * the payload and bind to a cellular network. dispatchRequest then performs the blocking HTTP call
 * and hands an ApiResult to a main-thread handler as message 10002, which calls the request's
 * onResponse. Internal events arrive as local broadcasts whose integer "code" extra is handled in
 * one receiver. The operator type, the pre-login result and the deferral flags are shared between
 * public calls, that receiver and delayed runnables. getInstance(Context, String) must run once
 * before the no-argument getInstance or any other call.
 */
package cc.selvozo.linkaccount;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cc.selvozo.linkaccount.callback.AccurateResultListener;
import cc.selvozo.linkaccount.callback.TokenResult;
import cc.selvozo.linkaccount.callback.TokenResultListener;
import cc.selvozo.linkaccount.config.LocalConfig;
import cc.selvozo.linkaccount.config.OperatorInfo;
import cc.selvozo.linkaccount.lifecycle.ActivityCallbacks;
import cc.selvozo.linkaccount.network.AccurateIdRequest;
import cc.selvozo.linkaccount.network.ApiResult;
import cc.selvozo.linkaccount.network.RequestUtils;
import cc.selvozo.linkaccount.network.http.ApiHelper;
import cc.selvozo.linkaccount.network.http.ApiRequest;
import cc.selvozo.linkaccount.network.http.ApiResponse;
import cc.selvozo.linkaccount.network.http.RequestFactory;
import cc.selvozo.linkaccount.network.http.RequestQueue;
import cc.selvozo.linkaccount.operator.MobileManager;
import cc.selvozo.linkaccount.operator.PreLoginResult;
import cc.selvozo.linkaccount.operator.ResultReporter;
import cc.selvozo.linkaccount.operator.TelecomManager;
import cc.selvozo.linkaccount.operator.UnicomManager;
import cc.selvozo.linkaccount.util.Constants;
import cc.selvozo.linkaccount.util.DeviceInfo;
import cc.selvozo.linkaccount.util.Logger;
import cc.selvozo.linkaccount.util.NetworkCallback;
import cc.selvozo.linkaccount.util.NetworkManager;
import cc.selvozo.linkaccount.util.RequestBodyBuilder;
import cc.selvozo.linkaccount.util.SdkUtils;
import cc.selvozo.linkaccount.v4.aid.CommonIdHelper;
import cc.selvozo.linkaccount.v4.aid.CommonIdObtainListener;
import cc.selvozo.linkaccount.v4.content.LocalBroadcastManager;

import com.cmic.sso.sdk.auth.AuthnHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键登录 管理类
 */
public class LinkAccount {

    public static final String TAG = LinkAccount.class.getName();
    /**
     * Returned by getVersion and sent as "sdk_version" in every device report built for broadcast
     * code 40220.
     */
    public static final String SDK_VERSION = "1.0.35";

    /**
     * Replaced with the application context on every getInstance(Context, String) call, so it
     * always belongs to the application rather than to an activity.
     */
    public Context context;
    /**
     * 单线程执行上报等耗时任务
     */
    public static final ScheduledThreadPoolExecutor sExecutor =
            (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);

    /**
     * Added to almost every request body and compared with the cached key before a cached config
     * is reused; when empty, scheduleDelayedPreLogin delays pre-login instead of starting it.
     */
    public String appKey;

    /**
     * Set from broadcast 40201. While it is null, getLoginToken starts a pre-login first and
     * getMobileCode fails with code 10011.
     */
    public PreLoginResult preLoginResult;
    public MobileManager mobileManager;
    public TelecomManager telecomManager;

    /**
     * 0 未知，1 移动，2 联通，3 电信
     */
    public int operatorType = 0;

    /**
     * Lazily replaced by a default built configuration in getAuthUIConfig when nothing was set.
     */
    public AuthUIConfig authUIConfig;
    /**
     * Receives every success and failure passed through ResultReporter. checkPrerequisites
     * installs a no-op listener during pre-login when none is set, and getAccurateId replaces it.
     * Its hashCode is matched against "listenerHash" in 40220 reports.
     */
    public TokenResultListener tokenListener;
    public UnicomManager unicomManager;

    /**
     * Holds the last clamped timeout (2000 to 8000) so broadcast handlers, such as the one for
     * 40206, can reuse it without a parameter.
     */
    public int timeout = 5000;
    public boolean lifecycleRegistered = false;

    /**
     * Performs the blocking HTTP post and get calls in dispatchRequest.
     */
    public ApiHelper cacheHelper;
    public RequestQueue requestQueue;
    /**
     * Created with a single permit, so it acts as a mutex around reads of requestQueue in
     * retryPendingRequest.
     */
    public Semaphore queueLock;
    /**
     * Bound to the main looper; it handles message 10002 and runs every 5-second timeout and
     * delayed report posted by this class.
     */
    public Handler resultHandler;
    /**
     * Bound to workThread's looper and handles only message 10001, which carries the ApiRequest to
     * send.
     */
    public Handler workHandler;
    public HandlerThread workThread;
    /**
     * Rebuilt or reset on every 40220 report of ability type 1 or 2, so it holds only the latest
     * operator's result string.
     */
    public OperatorInfo operatorInfo;
    public CommonIdHelper commonIdHelper;

    /**
     * True from the start of a pre-login flow until broadcast 40215 arrives. While it is set,
     * getLoginToken and getMobileCode only record a pending flag.
     */
    public boolean preLoginRunning = false;

    /**
     * Ensures the extra log-type-0 request in the 40212 handler is sent at most once per instance.
     */
    public boolean preLoginDelayed;

    /**
     * Replayed by the 40215 handler only when the pre-login succeeded; the flag is cleared on both
     * success and failure.
     */
    public boolean pendingLoginToken = false;

    public boolean pendingMobileCode = false;

    /**
     * Set when pre-login was postponed because the operator or appKey was unknown. getLoginToken
     * treats it like a running pre-login and defers.
     */
    public boolean delayedPreLogin = false;

    /**
     * This class only ever sets it to true, once the monitor thread's probe gets HTTP 200.
     * postRequest uses it to hold back requests on devices from one manufacturer.
     */
    public boolean networkConnected = false;

    /**
     * Delay in milliseconds before the operator type is re-read after an operator-check request
     * gets a cellular network; 0 or less re-reads at once.
     */
    public int simCardChangedExpire = 0;

    /**
     * Set to suppress the pending 5-second "operator unknown" failure runnables once another path
     * has already reported or handled the outcome.
     */
    public boolean timeoutCleared = false;

    /**
     * Volatile so the double-checked locking in getInstance(Context, String) publishes a fully
     * constructed object to other threads.
     */
    public static volatile LinkAccount sInstance = null;

    @TargetApi(14)
    public static LinkAccount getInstance() {
        // Never creates the instance; when none exists it logs error 10001 and returns null, so
        // callers must have called the two-argument overload first.
        if (sInstance == null) {
            Logger.logErrorCode(10001, "", null);
        }
        return sInstance;
    }

    public static LinkAccount getInstance(Context context, String key) {
        // An empty key returns null before any instance is built. When an instance already exists,
        // a non-empty key is ignored and the original appKey stays.
        if (TextUtils.isEmpty(key)) {
            Logger.logError(10003, 3, "LinkAccount Key 不可为空", null);
            return null;
        }
        if (sInstance == null) {
            // Double-checked locking: the outer check avoids the lock on the common path, and the
            // inner one stops two racing threads from both constructing.
            synchronized (LinkAccount.class) {
                if (sInstance == null) {
                    sInstance = createInstance(context, key);
                }
            }
        }
        // Runs even for an existing instance, so the stored context always comes from the latest
        // caller's application.
        sInstance.context = context.getApplicationContext();
        return sInstance;
    }

    public static LinkAccount createInstance(Context context, String appKey) {
        return new LinkAccount(context.getApplicationContext(), appKey);
    }

    /**
     * The order matters: the receiver and both handlers exist before reportInit posts its request,
     * so the request can be dispatched and its result handled.
     */
    public LinkAccount(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;

        //监听网络连接，用于接口请求
        startNetworkMonitor();

        requestQueue = RequestQueue.getInstance(context);

        queueLock = new Semaphore(1);

        cacheHelper = new ApiHelper(context);

        initResultHandler();

        // 请求在独立的工作线程中处理
        if (workThread == null) {
            workThread = new HandlerThread("AUTH_WORK_THREAD");
            workThread.start();
            initWorkHandler(workThread.getLooper());
        }

        // Registered before any request is posted, so broadcasts triggered by early responses are
        // not missed.
        registerReceiver(context);

        reportInit();

        // 注册，用于全局获取 Activity
        if (!lifecycleRegistered) {
            // The cast relies on the context being the Application object, which createInstance
            // supplies through getApplicationContext.
            registerLifecycle((Application) context);
        }

        // Schedules the startup report 5 seconds later on the main thread instead of sending it
        // during construction.
        reportOnStartup();

        if (sExecutor != null) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    //获取设备唯一标识符
                    commonIdHelper = CommonIdHelper.getInstance();
                    // The OAID arrives asynchronously and is only stored in LocalConfig.
                    // getAccurateId reads it from there, so a request sent before this callback
                    // carries whatever value was stored earlier.
                    commonIdHelper.getOAID(LinkAccount.this.context, new CommonIdObtainListener() {
                        @Override
                        public void OnIdObtain(String oaid) {
                            Logger.debug("oaid: " + oaid);
                            LocalConfig.getInstance(LinkAccount.this.context).setOaid(oaid);
                        }
                    });
                }
            });
            //上报SDK初始化等日志
            uploadLog(0);
        }
    }

    /**
     * 低版本系统可能不支持 registerActivityLifecycleCallbacks
     *
     * @param application
     */
    @TargetApi(14)
    private void registerLifecycle(Application application) {
        // Linkage errors are caught because the lifecycle API is missing on old platforms; the
        // flag then stays false and nothing else is affected.
        try {
            ActivityCallbacks callbacks = new ActivityCallbacks();
            application.unregisterActivityLifecycleCallbacks(callbacks);
            application.registerActivityLifecycleCallbacks(callbacks);
            lifecycleRegistered = true;
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            lifecycleRegistered = false;
        }
    }

    /**
     * 处理接收数据
     *
     * @param appContext
     */
    private void registerReceiver(Context appContext) {
        // Every internal event arrives here through LocalBroadcastManager with the MAIN_ACTION
        // action. The "code" extra selects the branch, and a missing code (-1) or an unknown one
        // falls to default.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent != null) {
                    switch (intent.getIntExtra("code", -1)) {
                        //预取号结果回调
                        case 40201: {
                            // A missing parcelable extra stores null, which forces the next
                            // getLoginToken to run pre-login again.
                            preLoginResult = intent.getParcelableExtra("broad_object");
                            if (preLoginResult != null) {
                                Logger.debug("预取号结果数据：" + preLoginResult.toString());
                                // The login screen is refreshed with the new number before the
                                // early return, so it updates even when the operator is unchanged.
                                invalidAuthActivity();
                                // The return only skips reassigning the same operator; otherwise
                                // operatorType follows the operator reported by the pre-login
                                // result.
                                if (operatorType != 0 &&
                                        operatorType == preLoginResult.getOperatorType()) {
                                    return;
                                }
                                operatorType = preLoginResult.getOperatorType();
                            }
                            break;
                        }
                        // Codes 40203, 40204 and 40205 map to failures 10010, 10011 and 10012, all
                        // reported with action type 1 to the current token listener.
                        case 40203:
                            ResultReporter.reportFailure(10010, 1, tokenListener, "");
                            break;
                        case 40204:
                            ResultReporter.reportFailure(10011, 1, tokenListener, "");
                            break;
                        case 40205:
                            ResultReporter.reportFailure(10012, 1, tokenListener, "");
                            break;
                        //由运营商直接获取登录 token
                        case 40206: {
                            // Sent by getLoginToken when a custom auth view is used. Operator 2
                            // also needs the access code saved in preLoginResult, and operator 0
                            // does nothing.
                            if (operatorType == 1) {
                                if (initMobileManager() != null) {
                                    initMobileManager().getLoginToken(tokenListener);
                                }
                                return;
                            }
                            if (operatorType == 2) {
                                if (initUnicomManager() != null) {
                                    initUnicomManager().getLoginToken(preLoginResult.getAccessCode(),
                                            tokenListener, timeout);
                                }
                                return;
                            }
                            if (operatorType == 3 && initTelecomManager() != null) {
                                initTelecomManager().getLoginToken(tokenListener, timeout);
                            }
                            break;
                        }
                        // http 请求错误状态
                        case 40207: {
                            // Defaults of 10000 and 3 apply when the sender omits the code or the
                            // type, so a failure is always reported.
                            int errorcode = intent.getIntExtra("broad_arg1", 10000);
                            int type = intent.getIntExtra("broad_arg2", 3);
                            String errormsg = intent.getStringExtra("broad_object");
                            ResultReporter.reportFailure(errorcode, type, tokenListener, errormsg);
                            break;
                        }
                        case 40211: {
                            // Settings, config and app-info requests are built and posted
                            // independently. A JSONException while building one skips the ones
                            // after it.
                            try {
                                JSONObject settingsParams = new JSONObject();
                                settingsParams.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                ApiRequest settingsRequest = RequestFactory.createSettingsRequest(settingsParams, context);
                                if (!settingsRequest.hasError() && !settingsRequest.handleErrors(context)) {
                                    postRequest(settingsRequest);
                                }
                                JSONObject configParams = new JSONObject();
                                configParams.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                ApiRequest configRequest = RequestFactory.createConfigRequest(configParams, context);
                                if (!configRequest.hasError() && !configRequest.handleErrors(context)) {
                                    postRequest(configRequest);
                                }
                                JSONObject appInfoParams = new JSONObject();
                                appInfoParams.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                ApiRequest appInfoRequest = RequestFactory.createAppInfoRequest(context, appInfoParams);
                                if (!appInfoRequest.hasError() && !appInfoRequest.handleErrors(context)) {
                                    postRequest(appInfoRequest);
                                }
                            } catch (JSONException e) {
                                Logger.logError(10003, 3, "", e);
                            }
                            break;
                        }
                        //请求登录上报的日志
                        case 40212: {
                            JSONObject params = new JSONObject();
                            try {
                                params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                // Log type 2 is sent for every 40212 event. The log-type-0 request
                                // below also requires both log switches in LocalConfig and the
                                // once-only preLoginDelayed flag.
                                params.put(Constants.NetworkParam.LOG_TYPE.getKey(), 2);
                                ApiRequest
                                        request = RequestFactory.createLogRequest(context, params);
                                if (!request.hasError() && !request.handleErrors(context)) {
                                    postRequest(request);
                                }
                            } catch (JSONException e) {
                                Logger.debug(e.getMessage());
                            }
                            if (LocalConfig.getInstance(context).isLogEnabled()) {
                                if (LocalConfig.getInstance(context).isLaunchLogEnabled() && !preLoginDelayed) {
                                    triggerLoginLog();
                                    preLoginDelayed = true;
                                }
                            }
                            break;
                        }
                        case 40213: {
                            // Waits 5 seconds on the main thread, then sends log type 1 and
                            // rebuilds the DeviceInfo cache so later requests see fresh device
                            // data.
                            resultHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject params = new JSONObject();
                                    try {
                                        params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                        params.put(Constants.NetworkParam.LOG_TYPE.getKey(), 1);
                                        ApiRequest
                                                request = RequestFactory.createLogRequest(context, params);
                                        if (!request.hasError() && !request.handleErrors(context)) {
                                            postRequest(request);
                                        }
                                        DeviceInfo.getInstance(context).resetCache(context);
                                        DeviceInfo.getInstance(context).loadCache(context);
                                    } catch (JSONException e) {
                                        Logger.debug(e.getMessage());
                                    }
                                }
                            }, 5000);
                            break;
                        }
                        //上报登录的token
                        case 40214: {
                            JSONObject params = new JSONObject();
                            try {
                                params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                // The access type and token come from the broadcast extras, and
                                // the mobile number comes from the last pre-login result.
                                String type = intent.getStringExtra("broad_arg1");
                                String token = intent.getStringExtra("broad_object");
                                params.put(Constants.NetworkParam.ACCESS_TYPE.getKey(), type);
                                params.put(Constants.NetworkParam.ACCESS_TOKEN.getKey(), token);
                                params.put(Constants.NetworkParam.MOBILE.getKey(),
                                        preLoginResult.getMobile());

                                ApiRequest
                                        request = RequestFactory.createTokenReportRequest(context, params);
                                if (!request.hasError() && !request.handleErrors(context)) {
                                    postRequest(request);
                                }

                            } catch (JSONException e) {
                                Logger.debug(e.getMessage());
                            }
                            break;
                        }
                        //预取号结束，处理等待中的调用
                        case 40215: {
                            preLoginRunning = false;
                            // Only a successful pre-login marks the mobile network ready and
                            // replays deferred calls. Pending flags are cleared afterwards either
                            // way, so calls deferred behind a failed pre-login get no callback
                            // from here.
                            boolean result = intent.getBooleanExtra("broad_arg1", false);
                            if (result) {
                                LocalConfig.getInstance(context).setMobileNetworkReady(true);
                                if (pendingLoginToken) {
                                    getLoginToken(timeout);
                                }
                                if (pendingMobileCode) {
                                    getMobileCode(timeout);
                                }
                            }
                            pendingLoginToken = false;
                            pendingMobileCode = false;
                            break;
                        }
                        case 40216:
                            Logger.logError(10015, 3, "", null);
                            break;
                        case 40217:
                            Logger.logError(10016, 3, "", null);
                            break;
                        case 40220: {
                            try {
                                // Builds a device report from DeviceInfo, the SDK version and the
                                // app name, with the broadcast status and the raw message text as
                                // "log_info".
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                JSONObject deviceinfo = new JSONObject();
                                deviceinfo
                                        .putOpt("timestamp", df.format(System.currentTimeMillis()));

                                deviceinfo.putOpt("brand", DeviceInfo
                                        .getInstance(LinkAccount.getInstance()
                                                           .getApplicationContext())
                                                .getBrand());
                                deviceinfo.putOpt("model", DeviceInfo
                                        .getInstance(LinkAccount.getInstance()
                                                           .getApplicationContext())
                                                .getModel());
                                deviceinfo.putOpt("sdk_version", LinkAccount.getInstance()
                                        .getVersion());
                                deviceinfo.putOpt("app_name", SdkUtils.getAppName());
                                deviceinfo.putOpt("app_version", DeviceInfo
                                        .getInstance(LinkAccount.getInstance()
                                                           .getApplicationContext())
                                                .getAppVersion());
                                deviceinfo.putOpt("log_type", "0");
                                deviceinfo
                                        .putOpt("status", intent.getIntExtra("broad_arg1", -1));
                                String msg = intent.getStringExtra("broad_object");
                                deviceinfo.putOpt("log_info", msg);

                                // The message must itself be JSON. If parsing fails, the catch
                                // below swallows the error and no device report is sent, because
                                // the request is built after this point.
                                JSONObject msgObject = new JSONObject(msg);
                                // A missing abilityType defaults to 3, which matches none of the
                                // branches below, so only the device report is sent.
                                int abilityType = msgObject.optInt("abilityType", 3);
                                int code = msgObject.optInt("listenerHash");
                                if (abilityType == 1 || abilityType == 2) {
                                    String result = msgObject.optString("result", "");
                                    int operator = msgObject.optInt("operatorType", 0);
                                    if (operatorInfo == null) {
                                        operatorInfo = new OperatorInfo();
                                    } else {
                                        operatorInfo.reset();
                                    }
                                    switch (operator) {
                                        case 1:
                                            operatorInfo.setMobileResult(result);
                                            break;
                                        case 2:
                                            operatorInfo.setUnicomResult(result);
                                            break;
                                        case 3:
                                            operatorInfo.setTelecomResult(result);
                                            break;
                                        default:
                                            break;
                                    }
                                    // For example, abilityType 2 gives bizType 7 and abilityType 1
                                    // gives 6. logType 2 makes reportOperator skip its all-failed
                                    // check and post at once.
                                    int bizType = (abilityType == 2) ? 7 : 6;
                                    reportOperator(bizType, 2);
                                }

                                // -1 stands for "no listener", so log 3 or 4 is uploaded only when
                                // the report came from the listener that is currently installed.
                                int listenerHash = -1;
                                if (tokenListener != null) {
                                    listenerHash = tokenListener.hashCode();
                                }
                                if (listenerHash != -1 && listenerHash == code && abilityType == 0) {
                                    uploadLog(3);
                                }
                                if (listenerHash != -1 && listenerHash == code && abilityType == 1) {
                                    uploadLog(4);
                                }

                                // 同步数据到服务器
                                ApiRequest
                                        request = RequestFactory.createDeviceReportRequest(
                                        LinkAccount.getInstance()
                                                .getApplicationContext(),
                                        deviceinfo);
                                if (!request.hasError() && !request.handleErrors(context)) {
                                    postRequest(request);
                                }
                            } catch (Throwable e) {
                            }
                            break;
                        }
                        // Sends only the config request, with the same validity check as the 40211
                        // branch.
                        case 40221: {
                            try {
                                JSONObject params = new JSONObject();
                                params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                                ApiRequest request = RequestFactory.createConfigRequest(params, context);
                                if (!request.hasError() && !request.handleErrors(context)) {
                                    postRequest(request);
                                }
                            } catch (JSONException e) {
                                Logger.logError(10003, 3, "", e);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        // Only this action is matched, so broadcasts sent with LOGIN_ACTION reach other receivers
        // and never this one.
        filter.addAction("cc.linkedme.linkaccount.MAIN_ACTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
                                                                    filter);
    }

    /**
     * Nothing happens while operatorInfo is null. With logType 1, it reports only when every
     * operator result failed, and then also ends a delayed pre-login with failure 10005. Other log
     * types post straight away, including only the results that are non-null.
     */
    private void reportOperator(int bizType, int logType) {
        try {
            if (operatorInfo != null) {
                if (logType == 1) {
                    boolean allFailed = operatorInfo.isAllFailed();
                    Logger.info("allFailed:" + allFailed);
                    if (allFailed) {
                        if (delayedPreLogin) {
                            timeoutCleared = true;
                            delayedPreLogin = false;
                            operatorType = 0;
                            ResultReporter.reportFailure(10005, 0, tokenListener, "无法确定当前运营商，请延迟预取号");
                        }
                    } else {
                        return;
                    }
                }

                JSONObject params = new JSONObject();

                params.put("app_key", getAppKey());
                params.put("biz_type", bizType);
                params.put("log_type", logType);
                if (operatorInfo.getMobileResult() != null) {
                    params.put("cm", operatorInfo.getMobileResult());
                }
                if (operatorInfo.getUnicomResult() != null) {
                    params.put("cu", operatorInfo.getUnicomResult());
                }
                if (operatorInfo.getTelecomResult() != null) {
                    params.put("ct", operatorInfo.getTelecomResult());
                }
                ApiRequest request = RequestFactory.createOperatorReportRequest(context, params);
                if (!request.hasError() && !request.handleErrors(context)) {
                    postRequest(request);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postIfValid(ApiRequest request) {
        // hasError short-circuits, so handleErrors runs only for requests without a recorded
        // error, and a true result from it blocks posting.
        if (!request.hasError() && !request.handleErrors(context)) {
            postRequest(request);
        }
    }

    /**
     * 在主线程处理请求结果
     */
    public void initResultHandler() {
        // Runs on the main looper, so response callbacks and listener failures are delivered on
        // the UI thread.
        resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10002) {
                    try {
                        ApiResult result = (ApiResult) msg.obj;
                        ApiRequest request = result.getRequest();
                        ApiResponse response = result.getResponse();

                        // A null response is ignored. Non-200 responses reach the token listener
                        // as failure 10000 only for the domain-IP and config paths; for other
                        // paths they are just logged.
                        if (response != null) {
                            if (response.getStatusCode() != 200) {
                                Logger.info(response.getStatusCode() + response.getMessage());
                                if (request.getApiPath().contains(Constants.Path.DOMAIN_IP.getPath())
                                        || request.getApiPath().contains(Constants.Path.CONFIG_INFO.getPath())) {
                                    ResultReporter.reportFailure(10000, 3, tokenListener,
                                            response.getStatusCode() + response.getMessage());
                                }
                            } else {
                                //正常接收联网数据
                                request.onResponse(response, peekInstance());
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is caught and printed, including a ClassCastException from
                        // an unexpected msg.obj, so a bad message never crashes the main thread.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * The argument is the action type passed to the error log: 0 for preLogin, 1 for getLoginToken
     * and 2 for getMobileCode. Checks run in order (SIM, mobile data, permissions, listener), and
     * the first failure wins.
     */
    private boolean checkPrerequisites(int prelogin) {
        if (!SdkUtils.isSimReady(context)) {
            Logger.logError(10015, prelogin, "", null);
            return false;
        }
        if (!SdkUtils.isMobileDataEnabled(context)) {
            Logger.logError(10019, prelogin, "", null);
            return false;
        }
        if (!SdkUtils.hasRequiredPermissions(context)) {
            Logger.logError(10018, prelogin, "", null);
            return false;
        }
        // Pre-login may run without a listener, so a no-op one is installed and its results are
        // discarded. Token calls without a listener fail with 10008.
        if (tokenListener == null) {
            if (prelogin != 0) {
                Logger.logErrorCode(10008, "", null);
                return false;
            } else {
                tokenListener = new TokenResultListener() {
                    @Override
                    public void onFailed(int operator, String msg) {

                    }

                    @Override
                    public void onSuccess(int operator, TokenResult tokenResult, String msg) {

                    }
                };
            }
        }
        return true;
    }

    /**
     * Keeps timeouts within 2000 to 8000: 1500 becomes 2000, 9000 becomes 8000 and 5000 stays
     * 5000.
     */
    private int clampTimeout(int timeout) {
        if (timeout < 2000) {
            return 2000;
        } else {
            if (timeout > 8000) {
                return 8000;
            }
            return timeout;
        }
    }

    /**
     * 上报日志，channel 对应当前运营商
     */
    private void uploadLog(final int logType) {
        // Runs on the single executor thread, so operatorType is read when the task runs, not when
        // uploadLog is called.
        if (sExecutor != null) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject params = new JSONObject();
                    try {
                        // Maps operatorType to a channel code: 1 gives 0, 2 gives 2, 3 gives 1,
                        // and an unknown type (0) keeps 100.
                        int channel = 100;
                        switch (operatorType) {
                            case 1:
                                channel = 0;
                                break;
                            case 2:
                                channel = 2;
                                break;
                            case 3:
                                channel = 1;
                                break;
                            default:
                                break;
                        }

                        params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                        params.putOpt(Constants.NetworkParam.LOG_TYPE.getKey(), logType);
                        params.putOpt("channel", channel);

                        ApiRequest request = RequestFactory.createUploadLogRequest(context, params);
                        if (!request.hasError() && !request.handleErrors(context)) {
                            postRequest(request);
                        }
                    } catch (JSONException e) {
                        Logger.debug(e.getMessage());
                    }
                }
            });
        }

    }

    /**
     * 初始化WorkHandler
     */
    private void initWorkHandler(Looper looper) {
        if (workHandler == null) {
            workHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    // Runs on workThread, so the blocking network calls made from here never touch
                    // the main thread.
                    if (msg.what == 10001) {
                        try {
                            final ApiRequest request = (ApiRequest) msg.obj;

                            // 参数加密
                            if (RequestUtils.needsEncryption(request)) {
                                // Requests that need encryption are dropped silently while
                                // LocalConfig has requests disabled; no result message is sent for
                                // them.
                                if (!LocalConfig.getInstance(context).isRequestEnabled()) {
                                    return;
                                }
                                request.setPayload(RequestBodyBuilder.build(request.getPayload()));
                            }

                            // 需要走移动数据网络的请求
                            if (request.needsCellular()
                                    && SdkUtils.isMobileDataEnabled(context)) {
                                try {
                                    NetworkManager.getInstance(LinkAccount.getInstance().getApplicationContext())
                                            .requestMobileNetwork(new NetworkCallback() {
                                                @Override
                                                public void onUnavailable() {
                                                    // When no cellular network is available, the request
                                                    // still goes out on the default route with a null
                                                    // network.
                                                    dispatchRequest(null, request);
                                                }

                                                @Override
                                                public void onAvailable(Network network) {
                                                    // Operator-check requests send no HTTP call. Getting
                                                    // the cellular network only triggers a fresh
                                                    // operatorType read, delayed by simCardChangedExpire
                                                    // on the main thread when that is positive.
                                                    if (!request.isOperatorCheck()) {
                                                        dispatchRequest(network, request);
                                                    } else {
                                                        if (simCardChangedExpire > 0) {
                                                            resultHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    operatorType = SdkUtils.getOperatorType(context);
                                                                }
                                                            }, simCardChangedExpire);
                                                        } else {
                                                            operatorType = SdkUtils.getOperatorType(context);
                                                        }
                                                    }
                                                }
                                            });
                                    return;
                                } catch (Exception e) {

                                }

                            }
                            // Also reached when requestMobileNetwork throws, so the request falls
                            // back to the default network.
                            dispatchRequest(null, request);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            };
        }
    }

    /**
     * 分发请求
     *
     * @param network
     * @param request
     */
    private void dispatchRequest(Network network, ApiRequest request) {
        // Performs a blocking HTTP call on the calling thread, with a fixed 10000 passed as the
        // helper's timeout, and always posts the ApiResult to resultHandler as message 10002.
        Message msg;
        if (request.isPost()) {
            if (RequestUtils.isConfigRequest(request)) {
                LocalConfig localConfig = LocalConfig.getInstance(context);
                // A config request is skipped when no refresh is flagged and LocalConfig already
                // holds an appKey, mobile, token and operator that match this appKey. Code 40210
                // is broadcast instead and nothing is sent.
                if (!localConfig.isConfigRefreshNeeded()) {
                    // 已有缓存配置时不再请求
                    String cachedAppKey = localConfig.getAppKey();
                    String cachedMobile = localConfig.getMobile();
                    String cachedToken = localConfig.getToken();
                    String cachedOperator = localConfig.getOperator();
                    if (!TextUtils.isEmpty(cachedAppKey) && !TextUtils.isEmpty(cachedMobile)
                            && !TextUtils.isEmpty(cachedToken) && !TextUtils.isEmpty(cachedOperator)
                            && appKey.equals(cachedAppKey)) {
                        Intent intent = new Intent();
                        intent.setAction("cc.linkedme.linkaccount.MAIN_ACTION");
                        intent.putExtra("code", 40210);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        return;
                    }
                } else {
                    // The refresh flag is consumed here, so the next config request can use the
                    // cache again.
                    localConfig.setConfigRefreshNeeded(false);
                }
            }
            if (RequestUtils.needsNetworkType(request) || RequestUtils.reportsNetworkType(request)) {
                try {
                    // network_type is 1 when sent over the default route (null network) and 0 when
                    // bound to the cellular network.
                    request.getParams().put("network_type", network == null ? 1 : 0);
                } catch (Exception e) {
                    // do nothing
                }
            }
            ApiResult result = new ApiResult();
            result.setRequest(request);
            result.setResponse(cacheHelper.post(network, request.getUrl(), request.getParams(), request.getUrl(), 10000));
            msg = resultHandler.obtainMessage(10002, result);
        } else {
            ApiResult result = new ApiResult();
            result.setRequest(request);
            result.setResponse(cacheHelper.get(request.getQueryParams(), request.getUrl(), request.getApiPath(), 10000, Logger.isDebug()));
            msg = resultHandler.obtainMessage(10002, result);
        }
        resultHandler.sendMessage(msg);
    }

    private void postRequest(final ApiRequest request) {
        // Requests are dropped when workHandler is missing. Otherwise the background handler
        // receives them as message 10001.
        if (workHandler != null) {
            // oppo 设备需等待网络可用后再发送
            if ((!DeviceInfo.getInstance(context).isWifiConnected()) && ("oppo".equals(Build.MANUFACTURER.toLowerCase()) && !networkConnected)) {
                // Checks networkConnected about every 2 seconds for up to 6 seconds. onFinish is
                // empty, so a request still waiting when the timer ends is never sent.
                CountDownTimer timer = new CountDownTimer(6000, 2000) {

                    @Override
                    public void onTick(long l) {
                        if (networkConnected) {
                            Message msg = workHandler.obtainMessage(10001, request);
                            workHandler.sendMessage(msg);
                            cancel();
                            this.onFinish();
                            return;
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                timer.start();
                return;
            }

            Message msg = workHandler.obtainMessage(10001, request);
            workHandler.sendMessage(msg);
        }
    }

    private void startPreLoginFlow() {
        // Checked with failure code 10005 and action 0, so a disabled operator ends pre-login
        // before any manager is touched.
        if (isOperatorDisabled(10005, 0)) {
            return;
        }
        Logger.info("开始预取号流程，operatorType: " + operatorType);
        switch (operatorType) {
            // With an unknown operator no manager is called. Unless timeoutCleared is set or
            // operatorType becomes non-zero within 5 seconds, failure 10005 is reported.
            case 0:
                delayedPreLogin = true;
                timeoutCleared = false;
                resultHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!timeoutCleared && operatorType == 0) {
                            Logger.info("无法确定当前运营商");
                            operatorType = 0;
                            ResultReporter.reportFailure(10005, 0, tokenListener, "无法确定当前运营商");
                        }
                    }
                }, 5000);
                break;
            case 1:
                // The manager performs the operator call; preLoginRunning stays true until a 40215
                // broadcast clears it.
                if (initMobileManager() != null) {
                    initMobileManager().preLogin(tokenListener, timeout);
                }
                break;
            case 2:
                if (initUnicomManager() != null) {
                    initUnicomManager().preLogin(tokenListener, timeout);
                }
                break;
            case 3:
                if (initTelecomManager() != null) {
                    initTelecomManager().preLogin(tokenListener, timeout);
                }
                break;
        }
    }

    /**
     * Looks at the queue head without removing it under the one-permit semaphore. The permit is
     * released before posting so dispatch never holds the lock, and a null head is removed.
     */
    private void retryPendingRequest() {
        try {
            queueLock.acquire();
            if (requestQueue.getSize() > 0) {
                ApiRequest request = requestQueue.peekRequest();
                queueLock.release();
                if (request != null) {
                    postRequest(request);
                } else {
                    requestQueue.removeRequest((ApiRequest) null);
                }
            } else {
                queueLock.release();
            }
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    /**
     * oppo 设备在 wifi 下未拉起移动数据时，断开一次 wifi 以拉起移动数据
     *
     * @return 是否可以立即开始预取号
     */
    private boolean isCellularReady() {
        // Returns true at once for other manufacturers. For the matching manufacturer it returns
        // false while Wi-Fi is connected and the mobile network has not been marked ready, so
        // preLogin waits.
        try {
            String manufacturer = Build.MANUFACTURER;
            if ("oppo".equalsIgnoreCase(manufacturer)) {
                final LocalConfig localConfig = LocalConfig.getInstance(context);
                boolean wifiConnected = DeviceInfo.getInstance(context).isWifiConnected();
                // Disconnects Wi-Fi only when there is a cellular signal, the mobile network is
                // not yet confirmed and CHANGE_WIFI_STATE is granted.
                if (wifiConnected && SdkUtils.hasCellularSignal(context) && !localConfig.isMobileNetworkReady()) {
                    if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        final WifiManager manager
                                = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        manager.disconnect();
                        // Probes connectivity on a separate thread after the disconnect. A 200
                        // marks the mobile network ready on the main thread, and Wi-Fi is
                        // reassociated in finally whether the probe succeeded or threw.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection conn = null;
                                try {
                                    conn = (HttpURLConnection) new URL("https://connectivity.example/").openConnection();
                                    if (conn.getResponseCode() == 200) {
                                        resultHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LocalConfig.getInstance(context).setMobileNetworkReady(true);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Logger.logThrowable(e);
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                    manager.reassociate();
                                }
                            }
                        }).start();
                    }

                }
                // wifiConnected was read before the disconnect, so the first call in this state
                // returns false even though a disconnect was just started.
                if (wifiConnected && !localConfig.isMobileNetworkReady()) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            // Any exception counts as ready, so pre-login starts at once rather than being held
            // back.
            Logger.logThrowable(e);
        }
        return true;
    }

    /**
     * 设置一键登录界面自定义配置
     *
     * @param authUIConfig
     */
    public void setAuthUIConfig(AuthUIConfig authUIConfig) {
        this.authUIConfig = authUIConfig;
    }

    public AuthUIConfig getAuthUIConfig() {
        // Builds a default configuration lazily, so callers never receive null.
        if (authUIConfig == null) {
            authUIConfig = new AuthUIConfig.Builder().create();
        }
        return authUIConfig;
    }

    /**
     * 设置是否开启一键登录日志
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        // Switches both the SDK logger and the operator library's AuthnHelper debug output
        // together.
        Logger.setDebug(debug);
        AuthnHelper.setDebugMode(debug);
    }

    /**
     * 设置是否使用 SDK 提供的一键登录框
     *
     * @param isDefault
     */
    public void useDefaultAuthActivity(boolean isDefault) {
        // Stored in LocalConfig rather than in a field, so the setting is read back from there by
        // code that opens the login screen.
        LocalConfig.getInstance(context).setUseDefaultAuthActivity(isDefault);
    }

    public void setTokenResultListener(TokenResultListener tokenResultListener) {
        this.tokenListener = tokenResultListener;
    }

    /**
     * 关闭一键登录界面
     */
    public void quitAuthActivity() {
        // LOGIN_ACTION broadcasts go to the login screen's receiver, not to the MAIN_ACTION
        // receiver in this class. getInstance() logs error 10001 when no instance exists.
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("code", 40202);
        LocalBroadcastManager.getInstance(getInstance()
                .getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 通知登录界面使用最新的预取号结果
     */
    public void invalidAuthActivity() {
        // Reads preLoginResult without a null check; the 40201 handler calls it only after
        // confirming the result is non-null.
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("mobile", preLoginResult.getMobile());
        intent.putExtra("operatorType", preLoginResult.getOperatorType());
        intent.putExtra("code", 40218);
        LocalBroadcastManager.getInstance(getInstance()
                .getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 关闭加载动画
     */
    public void closeLoadingView() {
        Intent intent = new Intent();
        intent.setAction("cc.linkedme.linkaccount.LOGIN_ACTION");
        intent.putExtra("code", 40208);
        LocalBroadcastManager.getInstance(getInstance()
                .getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * 销毁
     */
    public void destroy() {
        // Releases only the NetworkManager; the worker thread, the receiver and the singleton stay
        // in place.
        NetworkManager.getInstance(getApplicationContext()).release();
    }

    /**
     * 预取号成功后上报脱敏号码并获取 accurate id
     */
    public void getAccurateId(final AccurateResultListener listener) {
        // Replaces the current token listener for good, so later login callbacks also go to this
        // wrapper. It calls the accurate-id listener only on failure or on success of type 0.
        setTokenResultListener(new TokenResultListener() {
            @Override
            public void onFailed(int operator, String msg) {
                if (listener != null) {
                    listener.accurateId("", msg);
                }
            }

            @Override
            public void onSuccess(int type, TokenResult tokenResult, String msg) {
                if (type == 0) {
                    try {
                        JSONObject params = new JSONObject();
                        params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
                        // Sends the masked number from the pre-login result together with the OAID
                        // cached in LocalConfig, which may still be empty if the OAID lookup has
                        // not finished.
                        params.putOpt(Constants.NetworkParam.INSENSITIVE_NUMBER.getKey(), tokenResult.getMobile());
                        LocalConfig localConfig = LocalConfig.getInstance(context);
                        params.putOpt(Constants.NetworkParam.OAID.getKey(), localConfig.getOaid());
                        AccurateIdRequest request =
                                (AccurateIdRequest) RequestFactory.createAccurateIdRequest(context, params);
                        request.setAccurateResultListener(listener);
                        if (!request.hasError() && !request.handleErrors(context)) {
                            postRequest(request);
                        } else {
                            if (listener != null) {
                                listener.accurateId("", "网络连接错误");
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.accurateId("", "Json解析异常");
                        }
                    }
                }
            }
        });
        // 3000 lies inside the clamp range, so pre-login runs with exactly this timeout.
        preLogin(3000);
    }

    /**
     * 获取登录 token，未预取号时先预取号
     */
    public void getLoginToken(int timeout) {
        // The log is uploaded before any check, so an attempt is recorded even when prerequisites
        // fail.
        uploadLog(2);
        if (!checkPrerequisites(1)) {
            return;
        }
        this.timeout = clampTimeout(timeout);
        // While pre-login is running or delayed, the call is only remembered; the 40215 handler
        // replays it after a successful pre-login.
        if (preLoginRunning || delayedPreLogin) {
            pendingLoginToken = true;
            return;
        }
        if (preLoginResult == null) {
            pendingLoginToken = true;
            // Passes the raw timeout argument, which preLogin clamps again itself.
            preLogin(timeout);
            return;
        }
        if (isOperatorDisabled(10006, 1)) {
            return;
        }
        if (operatorType == 0) {
            Logger.info("无法确定当前运营商");
            ResultReporter.reportFailure(10006, 1, tokenListener, "无法确定当前运营商");
            return;
        }
        LocalConfig localConfig = LocalConfig.getInstance(context);
        // A custom auth view is used only while the SIM is not marked as changed. Otherwise the
        // SDK's own login activity opens with the pre-fetched number and operator.
        if (localConfig.isCustomAuthView() && !localConfig.isSimChanged()) {
            Intent intent = new Intent();
            intent.setAction("cc.linkedme.linkaccount.MAIN_ACTION");
            intent.putExtra("code", 40206);
            LocalBroadcastManager.getInstance(getInstance().getApplicationContext()).sendBroadcast(intent);
        } else {
            //使用 SDK 提供的一键登录框
            Intent intent = new Intent(context, LoginAuthActivity.class);
            // NEW_TASK is required because the context is the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", preLoginResult.getMobile());
            intent.putExtra("operatorType", preLoginResult.getOperatorType());
            context.startActivity(intent);
        }
    }

    /**
     * 预取号
     */
    public void preLogin(final int timeout) {
        // Logs type 1 before the prerequisite checks, and passes action 0 so a missing listener is
        // replaced rather than treated as an error.
        uploadLog(1);
        if (!checkPrerequisites(0)) {
            return;
        }

        // This call also refreshes operatorType from the SIM, so the flow below always starts with
        // the current operator.
        if (scheduleDelayedPreLogin()) {
            return;
        }

        this.timeout = clampTimeout(timeout);
        // When the cellular network is not ready, pre-login starts after a 5-second timer no
        // matter what state the network is in then.
        boolean cellularReady = isCellularReady();
        if (cellularReady) {
            Logger.info("已连接移动网络，开始预取号");
            preLoginRunning = true;
            startPreLoginFlow();
        } else {
            Logger.debug("oppo 手机未连接移动网络，延迟预登录");
            CountDownTimer timer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    preLoginRunning = true;
                    startPreLoginFlow();
                }
            };
            timer.start();
        }
    }

    /**
     * 获取手机号验证 token
     */
    public void getMobileCode(int timeout) {
        // Unlike getLoginToken, this defers only while preLoginRunning is set, uploads no log and
        // never starts a pre-login itself.
        if (!checkPrerequisites(2)) {
            return;
        }
        this.timeout = clampTimeout(timeout);
        if (preLoginRunning) {
            pendingMobileCode = true;
            return;
        }
        // Without a pre-login result it fails at once with 10011 and action 2.
        if (preLoginResult == null) {
            ResultReporter.reportFailure(10011, 2, tokenListener, "");
            return;
        }
        if (isOperatorDisabled(10007, 2)) {
            return;
        }
        switch (operatorType) {
            case 0:
                Logger.info("无法确定当前运营商");
                ResultReporter.reportFailure(10007, 2, tokenListener, "无法确定当前运营商");
                break;
            case 1:
                if (initMobileManager() != null) {
                    initMobileManager().getMobileCode(tokenListener);
                }
                break;
            case 2:
                if (initUnicomManager() != null) {
                    initUnicomManager().getMobileCode(tokenListener, timeout);
                }
                break;
            case 3:
                if (initTelecomManager() != null) {
                    initTelecomManager().getMobileCode(tokenListener, timeout);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the per-operator disable switch from LocalConfig and reports the given code and action
     * to the listener. An unknown operator (0) is never treated as disabled.
     */
    private boolean isOperatorDisabled(int failureCode, int action) {
        LocalConfig local = LocalConfig.getInstance(context);
        switch (operatorType) {
            case 1:
                if (local.isMobileDisabled()) {
                    String msg = "该应用移动运营商已被禁用，请联系商务同学～";
                    Logger.info(msg);
                    ResultReporter.reportOperatorFailure(failureCode, action, tokenListener, msg, operatorType);
                    return true;
                }
                break;

            case 2:
                if (local.isUnicomDisabled()) {
                    String msg = "该应用联通运营商已被禁用，请联系商务同学～";
                    Logger.info(msg);
                    ResultReporter.reportOperatorFailure(failureCode, action, tokenListener, msg, operatorType);
                    return true;
                }
                break;

            case 3:
                if (local.isTelecomDisabled()) {
                    String msg = "该应用电信运营商已被禁用，请联系商务同学～";
                    Logger.info(msg);
                    ResultReporter.reportOperatorFailure(failureCode, action, tokenListener, msg, operatorType);
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Fetches the manager singleton on first use and caches it; callers still check it for null
     * before calling through.
     */
    private MobileManager initMobileManager() {
        if (mobileManager == null) {
            mobileManager = MobileManager.getInstance(context);
        }
        return mobileManager;
    }

    private TelecomManager initTelecomManager() {
        if (telecomManager == null) {
            telecomManager = TelecomManager.getInstance(context);
        }
        return telecomManager;
    }

    private UnicomManager initUnicomManager() {
        if (unicomManager == null) {
            unicomManager = UnicomManager.getInstance(context);
        }
        return unicomManager;
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * get current SDK Version
     *
     * @return
     */
    public String getVersion() {
        return SDK_VERSION;
    }

    /**
     * Returns the singleton without logging, unlike getInstance(), so internal callers can pass a
     * possibly null instance quietly.
     */
    public static LinkAccount peekInstance() {
        return sInstance;
    }

    private void triggerLoginLog() {
        JSONObject params = new JSONObject();
        try {
            params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
            // Log type 0 is the same request type sent at startup by uploadLog(0).
            params.put(Constants.NetworkParam.LOG_TYPE.getKey(), 0);
            ApiRequest
                    request = RequestFactory.createLogRequest(context, params);
            if (!request.hasError() && !request.handleErrors(context)) {
                postRequest(request);
            }
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
    }

    /**
     * 运营商未知或 appKey 为空时延迟预取号，5 秒后仍未知则回调失败
     *
     * @return 是否已延迟
     */
    private boolean scheduleDelayedPreLogin() {
        // Overwrites operatorType with a fresh SIM read on every preLogin call, discarding the
        // value that earlier broadcasts set.
        operatorType = SdkUtils.getOperatorType(context);
        if (TextUtils.isEmpty(appKey) || operatorType == 0) {
            delayedPreLogin = true;
            Logger.info("延迟预取号");
            timeoutCleared = false;
            // After 5 seconds, failure 10005 is reported only if nothing cleared the timeout and
            // the operator is still unknown; that branch also clears delayedPreLogin.
            resultHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("延迟预取号超时结果：operatorType:" + operatorType + ",clearTimeout:" + timeoutCleared);
                    if (timeoutCleared || operatorType != 0) {
                        return;
                    }
                    Logger.info("无法确定当前运营商");
                    operatorType = 0;
                    delayedPreLogin = false;
                    ResultReporter.reportFailure(10005, 0, tokenListener, "无法确定当前运营商，请延迟预取号");
                }
            }, 5000);
            return true;

        }
        // Reached only with a non-empty appKey and a known operator, so deferred token calls no
        // longer wait on a delayed pre-login.
        delayedPreLogin = false;
        return false;
    }

    private void reportOnStartup() {
        // Waits 5 seconds before refreshing DeviceInfo and sending the startup request with an
        // empty body.
        resultHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.getInstance(context).refresh();
                ApiRequest request = RequestFactory.createStartupRequest(new JSONObject(), context);
                if (!request.hasError() && !request.handleErrors(context)) {
                    postRequest(request);
                }
            }
        }, 5000);
    }

    private void reportInit() {
        JSONObject params = new JSONObject();
        try {
            params.putOpt(Constants.NetworkParam.APP_KEY.getKey(), appKey);
            // Sent from the constructor after both handlers and the receiver exist.
            ApiRequest request = RequestFactory.createInitRequest(params, context);
            if (!request.hasError() && !request.handleErrors(context)) {
                postRequest(request);
            }
        } catch (JSONException e) {
            Logger.logError(10003, 3, "", e);
        }
    }

    private void resetLocalData() {
        LocalConfig.getInstance(this.context).clear();
    }

    private void markSimChanged() {
        // getLoginToken reads this flag, and while it is set the SDK login activity opens even if
        // a custom auth view is configured.
        LocalConfig.getInstance(this.context).setSimChanged(true);
    }

    private void clearSimChanged() {
        LocalConfig.getInstance(this.context).setSimChanged(false);
    }

    private void startNetworkMonitor() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Probes with a 500 ms connect timeout and sleeps 500 ms between tries. The thread
                // ends once a probe returns 200, since nothing here resets the flag.
                while (!networkConnected) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL("https://connectivity.example/").openConnection();
                        connection.setConnectTimeout(500);
                        if (connection.getResponseCode() == 200) {
                            networkConnected = true;
                        }
                    } catch (Throwable e) {
                        Logger.logThrowable(e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    Logger.debug("networkConnected is " + networkConnected);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.logThrowable(e);
                    }
                }
            }
        }).start();
    }

    public void setSimCardChangedExpire(int millisecond) {
        // The value is used as a millisecond delay in the workHandler's cellular callback; 0 or
        // less means the operator is re-read at once.
        this.simCardChangedExpire = millisecond;
    }
}
