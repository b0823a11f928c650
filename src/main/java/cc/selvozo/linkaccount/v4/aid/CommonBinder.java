/*
 * Wraps a remote IBinder for a device identifier service and speaks its Parcel protocol. The
 * interface descriptor and transaction codes are chosen from DeviceHelper checks, which are re-run
 * on every call. genInterface returns a local CommonIdInter when the binder already has one for
 * the descriptor, and otherwise a CommonBinder proxy around the raw binder. When getOaid,
 * isSupported and isTrackLimited do transact, each obtains two Parcels, writes the descriptor
 * token, makes a blocking call on the stored binder, reads the reply and recycles the Parcels; a
 * failure is printed and the default result is returned. onTransact answers the same requests when
 * this object is itself the binder.
 */
package cc.selvozo.linkaccount.v4.aid;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

public class CommonBinder extends Binder implements CommonIdInter {

    /**
     * Transaction code for the track-limited query; it is sent and answered only when isHuawei()
     * or isEmui() holds.
     */
    public static final int TRANSACTION_HUAWEI_TRACK_LIMITED = 2;
    /**
     * Every outgoing transaction goes to this binder, and asBinder returns it.
     */
    public final IBinder iBinder;
    public final Context context;
    /**
     * In getOaid, the first device branch writes packageName, sign and idName in that order after
     * the token, and the second branch writes packageName alone; the other groups send none of
     * these fields.
     */
    public final String packageName;
    public final String sign;
    public final String idName;

    public CommonBinder(Context context, IBinder iBinder, String packageName, String sign, String idName) {
        this.context = context;
        this.iBinder = iBinder;
        this.packageName = packageName;
        this.sign = sign;
        this.idName = idName;
    }

    /**
     * Returns null for a null binder or an empty descriptor. queryLocalInterface returns an object
     * only when the binder is in this process and registered under the descriptor. If that object
     * is a CommonIdInter it is used directly; otherwise a new proxy wraps the binder.
     */
    public static CommonIdInter genInterface(Context context, IBinder iBinder, String packageName, String sign, String idName) {
        if (iBinder == null) {
            return null;
        } else {
            String descriptor = getDescriptor(context);
            if (TextUtils.isEmpty(descriptor)) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(descriptor);
                return iInterface instanceof CommonIdInter ?
                        (CommonIdInter) iInterface :
                        new CommonBinder(context, iBinder, packageName, sign, idName);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins, so a device that passes several checks
     * gets the earlier descriptor. When nothing matches, the last fallback string is returned, so
     * the result is never empty.
     */
    public static String getDescriptor(Context context) {
        if (DeviceHelper.isHuawei() || DeviceHelper.isEmui()) {
            return "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
        } else if (DeviceHelper.isSamsung()) {
            return "com.samsung.android.deviceidservice.IDeviceIdService";
        } else if (DeviceHelper.isASUS()) {
            return "com.asus.msa.SupplementaryDID.IDidAidlInterface";
        } else if (DeviceHelper.isOppo() || DeviceHelper.isOnePlus()) {
            return "com.heytap.openid.IOpenID";
        } else if (DeviceHelper.isLenovo() || DeviceHelper.isMotolora()) {
            return "com.zui.deviceidservice.IDeviceidInterface";
        } else {
            return DeviceHelper.isCoolpad(context) ?
                    "com.coolpad.deviceidsupport.IDeviceIdManager" :
                    (DeviceHelper.isFreeme() ? "com.android.creator.IdsSupplier" : "com.bun.lib.MsaIdInterface");
        }
    }

    // 获取 Transaction code
    public static int getOaidCode(Context context) {
        // The groups in the first condition get 1. Otherwise a Coolpad check gives 2 and all
        // remaining devices give 3. For example, an isASUS() device fails the first condition and
        // the Coolpad check, so it ends with 3.
        int code;
        if (!DeviceHelper.isHuawei() && !DeviceHelper.isEmui() && !DeviceHelper.isSamsung() && !DeviceHelper.isOppo()
                && !DeviceHelper.isOnePlus() && !DeviceHelper.isLenovo() && !DeviceHelper.isMotolora()) {
            if (DeviceHelper.isCoolpad(context)) {
                code = 2;
            } else {
                if (!DeviceHelper.isASUS()) {
                    DeviceHelper.isFreeme();
                }
                code = 3;
            }
        } else {
            code = 1;
        }

        return code;
    }

    /**
     * Returns -1 for the first two device groups, and isSupported then reports true without any
     * transaction. The isLenovo()/isMotolora() group gets 3 and every other device gets 1. For
     * example, an isFreeme() device passes both outer tests and returns 1 from the inner else.
     */
    public static int getSupportCode(Context context) {
        if (!DeviceHelper.isHuawei() && !DeviceHelper.isEmui()) {
            if (!DeviceHelper.isSamsung() && !DeviceHelper.isOppo() && !DeviceHelper.isOnePlus() && !DeviceHelper.isCoolpad(context)) {
                if (!DeviceHelper.isASUS() && !DeviceHelper.isFreeme()) {
                    return !DeviceHelper.isLenovo() && !DeviceHelper.isMotolora() ? 1 : 3;
                } else {
                    return 1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Server-side handler. enforceInterface rejects callers whose token differs from the current
     * descriptor. The reply is then a no-exception header followed by the string, which is the
     * layout getOaid reads back.
     */
    private void transactOaid(Parcel data, Parcel reply) {
        data.enforceInterface(getDescriptor(context));
        String oaid = getOaid();
        reply.writeNoException();
        reply.writeString(oaid);
    }

    /**
     * Mirrors transactOaid, but writes 1 or 0, which matches the readInt in isSupported.
     */
    private void transactSupport(Parcel data, Parcel reply) {
        data.enforceInterface(getDescriptor(context));
        boolean supported = isSupported();
        reply.writeNoException();
        reply.writeInt(supported ? 1 : 0);
    }

    @Override
    public IBinder asBinder() {
        return iBinder;
    }

    @Override
    public String getOaid() {
        String oaid = null;
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            int oaidCode = getOaidCode(context);
            data.writeInterfaceToken(getDescriptor(context));
            // Only these two branches append arguments after the interface token; every other
            // group sends just the token.
            if (DeviceHelper.isOppo() || DeviceHelper.isOnePlus()) {
                data.writeString(packageName);
                data.writeString(sign);
                data.writeString(idName);
            } else if (DeviceHelper.isCoolpad(context)) {
                data.writeString(packageName);
            }

            // Flag 0 makes this a two-way call, so reply is filled by the time transact returns.
            iBinder.transact(oaidCode, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply; the catch then leaves
            // oaid null, and callers receive null.
            reply.readException();
            oaid = reply.readString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The null checks cover an exception thrown before both Parcels were obtained.
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        return oaid;
    }

    @Override
    public boolean isSupported() {
        int transactionCode = getSupportCode(context);
        // No support transaction exists for these groups, so they are reported as supported
        // without contacting the binder.
        if (transactionCode == -1) {
            return true;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Starts as true, so a transaction that throws still reports supported; any non-zero reply
        // counts as supported.
        boolean isSupport = true;
        try {
            data.writeInterfaceToken(getDescriptor(context));
            iBinder.transact(transactionCode, data, reply, 0);
            reply.readException();
            isSupport = reply.readInt() != 0;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return isSupport;
    }

    @Override
    public boolean isTrackLimited() {
        // Other device groups never query the binder and always report not limited.
        if (!DeviceHelper.isHuawei() && !DeviceHelper.isEmui()) {
            return false;
        } else {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // Stays false if the transaction or the read throws.
            boolean isTrackLimited = false;
            try {
                data.writeInterfaceToken(getDescriptor(context));
                iBinder.transact(TRANSACTION_HUAWEI_TRACK_LIMITED, data, reply, 0);
                reply.readException();
                isTrackLimited = reply.readInt() != 0;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return isTrackLimited;
        }
    }

    /**
     * INTERFACE_TRANSACTION is answered with the descriptor. Other codes are matched per device group,
     * against getOaidCode first and getSupportCode second, so the OAID handler wins when both
     * return the same value. Unmatched codes fall through to Binder's default handling.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(getDescriptor(context));
            return true;
        } else {
            if (DeviceHelper.isHuawei() || DeviceHelper.isEmui()) {
                if (code == getOaidCode(context)) {
                    transactOaid(data, reply);
                    return true;
                }

                // Answered inline, with the same header-then-0/1 layout that transactSupport
                // writes.
                if (code == TRANSACTION_HUAWEI_TRACK_LIMITED) {
                    data.enforceInterface(getDescriptor(context));
                    boolean isTrackLimited = isTrackLimited();
                    reply.writeNoException();
                    reply.writeInt(isTrackLimited ? 1 : 0);
                    return true;
                }
            } else if (DeviceHelper.isSamsung() || DeviceHelper.isOppo() || DeviceHelper.isOnePlus() || DeviceHelper.isCoolpad(context)) {
                // For this group getSupportCode returns -1, so only the OAID request is served:
                // code 1, or code 2 under the Coolpad check.
                if (code == getOaidCode(context)) {
                    transactOaid(data, reply);
                    return true;
                }
            } else if (DeviceHelper.isASUS() || DeviceHelper.isFreeme()) {
                // Here getOaidCode is 3 and getSupportCode is 1, so both handlers can match.
                if (code == getOaidCode(context)) {
                    transactOaid(data, reply);
                    return true;
                }

                if (code == getSupportCode(context)) {
                    transactSupport(data, reply);
                    return true;
                }
            } else if (DeviceHelper.isLenovo() || DeviceHelper.isMotolora()) {
                // Here getOaidCode is 1 and getSupportCode is 3, so both handlers can match.
                if (code == getOaidCode(context)) {
                    transactOaid(data, reply);
                    return true;
                }

                if (code == getSupportCode(context)) {
                    transactSupport(data, reply);
                    return true;
                }
            } else {
                // For the fallback group getOaidCode is 3 and getSupportCode is 1.
                if (code == getOaidCode(context)) {
                    transactOaid(data, reply);
                    return true;
                }

                if (code == getSupportCode(context)) {
                    transactSupport(data, reply);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }
    }
}
