package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumImagesActivityTest {

    private static InfinitePagerAdapter slides(AlbumImagesActivity activity) {
        SliderLayout slider = (SliderLayout) activity.findViewById(R.id.sliderlayout);
        ViewPagerEx pager = (ViewPagerEx) slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        return (InfinitePagerAdapter) pager.getAdapter();
    }

    @Test
    public void showsTwentyImagesAPageAndViewMoreShowsTheRest() throws Exception {
        TestSupport.startBackend();
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_URL);
        Intent intent = new Intent().putExtra("albumurl", base + "api/album").putExtra("albumname", "Annual Day");
        AlbumImagesActivity activity = Robolectric.buildActivity(AlbumImagesActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> activity.loaded);

        assertEquals("Annual Day", activity.tvTitle.getText().toString());
        assertEquals(20, slides(activity).getRealCount());
        assertTrue(slides(activity).getRealAdapter().getSliderView(0).getUrl().endsWith("album-1.png"));
        assertEquals(View.VISIBLE, activity.btnViewMore.getVisibility());

        activity.btnViewMore.performClick();
        assertEquals(5, slides(activity).getRealCount());
        assertTrue(slides(activity).getRealAdapter().getSliderView(0).getUrl().endsWith("album-21.png"));
        assertEquals(View.GONE, activity.btnViewMore.getVisibility());
    }
}
