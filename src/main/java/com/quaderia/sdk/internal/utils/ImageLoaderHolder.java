package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.os.ConditionVariable;

import com.quaderia.sdk.dependencies.a.a.a.b.a;
import com.quaderia.sdk.dependencies.a.a.a.b.b;
import com.quaderia.sdk.dependencies.a.b.d.c;
import com.quaderia.sdk.dependencies.a.b.d_2;
import com.quaderia.sdk.dependencies.a.b.e_2;
import com.quaderia.sdk.dependencies.a.b.j;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

import java.io.File;
import java.util.Comparator;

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
     * Builds the configuration handed to the loader. Builder fields still null get defaults below,
     * and fields already set keep their value.
     */
    public static e_2 createConfiguration(Context context) {
        com.quaderia.sdk.dependencies.a.b.c_2.a optionsBuilder = new com.quaderia.sdk.dependencies.a.b.c_2.a();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        com.quaderia.sdk.dependencies.a.b.c_2 displayOptions = optionsBuilder.a();

        e_2.a configBuilder = new e_2.a(context);
        configBuilder.t = true;
        configBuilder.q = new c(context);
        configBuilder.s = displayOptions;
        if (configBuilder.o != null) {
            com.quaderia.sdk.dependencies.a.c.d.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
        }
        // A positive limit here means the size-limited disk cache branch below is taken rather
        // than the unlimited one.
        configBuilder.l = 10000000L;

        if (configBuilder.c == null) {
            configBuilder.c = com.quaderia.sdk.dependencies.a.b.a_2.a(configBuilder.g, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.e = true;
        }
        if (configBuilder.d == null) {
            configBuilder.d = com.quaderia.sdk.dependencies.a.b.a_2.a(configBuilder.g, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.f = true;
        }

        if (configBuilder.o == null) {
            if (configBuilder.p == null) {
                configBuilder.p = new b();
            }
            a nameGenerator = configBuilder.p;
            long cacheSize = configBuilder.l;
            int fileCount = configBuilder.m;
            File cacheDir = com.quaderia.sdk.dependencies.a.c.g.a(configBuilder.b, false);
            File imagesDir = new File(cacheDir, "uil-images");
            // Falls back to the cache root when the "uil-images" subfolder neither exists nor can
            // be created.
            if (imagesDir.exists() || imagesDir.mkdir()) {
                cacheDir = imagesDir;
            }
            com.quaderia.sdk.dependencies.a.a.a.b_2 diskCache;
            // The unlimited cache is built only when both the size and file-count limits are zero
            // or less. Any positive limit selects the limited cache.
            if (cacheSize <= 0L && fileCount <= 0) {
                File alternateCacheDir = com.quaderia.sdk.dependencies.a.c.g.a(configBuilder.b, true);
                diskCache = new com.quaderia.sdk.dependencies.a.a.a.a.b(alternateCacheDir, cacheDir, nameGenerator);
            } else {
                File alternateCacheDir = com.quaderia.sdk.dependencies.a.c.g.a(configBuilder.b, true);
                File limitedDir = new File(alternateCacheDir, "uil-images");
                if (!limitedDir.exists() && !limitedDir.mkdir()) {
                    limitedDir = alternateCacheDir;
                }
                com.quaderia.sdk.dependencies.a.a.a.a.a.d limitedCache =
                        new com.quaderia.sdk.dependencies.a.a.a.a.a.d(limitedDir, nameGenerator, cacheSize, fileCount);
                limitedCache.c_3 = cacheDir;
                diskCache = limitedCache;
            }
            configBuilder.o = diskCache;
        }

        if (configBuilder.n == null) {
            int memoryCacheSize = configBuilder.k_2;
            // Zero means no size was given, so one eighth of Runtime.maxMemory is used. For
            // example, 64 MB gives 8 MB.
            if (memoryCacheSize == 0) {
                memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8L);
            }
            configBuilder.n = new com.quaderia.sdk.dependencies.a.a.b.a.b(memoryCacheSize);
        }
        // Wraps whatever memory cache was chosen above, so this must stay after the default is
        // filled in.
        if (configBuilder.i) {
            configBuilder.n = new com.quaderia.sdk.dependencies.a.a.b.a.a(configBuilder.n, new Comparator() {
                // compares cache keys by the part before their last underscore
                @Override
                public final int compare(Object first, Object second) {
                    String firstKey = (String) first;
                    String secondKey = (String) second;
                    // Every key must contain an underscore; otherwise lastIndexOf gives -1 and
                    // substring throws. For example, "img_100x100" and "img_200x200" compare
                    // equal.
                    return firstKey.substring(0, firstKey.lastIndexOf("_"))
                            .compareTo(secondKey.substring(0, secondKey.lastIndexOf("_")));
                }
            });
        }
        if (configBuilder.q == null) {
            configBuilder.q = new com.quaderia.sdk.dependencies.a.b.d.a_2(configBuilder.b);
        }
        if (configBuilder.r == null) {
            configBuilder.r = new com.quaderia.sdk.dependencies.a.b.b.a(configBuilder.t);
        }
        if (configBuilder.s == null) {
            configBuilder.s = new com.quaderia.sdk.dependencies.a.b.c_2.a().a();
        }
        return new e_2(configBuilder, (byte) 0);
    }

    public static void initImageLoaderAsync(final Context context) {
        // Closes initLock before queuing the task, so a getImageLoader call made in between
        // already waits for it.
        if (!j.c().a()) {
            initLock.close();
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((d_2) j.c()).a(createConfiguration(context));
                    } finally {
                        // Reopened in finally, so waiters are released even if setup throws.
                        initLock.open();
                    }
                }
            });
        }
    }

    public static j getImageLoader() {
        // Waits while a background setup is pending and returns at once otherwise.
        initLock.block();
        return j.c();
    }
}
