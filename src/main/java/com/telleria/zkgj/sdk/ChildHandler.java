/*
 * Runs, on the main thread, the work JSApi queues from the page's bridge calls: handleMessage
 * switches on the arg1 code and calls the matching MainActivity method. The codes mirror JSApi's
 * send calls. Codes 1 (alert) and 3 (confirm) share genAlert, 4 passes obj cast to String, and 8,
 * 12 and 14 take no payload. A code with no case is dropped silently.
 */
package com.telleria.zkgj.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.telleria.zkgj.MainActivity;

// 主线程中按 arg1 调用 MainActivity 的方法
public class ChildHandler extends Handler {

    private final MainActivity activity;

    public ChildHandler(MainActivity activity) {
        // Binding to the main looper makes handleMessage run on the UI thread, whatever thread
        // sent the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch (msg.arg1) {
            case 1:
            case 3:
                activity.genAlert(msg);
                break;
            case 2:
                activity.genMenu(msg);
                break;
            case 4:
                activity.setAlias((String) msg.obj);
                break;
            case 5:
                activity.previewImage(msg);
                break;
            case 6:
                activity.saveImage(msg);
                break;
            case 7:
                activity.copy(msg);
                break;
            case 8:
                activity.getContact();
                break;
            case 9:
                activity.shareWechat(msg);
                break;
            case 10:
                activity.makePhoneCall(msg);
                break;
            case 11:
                activity.openUrl(msg);
                break;
            case 12:
                activity.startQrCode();
                break;
            case 13:
                activity.sendContact(msg);
                break;
            case 14:
                activity.invalidFirst();
                break;
        }
    }
}
