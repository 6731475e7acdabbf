/*
 * Glide configuration hook that puts Glide's disk cache in the app's internal cache directory,
 * capped at 62914560 bytes (60 × 1024 × 1024), and registers no extra components.
 */
package zalvirex.api;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class CustomCachingGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 60 MB internal disk cache
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 62914560));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
