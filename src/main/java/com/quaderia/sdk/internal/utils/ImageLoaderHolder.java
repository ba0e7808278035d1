package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.os.ConditionVariable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequestLoader;
import com.quaderia.sdk.dependencies.imageloader.core.download.SdkImageDownloader;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;


/**
 * Holds the shared image loader setup. Callers that need the loader wait on initLock until any
 * background setup started here has finished.
 */
public final class ImageLoaderHolder {


    /**
     * Starts open, so getImageLoader never blocks when no background setup was ever started.
     */
    private static ConditionVariable initLock = new ConditionVariable(true);


    /**
     * Builds the configuration handed to the loader. Settings not given here keep the loader's
     * defaults.
     */
    public static ImageLoaderConfiguration createConfiguration(Context context) {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions displayOptions = optionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        configBuilder.writeDebugLogs();
        configBuilder.imageDownloader(new SdkImageDownloader(context));
        configBuilder.defaultDisplayImageOptions(displayOptions);
        // A positive limit here means the size-limited disk cache is used rather than the
        // unlimited one.
        configBuilder.diskCacheSize(10000000);
        // One eighth of Runtime.maxMemory is used for the memory cache. For example, 64 MB gives
        // 8 MB.
        configBuilder.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 8L));
        return configBuilder.build();
    }

    public static void initImageLoaderAsync(final Context context) {
        // Closes initLock before queuing the task, so a getImageLoader call made in between
        // already waits for it.
        if (!ImageLoader.getInstance().isInited()) {
            initLock.close();
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageLoader.getInstance().init(createConfiguration(context));
                    } finally {
                        // Reopened in finally, so waiters are released even if setup throws.
                        initLock.open();
                    }
                }
            });
        }
    }

    public static ImageRequestLoader getImageLoader() {
        // Waits while a background setup is pending and returns at once otherwise.
        initLock.block();
        return new ImageRequestLoader(ImageLoader.getInstance());
    }
}
