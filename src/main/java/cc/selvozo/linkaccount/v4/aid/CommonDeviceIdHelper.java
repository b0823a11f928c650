/*
 * Obtains the device OAID through whichever vendor route the DeviceHelper checks select, and hands
 * it to a CommonIdObtainListener. getCommonId first decides whether a route exists and, for
 * service routes, builds the Intent to bind. Routes read through reflection or content providers
 * go to getOAID. Bound routes wait on a one-slot queue filled by serviceConnection and then query
 * the binder through CommonBinder, passing this app's package name and signing-certificate SHA-1.
 * Each getCommonId call notifies the listener at most once.
 */
package cc.selvozo.linkaccount.v4.aid;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommonDeviceIdHelper {
    public final Context mContext;
    /**
     * Carries the connected binder from the service callback to the poll in getCommonId; capacity
     * 1 means it holds at most one binder.
     */
    public final LinkedBlockingQueue<IBinder> linkedBlockingQueue = new LinkedBlockingQueue<>(1);
    /**
     * Only the connect callback is used; unbinding happens in getCommonId's finally block.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                linkedBlockingQueue.put(iBinder);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public CommonDeviceIdHelper(Context context) {
        mContext = context;
    }

    /**
     * From API 28 the signers come from SigningInfo; before that they come from the signatures
     * field. Only the first signer is hashed. Returns null when there is no signature or any step
     * throws.
     */
    private String getSignSHA1() {
        try {
            Signature[] signs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = this.mContext.getPackageManager()
                        .getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signs = signingInfo.getApkContentsSigners();
            } else {
                signs = this.mContext.getPackageManager()
                        .getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signs == null || signs.length <= 0) {
                return null;
            } else {
                try {
                    byte[] sha1 = MessageDigest.getInstance("SHA1")
                            .digest(signs[0].toByteArray());
                    StringBuilder joiner = new StringBuilder();

                    for (byte b : sha1) {
                        // b & 255 makes the byte unsigned, and | 256 adds a leading 1 so
                        // toHexString always gives three digits; substring(1, 3) keeps the low
                        // two. For example, byte -1 gives 1ff, which becomes ff, and byte 10 gives
                        // 10a, which becomes 0a. The 20 digest bytes yield 40 lowercase hex
                        // characters.
                        String hex = Integer.toHexString(b & 255 | 256).substring(1, 3);
                        joiner.append(hex);
                    }

                    return joiner.toString();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null listener is allowed, and the result is then dropped.
     */
    private void notifyOaid(CommonIdObtainListener listener, String oaid) {
        if (listener != null) {
            listener.OnIdObtain(oaid);
        }
    }

    /**
     * Runs in two phases: the device checks set routeAvailable and fill intent, then the ID is
     * fetched. Checks run in order, so the first matching group wins. A bound route blocks for up
     * to three seconds, so call this off the main thread, since onServiceConnected is delivered
     * there. Exceptions are caught and printed.
     */
    @SuppressLint("PrivateApi")
    public void getCommonId(CommonIdObtainListener listener) {
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = null;
            Intent intent = new Intent();

            // routeAvailable records whether this device's ID route exists. packageFound is used
            // only for the package search under isHuawei() or isEmui().
            boolean packageFound = false;
            boolean routeAvailable = false;
            // Below API 28 this group has no route. From API 28 the system property must read
            // exactly "1", and an unset property counts as "0".
            if (DeviceHelper.isVivo()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String isSupport = DeviceHelper.sysProperty("persist.sys.identifierid.supported", "0");
                    routeAvailable = isSupport.equals("1");
                }
            } else if (!DeviceHelper.isOppo() && !DeviceHelper.isOnePlus()) {
                // Only checks that the provider class loads; getOAID later calls it through
                // reflection.
                if (DeviceHelper.isXiaomi() || DeviceHelper.isMiui() || DeviceHelper.isBlackShark()) {
                    try {
                        Class.forName("com.android.id.impl.IdProviderImpl");
                        routeAvailable = true;
                    } catch (Exception ignored) {
                        // id provider not available
                    }
                } else if (DeviceHelper.isHuawei() || DeviceHelper.isEmui()) {
                    // Candidate packages are tried in this order, and the first one present is the
                    // package the service intent is bound to.
                    if (pm.getPackageInfo("com.huawei.hwid", 0) != null) {
                        packageFound = true;
                        packageName = "com.huawei.hwid";
                    } else if (pm.getPackageInfo("com.huawei.hwid.tv", 0) != null) {
                        packageFound = true;
                        packageName = "com.huawei.hwid.tv";
                    } else if (pm.getPackageInfo("com.huawei.hms", 0) != null) {
                        packageFound = true;
                        packageName = "com.huawei.hms";
                    }

                    routeAvailable = packageFound;
                    if (packageFound) {
                        intent.setAction("com.uodis.opendevice.OPENIDS_SERVICE");
                        intent.setPackage(packageName);
                    }
                } else if (DeviceHelper.isSamsung()) {
                    routeAvailable = pm.getPackageInfo("com.samsung.android.deviceidservice", 0) != null;
                    if (routeAvailable) {
                        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
                    }
                } else if (DeviceHelper.isASUS()) {
                    routeAvailable = pm.getPackageInfo("com.asus.msa.SupplementaryDID", 0) != null;
                    if (routeAvailable) {
                        intent.setAction("com.asus.msa.action.ACCESS_DID");
                        ComponentName asusIDComponent = new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
                        intent.setComponent(asusIDComponent);
                    }
                } else if (DeviceHelper.isFreeme()) {
                    routeAvailable = pm.getPackageInfo("com.android.creator", 0) != null;
                } else if (DeviceHelper.isLenovo() || DeviceHelper.isMotolora()) {
                    routeAvailable = pm.getPackageInfo("com.zui.deviceidservice", 0) != null;
                    if (routeAvailable) {
                        intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
                    }
                } else if (DeviceHelper.isMeizu()) {
                    // The route exists when the provider authority resolves; getOAID then queries
                    // that provider.
                    ProviderInfo providerInfo = pm.resolveContentProvider("com.meizu.flyme.openidsdk", 0);
                    routeAvailable = providerInfo != null;
                } else {
                    if (DeviceHelper.isNubia()) {
                        // Availability depends only on API 29 or higher; getOAID calls the
                        // provider directly.
                        routeAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                    } else if (DeviceHelper.isCoolpad(mContext)) {
                        routeAvailable = pm.getPackageInfo("com.coolpad.deviceidsupport", 0) != null;
                        if (routeAvailable) {
                            intent.setComponent(new ComponentName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService"));
                        }
                    } else if (DeviceHelper.isCoosea()) {
                        // Looks up isSupported reflectively on the manager's class. Any non-null
                        // return marks the route available whatever its value, and a missing
                        // method leaves it false.
                        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km != null) {
                            try {
                                Method m = km.getClass().getDeclaredMethod("isSupported");
                                Object supported = m.invoke(km);
                                if (supported != null) {
                                    routeAvailable = true;
                                }
                            } catch (Exception ignored) {
                                // not supported on this system
                            }
                        }
                    } else {
                        // Starts the first service, as a foreground-service start from API 26, and
                        // then replaces intent with the one to bind. Both intents carry this app's
                        // package name as an extra.
                        routeAvailable = pm.getPackageInfo("com.mdid.msa", 0) != null;
                        if (routeAvailable) {
                            intent = new Intent("com.bun.msa.action.start.service");
                            intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
                            intent.putExtra("com.bun.msa.param.pkgname", mContext.getPackageName());
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                mContext.startService(intent);
                            } else {
                                mContext.startForegroundService(intent);
                            }

                            intent = new Intent("com.bun.msa.action.bindto.service");
                            intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
                            intent.putExtra("com.bun.msa.param.pkgname", mContext.getPackageName());
                        }
                    }
                }
            } else {
                // In this group, CommonBinder later sends package name, signature and id name with
                // the request.
                routeAvailable = pm.getPackageInfo("com.heytap.openid", 0) != null;
                if (routeAvailable) {
                    intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
                    ComponentName oppoIDComponent = new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService");
                    intent.setComponent(oppoIDComponent);
                }
            }

            // This default is what the listener receives when binding gives no usable result.
            String oaid = "";
            if (!routeAvailable) {
                notifyOaid(listener, "");
            } else if (DeviceHelper.isXiaomi() || DeviceHelper.isMiui() || DeviceHelper.isBlackShark() || DeviceHelper.isVivo() || DeviceHelper.isMeizu() || DeviceHelper.isNubia() || DeviceHelper.isCoosea()) {
                oaid = getOAID(listener);
            } else {
                try {
                    // 华为的类型 api < 24，则走 isSupported 逻辑
                    if (DeviceHelper.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            String ppsOaid = Settings.Global.getString(mContext.getContentResolver(), "pps_oaid");
                            if (!TextUtils.isEmpty(ppsOaid)) {
                                notifyOaid(listener, ppsOaid);
                                return;
                            }
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                    // 其他系统
                    boolean bound = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    // Waits up to three seconds for onServiceConnected to fill the queue. On
                    // timeout the method returns without notifying the listener, and the finally
                    // block still unbinds.
                    if (bound) {
                        IBinder iBinder = linkedBlockingQueue.poll(3, TimeUnit.SECONDS);
                        if (iBinder == null) {
                            return;
                        }

                        // The signature and package name identify this app to the service;
                        // CommonBinder sends all three strings only in the group that needs them.
                        String sign = getSignSHA1();
                        String appPackageName = mContext.getPackageName();
                        String idName = "OUID";
                        CommonIdInter idInter = CommonBinder.genInterface(mContext, iBinder, appPackageName, sign, idName);
                        // The ID is requested only if the service reports support and tracking is
                        // not limited. getOaid can return null, and that null is passed on to the
                        // listener unchanged.
                        if (idInter != null && idInter.isSupported() && !idInter.isTrackLimited()) {
                            oaid = idInter.getOaid();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path through this try, including the early returns above.
                    mContext.unbindService(serviceConnection);
                }
                notifyOaid(listener, oaid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ID for the groups that need no binding, turns null or empty into "", notifies the
     * listener and also returns the value. An exception on any route leaves the empty result.
     */
    public String getOAID(CommonIdObtainListener listener) {
        String oaid = null;
        try {
            if (DeviceHelper.isXiaomi() || DeviceHelper.isMiui() || DeviceHelper.isBlackShark()) {
                Class<?> providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
                Method getOaidMethod = providerClass.getMethod("getOAID", Context.class);
                // newInstance needs a no-argument constructor; getOAID is then invoked with this
                // context.
                Object provider = providerClass.newInstance();
                oaid = (String) getOaidMethod.invoke(provider, mContext);
            } else {
                Cursor cursor;
                Uri uri;
                int index;
                if (DeviceHelper.isVivo()) {
                    uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                    cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                    // Only the value column of the first row is read.
                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.moveToNext()) {
                            index = cursor.getColumnIndex("value");
                            oaid = cursor.getString(index);
                        }

                        cursor.close();
                    }
                } else if (DeviceHelper.isCoosea()) {
                    KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

                    try {
                        // The reflective return is converted with toString; a null return or a
                        // reflective failure leaves oaid null, which later becomes "".
                        Method m = km.getClass().getDeclaredMethod("obtainOaid");
                        Object id = m.invoke(km);
                        if (id != null) {
                            oaid = id.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (DeviceHelper.isMeizu()) {
                    uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                    // The requested key travels as the selection arguments.
                    cursor = mContext.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null);
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.moveToFirst();
                        index = cursor.getColumnIndex("value");
                        if (index > 0) {
                            oaid = cursor.getString(index);
                        }

                        cursor.close();
                    }
                } else if (DeviceHelper.isNubia()) {
                    uri = Uri.parse("content://cn.nubia.identity/identity");
                    Bundle bundle = null;
                    // Above API 17 a provider client is acquired and freed explicitly, with close
                    // from API 24 and release before that. From API 11 to 17 ContentResolver.call
                    // is used, and below that bundle stays null.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ContentResolver resolver = mContext.getContentResolver();
                        ContentProviderClient providerClient = resolver.acquireContentProviderClient(uri);
                        if (providerClient != null) {
                            bundle = providerClient.call("getOAID", null, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                providerClient.close();
                            } else {
                                providerClient.release();
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ContentResolver resolver = mContext.getContentResolver();
                        bundle = resolver.call(uri, "getOAID", null, null);
                    }
                    if (bundle != null) {
                        // Only code 0 counts; a missing key defaults to -1 and leaves oaid null.
                        int code = bundle.getInt("code", -1);
                        if (code == 0) {
                            oaid = bundle.getString("id");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Normalizes both null and empty to "", so this method never passes null to the listener.
        if (TextUtils.isEmpty(oaid)) {
            oaid = "";
        }

        notifyOaid(listener, oaid);

        return oaid;
    }
}
