/*
 * Shows the images named in the launching intent, one per ViewPager page, starting on the page
 * whose address equals the current extra. An anonymous PagerAdapter makes an ImageView for each
 * page the pager asks for and has Glide load that page's address into it. It removes the view when
 * the pager drops the page.
 */
package com.telleria.zkgj;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

// 图片预览: 每页一张, 左右滑动切换, 从 current 开始
public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
        String current = getIntent().getStringExtra("current");
        ViewPager pager = findViewById(R.id.preview_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page view
                // matches only its own key.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(PreviewActivity.this);
                container.addView(imageView);
                Glide.with(PreviewActivity.this).load(urls.get(position)).into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // indexOf is -1 when current is absent or not in the list, and max turns that into page 0.
        // With current b in [a, b, c], the pager opens on page 1.
        pager.setCurrentItem(Math.max(urls.indexOf(current), 0));
    }
}
