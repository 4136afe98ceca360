/*
 * Checks ModSetActivity's screen logic. Across its four pages, the tabs and indicator dots must
 * follow the current page whether a tab or the pager changes it. The swatch overlay opens from
 * img_select_5 and closes from either of two controls, and the back button finishes the screen. A
 * second test checks the background chosen from the stored typebg, that save writes the sliders
 * under keys prefixed with selectmodtype, and the icon uiHandler sets.
 */
package com.zh.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qc.xq.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ModSetActivityTest extends LightTestBase {

    private ModSetActivity open() {
        ModSetActivity a = Robolectric.buildActivity(ModSetActivity.class).setup().get();
        idle();
        return a;
    }

    private static void assertPage(ModSetActivity a, int page) {
        ViewGroup dots = (ViewGroup) a.findViewById(R.id.llayout);
        TextView[] tabs = {a.tv_mod1, a.tv_mod2, a.tv_mod3, a.tv_mod4};
        // Text colour of the selected tab.
        int on = a.getResources().getColor(R.color.tab_text);
        for (int i = 0; i < 4; i++) {
            // The current page's dot is disabled, and its tab alone takes that colour.
            assertEquals(i != page, dots.getChildAt(i).isEnabled());
            assertEquals(i == page, tabs[i].getCurrentTextColor() == on);
        }
    }

    @Test
    public void tabsPagesDotsSwatchOverlayAndBack() {
        ModSetActivity a = open();
        assertEquals(4, a.viewPager.getAdapter().getCount());
        assertPage(a, 0);
        a.tv_mod3.performClick();
        idle();
        assertEquals(2, a.viewPager.getCurrentItem());
        assertPage(a, 2);
        // Changing page through the pager must update tabs and dots just as a tab click does.
        a.viewPager.setCurrentItem(3, false);
        idle();
        assertPage(a, 3);
        a.img_select_5.performClick();
        assertEquals(View.VISIBLE, a.rel_select.getVisibility());
        a.tv_select.performClick();
        assertEquals(View.GONE, a.rel_select.getVisibility());
        a.img_select_5.performClick();
        // img_x closes the overlay just as tv_select does.
        a.img_x.performClick();
        assertEquals(View.GONE, a.rel_select.getVisibility());
        a.img_back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backgroundFromTypebgAndSaveKeepsSliders() {
        app.setBG(3);
        ModSetActivity a = open();
        assertEquals(R.drawable.background_3, shadowOf(a.rel_math.getBackground()).getCreatedFromResId());
        // The typebg set by setBG is stored in the qx2 preferences.
        assertEquals(3, app.getSharedPreferences("qx2", 0).getInt("typebg", 0));
        app.selectmodtype = 2;
        a.seekbar_br.setProgress(40);
        a.seekbar_speed.setProgress(70);
        // With selectmodtype 2, save stores brightness and speed under 2br and 2sp.
        a.save();
        assertEquals(40, app.settings.getInt("2br", -1));
        assertEquals(70, app.settings.getInt("2sp", -1));
        a.uiHandler.sendEmptyMessage(0);
        idle();
        // Message 0 switches the save button to ic_del.
        assertEquals(R.drawable.ic_del, shadowOf(a.img_save.getDrawable()).getCreatedFromResId());
        // a typebg past the backgrounds keeps the layout's own background
        app.setBG(9);
        assertNull(open().rel_math.getBackground());
    }
}
