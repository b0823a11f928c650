/*
 * Shows a loading indicator while the page loads, and swaps it for an error image and a reload
 * button when the host reports no network. The reload button restores the loading state and calls
 * the host's pageReload. The host must be MainActivity, because onCreate casts getActivity to it.
 */
package com.telleria.zkgj;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telleria.zkgj.components.Loading;

public class PreloadFragment extends Fragment {

    /**
     * Set in onCreate and used in onCreateView, so onCreate must run first.
     */
    private MainActivity context;
    private ImageView imageView;
    private Button button;
    private TextView textView;
    private Loading loading;
    public interface PreLoadConnect {
        void showNetError();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取宿主Activity的引用
        context = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preload, container, false);
        imageView = view.findViewById(R.id.net_error);
        button = view.findViewById(R.id.net_reload);
        textView = view.findViewById(R.id.tips);
        loading = view.findViewById(R.id.loading_view);
        // At first only the loading view and tips are visible; the error image and button start
        // hidden.
        imageView.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                button.setVisibility(View.INVISIBLE);
                // 刷新页面
                context.pageReload();
            }
        });
        // 防止网络连接失败, 但是开屏广告展示时, 没有出现网络错误  界面的回调函数没有执行
        // 此时在首次用户运营完成,加载首页等待的过程中没有出现网络错误
        if (!context.netStatus) {
            // The netStatus check covers an error reported before this view existed.
            showNetError();
        }
        return view;
    }

    // 展示网络错误
    public void showNetError() {
        // Reverses the reload button's visibility changes. It uses views created in onCreateView,
        // so calling it before that throws NullPointerException.
        loading.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
    }

}
