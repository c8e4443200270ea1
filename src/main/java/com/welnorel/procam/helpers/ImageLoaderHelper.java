/*
 * Configures Universal Image Loader for the app: a cache path helper, a loader configuration with
 * a small memory cache and an unlimited disc cache, default display options, and a helper that
 * initialises the shared ImageLoader instance. getImageLoader ties these together by building the
 * configuration and passing it to the singleton.
 */
package com.welnorel.procam.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.welnorel.procam.R;
import com.welnorel.procam.utils.Logi;

import java.io.File;

/**
 * UIL 配置工具类
 * 1、内存以及磁盘缓存
 */
public class ImageLoaderHelper {
    /**
     * Cleared by getConfiguration when free memory is low; nothing in this class sets it back to
     * true.
     */
    private static boolean use_mem_cache = true;

    public static String getCacheDir(Context context) {
        String path = "";
        boolean sdCardWritable = Environment.getExternalStorageState()
                .equals("removed");
        if (sdCardWritable) {
        }

        // Whatever the storage state, the path lies in the app's private files directory:
        // getFileStreamPath("img_cache") with "/HDCamCache/img_cache" appended.
        path = context.getFileStreamPath("img_cache").getAbsolutePath()
                + "/HDCamCache/img_cache";

        // /data/data/包名/files/img_cache/HDCamCache/img_cache
        Logi.e("ImageLoaderHelper", "ImageLoaderHelper" + context.getFileStreamPath("img_cache"));

        return path;
    }

    /**
     * UIL配置类
     */
    public static ImageLoaderConfiguration getConfiguration(Context context) {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, and dividing by 1048576 gives MiB, so 80 MiB free clears the flag
        // and 150 MiB does not.
        if (mi.availMem / 1048576L < 100) {
            use_mem_cache = false;
        }

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

        // The disc cache folder is placed under the app's own cache directory and has no size
        // limit.
        File cachepath = StorageUtils.getOwnCacheDirectory(context, "/HDCamCache/img_cache");
        // 设置线程数量
        config.threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000)) // 2Mb
                .discCache(new UnlimitedDiscCache(cachepath)) // 自定义缓存路径
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple());

        return config.build();
    }

    public static DisplayImageOptions getOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub) // 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.drawable.ic_empty) // image连接地址为空时
                .showImageOnFail(R.drawable.ic_error) // image加载失败
                .cacheInMemory() // 加载图片时会在内存中加载缓存
                .cacheOnDisc() // 加载图片时会在磁盘中加载缓存
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    /**
     * Builds a fresh configuration, reading memory info again, on every call.
     */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = getConfiguration(context);
        imageLoader.init(config);
        return imageLoader;
    }

}
