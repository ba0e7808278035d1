/*
 * Coordinates loading, caching and display of promotions. Loads are registered in pendingRequests
 * under their request key before being enqueued on RequestQueue. The bus callbacks at the end
 * remove them on success, failure or absence, and scheduleRequest and requestMultiPromotions
 * consult this map to avoid duplicate loads. A finished single-promotion load is gzipped into the
 * breakpoint cache, and its images may be prefetched. Depending on its load type, it is then
 * shown, set up as a dock or applied as a dock update. Network and disk work runs through
 * TaskExecutor.execute, while view and activity work is handed to TaskExecutor.post.
 */
package com.quaderia.sdk.internal.promo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.squareup.otto.Subscribe;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.LoadMultiPromotionTask;
import com.quaderia.sdk.internal.network.tasks.LoadPromotionTask;
import com.quaderia.sdk.internal.network.tasks.PresentPromotionTask;
import com.quaderia.sdk.internal.network.tasks.PromotionClickTask;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.promo.dock.PromotionDockLayoutListener;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.Placeholder;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.utils.UrlProvider;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.internal.views.DockBackground;
import com.quaderia.sdk.internal.views.DockView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class PromotionLoader {

    /**
     * Maps request keys to in-flight LoadPromotionTask or LoadMultiPromotionTask objects. It is
     * concurrent since it is read and changed both from bus callbacks and from executor runnables,
     * and only scheduleRequest holds a lock while doing so.
     */
    protected Map pendingRequests = new ConcurrentHashMap();
    /**
     * Read by DockLoadRunnable; when false, dock loads skip the cache and go straight to the
     * server as a single type 3 load.
     */
    public boolean useCache = true;

    public PromotionLoader() {
        // Registration is what routes load results to the @Subscribe methods below. Without it, no
        // entry in pendingRequests would be removed after a load ends, apart from explicit
        // removeRequest calls.
        BusHolder.getBus().register(this);
    }

    /**
     * Returns the cached breakpoint or null. A cached hit is marked fromCache, which setupDock later
     * reads when deciding whether to refresh the recommended-apps count.
     */
    public static Breakpoint getBreakpoint(Activity activity, String breakpointName) {
        PromotionCache.getInstance();
        Breakpoint p = PromotionCache.loadBreakpoint(activity, breakpointName);
        if (p != null) {
            p.fromCache = true;
            return p;
        }
        return null;
    }

    public final void scheduleRequest(final Activity activity, final LoadPromotionTask task) {

        // Posted on the caller's thread before anything else, so the event fires even when the
        // request is later dropped or merged.
        BusHolder.getBus().post(new Tracker.EventNameHolder(task.breakpoint));

        // Held weakly so the queued runnable does not keep a finished activity alive; a collected
        // activity drops the request.
        final WeakReference activityRef = new WeakReference(activity);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Locking on the loader makes the lookup and the put one step among scheduling
                // runnables, so two tasks with the same key cannot both be enqueued.
                synchronized (PromotionLoader.this) {
                    if (activityRef.get() == null)
                        return;

                    final LoadPromotionTask scheduled = (LoadPromotionTask) pendingRequests.get(task.getKey());
                    if (scheduled != null) {
                        // A second task with the same key only changes the queued task's type; for
                        // example, a type 3 load followed by a type 4 one sends one request, now
                        // carrying type 4.
                        scheduled.type = task.type;
                        StringBuilder stringbuilder = new StringBuilder("Request already scheduled. Load reason for request ");
                        stringbuilder.append(task.getKey());
                        stringbuilder.append(" changed from ");
                        stringbuilder.append(scheduled.type);
                        stringbuilder.append(" to ");
                        stringbuilder.append(task.type);

                    } else {
                        // Put first, so a fast result's removal cannot come before it.
                        pendingRequests.put(task.getKey(), task);
                        RequestQueue.getInstance().enqueue(task);
                    }
                }
            }
        });
    }

    /**
     * allowUnspecified becomes the runnable's forced flag, which skips the frequency roll and
     * queues the reload as type 4 rather than 1.
     */
    public final void showPromotion(Activity activity, Breakpoint breakpoint, boolean allowUnspecified) {
        TaskExecutor.getInstance().execute(new PresentPromotionRunnable(this, breakpoint, allowUnspecified, activity));
    }

    final void setupDock(final Breakpoint breakpoint, final Activity activity) {

        // Requires breakpoint.settings to be non-null; the dock's frequency roll is never forced.
        BreakpointSettings settings = breakpoint.settings;
        new Placeholder();

        if (shouldSkipByChance(settings.frequency, false))
            return;

        final WeakReference activityRef = new WeakReference(activity);
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public final void run() {
                // The activity may be gone by the time the posted runnable runs; in that case
                // nothing is touched.
                Activity currentActivity = (Activity) activityRef.get();
                if (currentActivity == null)
                    return;
                SdkCore.getInstance();
                DockManager dockManager = SdkCore.getDockManager();
                PromotionDock dock = dockManager.getDock(currentActivity);
                Promotion promotion = breakpoint.promotion;
                // Only grid and recommended-apps promotions can fill a dock, and the activity must
                // already have a dock from DockManager.
                if (dock == null
                        || !(promotion instanceof GridPromotion) && !(promotion instanceof RecommendedAppsPromotion)) {
                    Log.e("ExampleSdk.PromotionDockManager", "This promotion cannot have a promotion dock!");

                } else {
                    // A dock that already holds a breakpoint is left unchanged, but the
                    // recommended-apps count check below still runs.
                    if (dock.breakpoint != null) {
                        Log.e("ExampleSdk.PromotionDock", "When updating a promotion dock use update instead of setup.");
                    } else {
                        dock.breakpoint = breakpoint;
                        dock.setPromotion(breakpoint.promotion);
                        // Views are only built for a dock not yet visible; an already visible dock
                        // keeps its banner and just receives the new promotion via setPromotion.
                        if (!dock.visible) {
                            assert dock.breakpoint != null;
                            dock.visible = true;
                            Promotion dockPromotion = dock.breakpoint.promotion;
                            Context context = currentActivity.getApplicationContext();
                            // Badge colours are only taken from a recommended-apps promotion; grid
                            // promotions pass 0 for both.
                            NotificationBanner.BannerViews inclusion = NotificationBanner.createBannerStyled(context,
                                    dock.text, dock.textColor, dock.backgroundColor, dock.bannerHeightDp, true,
                                    dockPromotion instanceof RecommendedAppsPromotion, true, dock.atTop,
                                    dockPromotion instanceof RecommendedAppsPromotion ? ((RecommendedAppsPromotion) dockPromotion).badgeBackgroundColor : 0,
                                    dockPromotion instanceof RecommendedAppsPromotion ? ((RecommendedAppsPromotion) dockPromotion).badgeTextColor : 0);
                            if (UiUtils.isTablet(context) && !(dockPromotion instanceof RecommendedAppsPromotion))
                                dock.roundCorners(inclusion.root, dock.backgroundColor);
                            DockBackground dockbackground = (DockBackground) inclusion.clickArea.getBackground();
                            dockbackground.atBottom = !dock.atTop;
                            dockbackground.invalidateSelf();
                            if (dock.image != null) {
                                inclusion.iconView.setImageBitmap(null);
                                PromotionDock.loadImage(context, inclusion.iconView, dock.image);
                            }
                            dock.views = inclusion;
                            dock.views.root.setOnTouchListener(dock.touchListener);
                            // offsetApplied is cleared for windows with FLAG_FULLSCREEN and left
                            // as it was otherwise.
                            if ((currentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                dock.offsetApplied = false;
                            dock.statusBarOffset = dock.atTop ? UiUtils.getStatusBarHeight(currentActivity) : 0;
                            SdkCore.getInstance();
                            Map pendingDocks = SdkCore.getDockManager().pendingDocks;
                            String dockKey = DockManager.buildDockKey(currentActivity) + dock.placementId;
                            // The shown time is recorded under the activity key plus placementId
                            // unless that pending entry is explicitly false; a missing entry
                            // counts as shown.
                            if (!pendingDocks.containsKey(dockKey) || (Boolean) pendingDocks.get(dockKey)) {
                                long shownTime = System.currentTimeMillis();
                                SdkCore.getInstance();
                                SdkCore.getDockManager().shownTimes.put(dockKey, shownTime);
                            }
                            // If layout has already happened the dock is shown now; otherwise a
                            // PromotionDockLayoutListener is registered on the decor view below
                            // instead.
                            if (dock.layoutReady)
                                dock.show(currentActivity);
                            FrameLayout layout = (FrameLayout) currentActivity.getWindow().getDecorView()
                                    .findViewById(android.R.id.content);
                            // The DockView receives the same activity-plus-placement key used for
                            // the shown time above.
                            DockView dockView = new DockView(currentActivity.getApplicationContext(), currentActivity, dockKey);
                            dockView.setId(UiUtils.generateViewId());
                            layout.addView(dockView);
                            if (!dock.layoutReady) {
                                currentActivity.getWindow().getDecorView().getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new PromotionDockLayoutListener(dock, currentActivity));
                            }

                            // Every new dock is first hidden with a zero-length animateOut. A dock
                            // already flagged shown then animates in with its pending animation.
                            if (dock.shown) {
                                dock.animateOut(dock.views.root, 0);
                                dock.animateIn(dock.views.root, dock.pendingAnimation);
                            } else
                                dock.animateOut(dock.views.root, 0);
                        }
                    }

                    String breakpointKey = DockManager.buildDockKey(currentActivity) + breakpoint.name;
                    // A missing pending entry counts as true, the same default used for the shown
                    // time above.
                    boolean pending = dockManager.pendingDocks.containsKey(breakpointKey)
                            ? ((Boolean) dockManager.pendingDocks.get(breakpointKey)).booleanValue() : true;
                    // Example: a cached breakpoint with no pending entry gives fromCache true and
                    // pending true, so there is no refresh. A breakpoint not marked fromCache, or
                    // one whose pending entry is false, refreshes the count.
                    if (promotion instanceof RecommendedAppsPromotion && (!breakpoint.fromCache || !pending))
                        dock.refreshCount(false);
                }
            }
        });
    }

    public final void cancelPendingRequests() {
        // Iterating a ConcurrentHashMap is weakly consistent, so entries added or removed by other
        // threads during the loop do not throw.
        for (Map.Entry entry : (Set<Map.Entry>) pendingRequests.entrySet()) {
            Object request = entry.getValue();
            if (request instanceof LoadPromotionTask) {
                LoadPromotionTask loadpromotiontask = (LoadPromotionTask) request;
                // dock loads keep running
                if (loadpromotiontask.type == 4
                        || loadpromotiontask.type == 3)
                    continue;
            } else if (request instanceof LoadMultiPromotionTask) {
                // Multi-promotion loads are always left running.
                continue;
            }

            // Entries of any other NetworkRequest type are cancelled too; cancelled entries stay
            // in pendingRequests, as nothing here removes them.
            RequestQueue.getInstance().cancel((NetworkRequest) entry.getValue());
        }

    }


    /**
     * Enqueues a presentation report from the executor thread. trackingList is passed through
     * unchanged.
     */
    public final void reportPresentation(final Breakpoint breakpoint, final long presentedTime, final Set trackingList) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Every field is read from the breakpoint when the runnable runs, not when
                // reportPresentation is called.
                PresentPromotionTask task = new PresentPromotionTask(breakpoint.name, breakpoint.promotion, breakpoint.fromCache, presentedTime, trackingList);
                RequestQueue.getInstance().enqueue(task);
            }
        });
    }

    /**
     * Builds and enqueues the click report on the executor so the caller's thread does no request
     * work; every argument is passed to the task unchanged.
     */
    public final void reportGridClick(final String name, final GridPromotion promotion,
                                           final boolean cache, final long presentedTime, final boolean installed,
                                           final int position, final String tracking) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                PromotionClickTask ct = new PromotionClickTask(name, promotion, cache, presentedTime, installed, position, tracking);
                RequestQueue.getInstance().enqueue(ct);
            }
        });
    }

    public final void removeRequest(String key) {
        pendingRequests.remove(key);
    }

    public final void requestMultiPromotions(final Context context, final Map requests) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Stays null when requests is null; a null map then passes the empty check below
                // and is sent as is.
                Map filteredRequests = null;
                if (requests != null) {
                    Map outstanding = PromotionLoader.this.pendingRequests;
                    filteredRequests = new HashMap();
                    // While a task is pending under the key load_multi_promotion, every name is
                    // dropped, so the whole batch is skipped.
                    if (!outstanding.containsKey("load_multi_promotion")) {
                        for (Map.Entry entry : (Set<Map.Entry>) requests.entrySet()) {
                            // Example: with {home} in an in-flight multi task, requests {home: 1,
                            // _default: 1} are cut to {_default: 1}; in-flight single loads are
                            // not checked.
                            if (!isBreakpointRequested((String) entry.getKey(), outstanding))
                                filteredRequests.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                if (filteredRequests != null && filteredRequests.size() == 0)
                    return;
                LoadMultiPromotionTask task = new LoadMultiPromotionTask(UrlProvider.getInstance().coreUrl, context, filteredRequests);
                pendingRequests.put(task.getKey(), task);
                RequestQueue.getInstance().enqueue(task);
            }
        });
    }

    /**
     * Collects cached breakpoint names to reload as type 1, by file name in the breakpoints
     * directory. It picks unreadable files, files without settings, and those with both
     * checkForContentHashMatchOnPresent and reloadOnPresent whose hash equals the given one
     * ignoring case. Example: hash "abc" matches a cached "ABC"; a cached breakpoint with only
     * reloadOnPresent is skipped.
     */
    static Map findCachedBreakpoints(Activity activity, String hash) {
        PromotionCache.getInstance();
        Breakpoint breakpoint;

        HashMap result = new HashMap();

        for (String name : PromotionCache.getBreakpointsDir(activity).list()) {
            breakpoint = PromotionCache.loadBreakpoint(activity, name);
            if (breakpoint == null) {
                result.put(name, 1);
                continue;
            }
            BreakpointSettings breakpointsettings;
            if ((breakpointsettings = breakpoint.settings) == null) {
                result.put(name, 1);
            } else if (breakpointsettings.checkForContentHashMatchOnPresent
                    && breakpointsettings.reloadOnPresent) {
                if (breakpointsettings.hash.equalsIgnoreCase(hash)) {
                    result.put(name, 1);
                }
            }
        }
        return result;
    }


    static boolean shouldSkipByChance(float frequency, boolean allowUnspecified) {
        // Rolls Math.random(), which lies in [0, 1), against the frequency: at 0.25, about three
        // presentations in four are skipped. A frequency of exactly 1, or allowUnspecified, never
        // skips, and any frequency above 1 never skips either.
        return frequency != 1.0F && !allowUnspecified ? Math.random() > frequency : false;
    }

    /**
     * Tries the named breakpoint, then _default, then _default_grid, accepting the first two only
     * when they hold a grid or recommended-apps promotion; _default_grid is returned whatever it
     * holds, or null. Names are added as type 1 to outstandingRequests when unusable (the named
     * one) or absent (the defaults), and nothing is added when the map is null. Example: with only
     * _default_grid cached, a lookup for home returns it and adds home and _default.
     */
    public static Breakpoint findDockBreakpoint(Activity activity, String breakpoint, Map outstandingRequests) {
        Breakpoint result = getBreakpoint(activity, breakpoint);
        if (result != null && (result.promotion instanceof GridPromotion || result.promotion instanceof RecommendedAppsPromotion))
            return result;
        if (outstandingRequests != null) {
            outstandingRequests.put(breakpoint, Integer.valueOf(1));
        }
        result = getBreakpoint(activity, "_default");
        if (result == null || !(result.promotion instanceof GridPromotion) && !(result.promotion instanceof RecommendedAppsPromotion)) {
            if (result == null && outstandingRequests != null)
                outstandingRequests.put("_default", Integer.valueOf(1));
            result = getBreakpoint(activity, "_default_grid");
        }

        if (result == null && outstandingRequests != null) {
            outstandingRequests.put("_default_grid", 1);
            return result;
        }

        return result;
    }

    /**
     * Only multi-promotion tasks are searched, by their breakpointLoadTypes keys; a name with a
     * pending single LoadPromotionTask counts as not requested.
     */
    static boolean isBreakpointRequested(String breakpoint, Map pendingRequests) {
        Map.Entry entry;
        for (Object o : pendingRequests.entrySet()) {
            entry = (Map.Entry) o;
            if ((entry.getValue() instanceof LoadMultiPromotionTask)) {
                Map loadTypes;
                if ((loadTypes = ((LoadMultiPromotionTask) entry.getValue()).breakpointLoadTypes) != null && loadTypes.containsKey(breakpoint)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Subscribe
    public final void onPromotionLoaded(final Tracker.ViewState state) {
        // The entry is removed on the thread delivering the event, before any caching, so a new
        // load for the same key can be scheduled while this one is still being written.
        if (pendingRequests.containsKey(state.requestKey))
            pendingRequests.remove(state.requestKey);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Without a live context nothing is cached and nothing is shown.
                Context context = state.contextRef == null ? null : (Context) state.contextRef.get();
                if (context == null)
                    return;

                //Cache the promotion
                PromotionCache.getInstance();
                // Load type 2 results are not written to the cache.
                if (state.loadType != 2) {
                    String breakpointName = state.breakpointName;
                    String settingsJson = state.settingsJson;
                    String promotionJson = state.promotionJson;
                    try {
                        // settings and promotion are stored as JSON strings inside the object, and
                        // an empty one is left out; the file is named after the breakpoint and
                        // overwrites any earlier copy.
                        JSONObject jsonobject = new JSONObject();
                        jsonobject.put("name", breakpointName);
                        if (!TextUtils.isEmpty(settingsJson))
                            jsonobject.put("settings", settingsJson);
                        if (!TextUtils.isEmpty(promotionJson))
                            jsonobject.put("promotion", promotionJson);

                        File file = new File(PromotionCache.getBreakpointsDir(context), breakpointName);
                        GZIPOutputStream gzipoutputstream = new GZIPOutputStream(new FileOutputStream(file));
                        try {
                            gzipoutputstream.write(jsonobject.toString().getBytes("UTF-8"));
                        } finally {
                            gzipoutputstream.close();
                        }
                    } catch (JSONException e) {
                        // A failed write is only logged; image prefetching and display below still
                        // go ahead.
                        Log.e("ExampleSdk.PromotionCache", (new StringBuilder("Failed to cache breakpoint ")).append(breakpointName).toString(), e);
                    } catch (IOException e) {
                        Log.e("ExampleSdk.PromotionCache", (new StringBuilder("Failed to cache breakpoint ")).append(breakpointName).toString(), e);
                    }
                    //Cache promotion images
                    String settings = state.settingsJson;
                    String detail = state.promotionJson;
                    // Images are prefetched only when both JSON strings are present and the
                    // settings ask for cached resources.
                    if (!TextUtils.isEmpty(settings) && !TextUtils.isEmpty(detail) && (new BreakpointSettings(settings)).cacheResources) {
                        Promotion p = Promotion.create(detail);
                        PromotionCache.getInstance();
                        ArrayList imageRequests = new ArrayList();
                        if (p instanceof InterstitialPromotion) {
                            InterstitialPromotion promotion = (InterstitialPromotion) p;
                            // The icon is requested as a square of 60 scaled by the display
                            // density, fitted inside it.
                            int iconSize = UiUtils.scaleInt(60, context.getResources().getDisplayMetrics().density);

                            PromotionImage icon = promotion.icon;
                            if (icon != null)
                                imageRequests.add(new ImageDisplayRequest(PromotionCache.toGlowImageRequest(icon), iconSize, iconSize,
                                        ImageScaleType.FIT));

                            int[] screenSize = UiUtils.getScreenSize(context);

                            List list = promotion.getScreenshots(1);
                            if (list.size() > 0) {
                                PromotionImage promotionImage = (PromotionImage) list.get(0);
                                ImageRequest request;
                                if (promotionImage.resizable)
                                    request = (new ImageRequest.Builder(promotionImage.url, promotionImage.width, promotionImage.height)).scale(promotionImage.scale).build();
                                else
                                    request = (new ImageRequest.Builder(promotionImage.url)).build();
                                // The first screenshot list is cropped to the screen's own size;
                                // the second below swaps the two dimensions.
                                imageRequests.add(new ImageDisplayRequest(request, screenSize[0], screenSize[1],
                                        ImageScaleType.CROP));
                            }
                            list = promotion.getScreenshots(2);
                            if (list.size() > 0) {
                                PromotionImage landscapeImage = (PromotionImage) list.get(0);
                                imageRequests.add(new ImageDisplayRequest(PromotionCache.toGlowImageRequest(landscapeImage), screenSize[1], screenSize[0],
                                        ImageScaleType.CROP));
                            }
                        } else if (p instanceof GridPromotion)
                            PromotionCache.addGridImages(context, (GridPromotion) p, imageRequests);
                        else if (p instanceof RecommendedAppsPromotion)
                            PromotionCache.addRecommendedAppImages(context, (RecommendedAppsPromotion) p, imageRequests);
                        // Grid and recommended-apps images are added by PromotionCache helpers;
                        // any other promotion type adds none, leaving an empty list.
                        ImageLoaderHolder.getImageLoader().loadAll(imageRequests);
                    }
                }

                //Show or update promotion
                if (state.loadType != 0 && state.loadType != 3 && state.loadType != 4)
                    return;
                // Reaching this point means type 0, 3 or 4; a type 1 load ended above after
                // caching, and type 2 did neither.
                Activity activity = state.activityRef == null ? null : (Activity) state.activityRef.get();
                if (activity == null) {
                    return;
                }


                // The breakpoint is rebuilt from the received JSON rather than read back from the
                // cache file, so a failed cache write does not stop display.
                BreakpointSettings breakpointsettings = new BreakpointSettings(state.settingsJson);
                Promotion promotion = Promotion.create(state.promotionJson);
                Breakpoint breakpoint = new Breakpoint(state.breakpointName, breakpointsettings, promotion);
                switch (state.loadType) {
                    case 0:
                        StringBuilder stringbuilder = new StringBuilder("Showing promotion [");
                        stringbuilder.append(breakpoint.name);
                        stringbuilder.append("] ...");

                        // Type 0 presents unforced, so the frequency roll applies and the
                        // follow-up reload uses type 1.
                        showPromotion(activity, breakpoint, false);
                        break;
                    case 3:
                        //Show promotion dock
                        StringBuilder stringbuilder1 = new StringBuilder("Dock promotion [");
                        stringbuilder1.append(breakpoint.name);
                        stringbuilder1.append("] loaded.");
                        setupDock(breakpoint, activity);
                        break;
                    case 4:
                        //Update promotion dock
                        StringBuilder stringbuilder2 = new StringBuilder("Dock promotion [");
                        stringbuilder2.append(breakpoint.name);
                        stringbuilder2.append("] updated.");
                        // Posted so DockUpdateRunnable runs where setupDock's view work runs.
                        TaskExecutor.getInstance().post(new DockUpdateRunnable(PromotionLoader.this, activity, breakpoint));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Subscribe
    public final void onMultiPromotionsLoaded(Tracker.Callback load) {
        if (pendingRequests.containsKey(load.name))
            pendingRequests.remove(load.name);

        Activity activity = load.owner == null ? null : (Activity) load.owner.get();
        if (activity == null) return;

        // On the first multi-promotion result with a live owner activity, the cache_breakpoints
        // preference (default true) is turned off; later results find it false and write nothing.
        if (PreferencesProvider.getPreferences(activity).getBoolean("cache_breakpoints", true)) {
            SharedPreferences sp = PreferencesProvider.getPreferences(activity);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("cache_breakpoints", false);
            editor.apply();
        }
    }

    @Subscribe
    public final void onPromotionLoadFailed(Tracker.ViewHolder lf) {
        // Clearing the entry lets a later scheduleRequest for this key enqueue a fresh task
        // instead of only updating the type of a stale one.
        pendingRequests.remove(lf.key);
        StringBuilder stringbuilder = new StringBuilder("Promotion [");
        stringbuilder.append(lf.key);
        stringbuilder.append("] could not be loaded, network down.");
        stringbuilder = new StringBuilder("Promotion load failed with status ");
        stringbuilder.append(lf.count);
        stringbuilder.append(" clearing outstanding request...");

        stringbuilder = new StringBuilder("Message: ");
        stringbuilder.append(lf.value);
    }

    @Subscribe
    public final void onPromotionNotAvailable(Tracker.ScopedHolder load) {
        // As with a failure, without removal every later scheduleRequest for this key would find
        // the stale entry and be merged into it instead of sent.
        pendingRequests.remove(load.key);
        StringBuilder stringbuilder = new StringBuilder("No promotion for [");
        stringbuilder.append(load.key);
        stringbuilder.append("] available on server.");
        stringbuilder = new StringBuilder();
        stringbuilder.append(load.key);
        stringbuilder.append(" not available, clearing outstanding request...");
    }


}
