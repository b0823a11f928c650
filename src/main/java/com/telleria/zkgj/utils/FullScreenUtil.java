/*
 * hide and show mirror each other: each sets or clears the window's FLAG_FULLSCREEN and hides or
 * shows the support action bar. Both cast the activity to AppCompatActivity, so only such
 * activities may be passed. With no action bar, only the status bar changes.
 */
package com.telleria.zkgj.utils;

import android.app.Activity;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

// 全屏切换: 隐藏/显示状态栏和标题栏
public class FullScreenUtil {

    public static void hide(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void show(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }
}
