package com.quaderia.sdk.internal.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.views.CirclePageIndicator;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.internal.views.tiles.TileGrid;
import com.quaderia.sdk.internal.views.tiles.ViewUtils;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridPromotionTest extends SdkTestSupport {

    @Test
    public void showPromotionOpensTheGridWithTheFeaturedProductAndPagedTiles() throws Exception {
        ExampleHostActivity hostActivity = startHost();
        Xplode.showPromotion(hostActivity, "grid_bp");
        waitFor("PromotionActivity started", () -> shadowOf(hostActivity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        PromotionActivity promo = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        View root = promo.getWindow().getDecorView();

        assertNotNull(find(root, TextView.class, "Dragon Harbor"));
        assertEquals("Play free", first(root, Button.class).getText().toString());
        assertEquals(4.7f, (float) ReflectionHelpers.getField(first(root, StarRatingView.class), "rating"), 0.001f);

        ViewPager pager = first(root, ViewPager.class);
        int perPage = ViewUtils.getColumnCount(promo, pager.getMeasuredWidth())
                * ViewUtils.getRowCount(promo, pager.getMeasuredHeight());
        int apps = 12;
        assertEquals((apps + perPage - 1) / perPage, pager.getAdapter().getCount());
        System.out.println("PAGER " + pager.getMeasuredWidth() + "x" + pager.getMeasuredHeight() + " perPage " + perPage + " pages " + pager.getAdapter().getCount() + " density " + promo.getResources().getDisplayMetrics().density);
        assertEquals(Math.min(perPage, apps), first(pager, TileGrid.class).getChildCount());

        CirclePageIndicator dots = first(root, CirclePageIndicator.class);
        pager.setCurrentItem(1);
        assertEquals(1, (int) ReflectionHelpers.getField(dots, "currentPage"));
    }

    static <T extends View> T first(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    static TextView find(View view, Class<? extends TextView> type, String text) {
        List<TextView> found = new ArrayList<>();
        collect(view, type, found);
        for (TextView t : found) {
            if (text.equals(t.getText().toString())) return t;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> void collect(View view, Class<? extends View> type, List<? super T> out) {
        if (type.isInstance(view)) out.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
