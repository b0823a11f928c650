/*
 * A ProgressBar for layout XML that takes the platform progressBarStyle as its default style
 * attribute, which draws the spinner.
 */
package com.telleria.zkgj.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

// 加载中的转圈控件
public class Loading extends ProgressBar {

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
    }
}
