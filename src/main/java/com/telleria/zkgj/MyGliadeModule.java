/*
 * Registers an app-wide Glide module that turns off parsing of Glide modules from the manifest.
 */
package com.telleria.zkgj;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// 扩展模型必须加这个类
@GlideModule
public class MyGliadeModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        // 不再解析Manifest文件
        return false;
    }
}
