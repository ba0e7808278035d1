/*
 * Static helpers for Android views and screens: colour and size scaling, tablet detection by
 * smallest screen width, view id generation, and opening a store page or an installed app. Several
 * helpers switch on API level, calling the newer framework method where it exists and the
 * deprecated one otherwise. The only shared state is the id counter used by the id fallback below
 * API 17.
 */
package com.quaderia.sdk.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class UiUtils {

    /**
     * Only the HSV value, or brightness, is scaled, so hue and saturation stay the same. A
     * multiplier of 0.8 darkens the colour and 1.2 lightens it. HSVToColor is given no alpha, so
     * the result is fully opaque whatever the input alpha was.
     */
    public static int scaleColorBrightness(int color, float multiplier) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= multiplier;
        return Color.HSVToColor(hsv);
    }

    /**
     * The cast truncates toward zero, so 5 × 1.5 = 7.5 gives 7 and -5 × 1.5 gives -7.
     */
    public static int scaleInt(int value, float multiplier) {
        return (int)(value * multiplier);
    }

    /**
     * A device counts as a tablet when its smallest width is at least 480 dp.
     */
    public static boolean isTablet(Context context) {
        DeviceInfo.getInstance();
        int sw = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        }

        // Zero means the configuration gave no value, either below API 13 or because it was left
        // undefined. The shorter display side in pixels is then converted to dp. For example,
        // 720x1280 px at density 2.0 gives 360 dp, which is not a tablet.
        if (sw == 0) {
            DeviceInfo.DisplaySize size = DeviceInfo.getDisplaySize(context);
            sw = (int)(Math.min(size.width, size.height) /
                    context.getResources().getDisplayMetrics().density);
        }

        if (sw >= 480) {
            return true;
        }

        return false;
    }

    /**
     * The status bar height is taken as the top edge, in pixels, of the part of the window not
     * covered by system bars.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.top;
    }

    /**
     * Counter for the fallback below. It starts at 1 so that zero is never handed out as an id.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // The compare-and-set retries if another thread moved the counter between get and set,
            // so each caller gets a distinct value. Ids run from 1 to 0x00FFFFFF and then wrap
            // back to 1, and the value returned is the one before the increment.
            int result, newValue;
            do {
                result = idGenerator.get();
                newValue = result + 1;

                if (newValue > 0x00FFFFFF) {
                    newValue = 1;   //restart new id sequence
                }
            } while (!idGenerator.compareAndSet(result, newValue));
            return result;
        }
    }

    /**
     * The market details intent is the fallback. When canOpenStore succeeds, a non-empty storeUrl
     * replaces its data; otherwise the installed app's launch intent replaces it, and with both
     * empty nothing opens. If no activity resolves the final intent, the method returns without
     * starting anything.
     */
    public static void openStore(Context context, String bundle, String storeUrl){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + bundle));

        if (canOpenStore(context, bundle, storeUrl)) {
            //use the custom URL if provided
            if (!TextUtils.isEmpty(storeUrl)) {
                Uri uri = Uri.parse(storeUrl);
                intent.setData(uri);
            } else if (!TextUtils.isEmpty(bundle)) {
                PackageManager manager = context.getPackageManager();
                Intent launchApp = manager.getLaunchIntentForPackage(bundle);
                if (launchApp != null) {
                    intent = launchApp;
                }
            } else{ return; }
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(intent, 0) == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Returns true if intentUrl resolves to at least one default activity, or if bundle has a
     * launch intent, meaning the package is installed with a launcher entry.
     */
    public static boolean canOpenStore(Context context, String bundle, String intentUrl){
        PackageManager pkgManager = context.getPackageManager();

        //check if we can open the specific Intent
        if (intentUrl != null && intentUrl.length() > 0){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(intentUrl));

            List<ResolveInfo> resolved = pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolved.size() > 0){
                return true;
            }
        }

        //also check whether the app itself can be launched
        Intent launchIntent = pkgManager.getLaunchIntentForPackage(bundle);
        if (launchIntent != null)
            return true;

        return false;
    }

    /**
     * cornerRadii holds eight values, an x and a y radius for each corner, starting top-left and
     * going clockwise.
     */
    public static GradientDrawable createRoundedDrawable(int color, float[] cornerRadii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(cornerRadii);
        return drawable;
    }

    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        else
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Each axis is compared separately, and a move exactly equal to touchSlop still counts as
     * within. For example, moving from (0,0) to (8,3) with slop 8 is within, although the
     * straight-line distance is about 8.5.
     */
    public static boolean isWithinSlop(float startX, float endX, float startY, float endY, int touchSlop) {
        float diffX = Math.abs(startX - endX);
        float diffY = Math.abs(startY - endY);
        if (diffX > touchSlop || diffY > touchSlop) {
            return false;
        }
        return true;
    }

    /**
     * Returns {width, height} in pixels, using getSize from API 13 and the older getters before
     * that.
     */
    public static int[] getScreenSize(Context ctx) {
        WindowManager manager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        int size[] = new int[2];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point p = new Point();
            display.getSize(p);
            size[0] = p.x;
            size[1] = p.y;
        } else {
            size[0] = display.getWidth();
            size[1] = display.getHeight();
        }

        return size;
    }
}
