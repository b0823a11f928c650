/*
 * Counts SECONDS seconds down on screen and, when the timer ends, calls runTimeEnd(true) on the
 * host activity. The host has to implement FragmentConnect, or the cast in onFinish fails.
 */
package com.telleria.zkgj;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

// 开屏页: 倒计时结束后通知宿主Activity
public class SplashFragment extends Fragment {

    private static final int SECONDS = 3;
    private CountDownTimer timer;

    public interface FragmentConnect {
        void runTimeEnd(Boolean b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        TextView count = view.findViewById(R.id.splash_count);
        count.setText(getString(R.string.splash_countdown, SECONDS));
        timer = new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 2400 ms shows 3, and 1001 ms
                // shows 2.
                count.setText(getString(R.string.splash_countdown, (int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                ((FragmentConnect) requireActivity()).runTimeEnd(true);
            }
        };
        timer.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops pending ticks and onFinish, so the host is not called after this view
        // is gone.
        timer.cancel();
    }
}
