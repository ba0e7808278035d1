/*
 * Reads cached breakpoints from a "breakpoints" folder under the SDK cache directory, and builds
 * image display requests for promotions. Each breakpoint file is gzip-compressed JSON with a
 * required name, plus optional settings and promotion that are stored as nested JSON strings and
 * parsed from those strings. Both loaders return null when the file is absent or cannot be read or
 * parsed. The image helpers append ImageDisplayRequest entries to a list the caller supplies. They
 * turn each PromotionImage into an ImageRequest: resizable images carry width, height and scale,
 * and all others are fetched by URL alone.
 */
package com.quaderia.sdk.internal.promo;

import android.content.Context;
import android.util.Log;

import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.utils.GzipReader;
import com.quaderia.sdk.internal.utils.StoragePaths;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.tiles.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionCache {

    /**
     * Created eagerly; the field is package-visible and not final, so code in this package can
     * replace what getInstance returns.
     */
    static PromotionCache instance = new PromotionCache();

    public static PromotionCache getInstance() {
        return instance;
    }

    /**
     * Returns null for a missing file, an expired breakpoint, or any read or parse failure; a
     * missing "name" key throws JSONException and so also yields null.
     */
    public static Breakpoint loadBreakpoint(Context context, String breakpointName) {
        File file = new File(getBreakpointsDir(context), breakpointName);
        if (!file.exists()) {
            return null;
        }
        String content;
        JSONObject json;
        String name;
        BreakpointSettings settings;
        Promotion promotion;
        try {
            content = GzipReader.readGzipFile(file);
            json = new JSONObject(content);
            name = json.getString("name");
            settings = null;
            if (json.has("settings")) {
                settings = new BreakpointSettings(json.getString("settings"));
            }
            // A breakpoint without settings never expires here. With settings, expiry is checked
            // against the current epoch milliseconds: if cacheExpiration is 1000 and the time is
            // 1001, the file is deleted and null returned. The delete result is ignored, so a file
            // that survives is checked again on the next call.
            if (settings != null && System.currentTimeMillis() > settings.cacheExpiration) {
                // break point has expired
                file.delete();
                return null;
            }
            promotion = null;
            if (json.has("promotion")) {
                // When the key is absent the Breakpoint is built with a null promotion, so callers
                // must handle that.
                promotion = Promotion.create(json.getString("promotion"));
            }
            return new Breakpoint(name, settings, promotion);
        } catch (IOException ioex) {
            // Both failure paths log and return null, the same result as a missing file, so
            // callers cannot tell the cases apart.
            Log.e("Xplode.PromotionCache", "Failed to load breakpoint " + breakpointName + " from " + file, ioex);
            return null;
        } catch (JSONException jsonex) {
            Log.e("Xplode.PromotionCache", "Failed to load breakpoint " + breakpointName + "from " + file, jsonex);
            return null;
        }
    }

    /**
     * Reads the same file as loadBreakpoint but parses only the settings. It does no expiry check
     * and never deletes the file, so the settings of an expired breakpoint are still returned.
     */
    public static BreakpointSettings loadBreakpointSettings(Context context, String breakpointName) {
        File file;
        String content;
        JSONObject json;
        file = new File(getBreakpointsDir(context), breakpointName);
        if (!file.exists()) {
            return null;
        }

        try {
            content = GzipReader.readGzipFile(file);
            json = new JSONObject(content);
            if (!json.has("settings")) {
                return null;
            }
            return new BreakpointSettings(json.getString("settings"));
        } catch (IOException ioex) {
            Log.e("Xplode.PromotionCache", "Failed to load breakpoint settings for breakpoint " + breakpointName + "from " + file, ioex);
            return null;
        } catch (JSONException jsonex) {
            Log.e("Xplode.PromotionCache", "Failed to load breakpoint settings for breakpoint " + breakpointName + "from " + file, jsonex);
            return null;
        }
    }

    static void addRecommendedAppImages(Context context, RecommendedAppsPromotion promotion, List imageList) {
        float density = context.getResources().getDisplayMetrics().density;
        List recommendations = promotion.recommendations;
        // At most eight recommendations get an image; with twelve, only the first eight are added.
        int count = Math.min(recommendations.size(), 8);
        for (int i = 0; i < count; i++) {
            PromotionImage image = ((RecommendedAppsPromotion.RecommendedApp) recommendations.get(i)).image;
            ImageRequest request;
            // Resizable images keep the rounded flag, but unlike grid icons they get no glow.
            if (image.resizable) {

                ImageRequest.Builder builder = 
                    (new ImageRequest.Builder(
                        image.url, image.width, image.height)).scale(image.scale);
                builder.rounded = image.rounded;
                request = builder.build();
            } else {
                request = (new ImageRequest.Builder(
                    image.url)).build();
            }
            // Every card image targets 260 by 150, passed through UiUtils.scaleInt with the
            // display density, and is fitted rather than cropped.
            imageList.add(new ImageDisplayRequest(request, UiUtils.scaleInt(260, density), UiUtils.scaleInt(150,
                density), ImageScaleType.FIT));
        }

    }

    /* package */ static void addGridImages(Context context, GridPromotion promotion, List imageList) {
        // Requests are appended in a fixed order: product icon, background 2, background 1, top
        // icon, then product icons. Each of the first four is skipped when null.
        int thumbwidth = ViewUtils.getThumbnailSize(context);
        PromotionImage image = promotion.productIcon;
        if (image != null) {
            imageList.add(new ImageDisplayRequest(toGlowImageRequest(image), thumbwidth, thumbwidth,
                ImageScaleType.FIT));
        }
        image = promotion.pickBackground(2);
        if (image != null) {
            int size[] = UiUtils.getScreenSize(context);
            imageList.add(new ImageDisplayRequest(toImageRequest(image), size[0], size[1],
                ImageScaleType.CROP));
        }
        image = promotion.pickBackground(1);
        if (image != null) {
            int size1[] = UiUtils.getScreenSize(context);
            // This background gets the same screen size array as the one above, with its two
            // entries swapped.
            imageList.add(new ImageDisplayRequest(toImageRequest(image), size1[1], size1[0],
                ImageScaleType.CROP));
        }
        image = promotion.topIcon;
        if (image != null) {
            int icon_size = NotificationBanner.getIconSize(context);
            imageList.add(new ImageDisplayRequest(toGlowImageRequest(image), icon_size, icon_size,
                ImageScaleType.FIT));
        }
        List products = promotion.products;
        int count;
        {
            // Caps product icons at ten; with four products, four requests are added.
            count = Math.min(products.size(), 10);
            for (int i = 0; i < count; i++) {
                image = ((com.quaderia.sdk.internal.promo.model.GridPromotion.GridApp) products.get(i)).icon;
                imageList.add(new ImageDisplayRequest(toGlowImageRequest(image), thumbwidth, thumbwidth,
                    ImageScaleType.FIT));
            }

            return;
        }
    }

    /* package */ static ImageRequest toGlowImageRequest(PromotionImage image) {
        // Glow is set only on resizable images; a non-resizable image is requested by URL with no
        // glow.
        ImageRequest request;
        if (image.resizable) {
            ImageRequest.Builder builder = (new ImageRequest.Builder(image.url, image.width, image.height)).scale(image.scale);
            builder.glow = true;
            request = builder.build();
        } else {
            request = (new ImageRequest.Builder(image.url)).build();
        }
        return request;
    }

    /**
     * Same as toGlowImageRequest but with neither glow nor rounding, used for full-screen
     * backgrounds.
     */
    private static ImageRequest toImageRequest(PromotionImage image) {
        ImageRequest request;
        if (image.resizable) {
            request = (new ImageRequest.Builder(image.url,
                image.width, image.height)).scale(image.scale).build();
        } else {
            request = (new ImageRequest.Builder(
                image.url)).build();
        }
        return request;
    }

    public static File getBreakpointsDir(Context context) {
        File file;
        // Both loaders build their file path from this folder, so calling either one creates the
        // folder if it is missing.
        file = new File(StoragePaths.getXplCacheDir(context), "breakpoints");
        if (!file.exists()) {
            // The mkdirs result is ignored; if creation fails, the loaders find no file and return
            // null.
            file.mkdirs();
        }
        return file;
    }
}
