/*
 * Drives the photo album end to end under Robolectric. The main screen's album menu item yields an
 * intent, and the test builds AlbumImagesActivity from that intent against the test backend. It
 * then reads the slider's adapter to see which page of images is shown. It checks that the first
 * page has twenty slides, that the same page survives a stop and restart, and that View More
 * switches to the next page.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AlbumImagesActivityTest {

    /**
     * Reaches past SliderLayout to its inner ViewPagerEx by the library's own view id. The adapter
     * there is an InfinitePagerAdapter, whose getRealCount gives the true number of slides rather
     * than the looped page count.
     */
    private static InfinitePagerAdapter slides(AlbumImagesActivity activity) {
        SliderLayout slider = (SliderLayout) activity.findViewById(R.id.sliderlayout);
        ViewPagerEx pager = (ViewPagerEx) slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        return (InfinitePagerAdapter) pager.getAdapter();
    }

    @Test
    public void menuOpensAlbumTwentyAPageThatARestartKeepsAndViewMoreShowsTheRest() throws Exception {
        TestSupport.startBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_album));
        // The menu handler only asks for the activity to start; Robolectric records the intent
        // instead of launching it, so the test builds the activity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<AlbumImagesActivity> controller = Robolectric.buildActivity(AlbumImagesActivity.class, intent).setup();
        AlbumImagesActivity activity = controller.get();
        TestSupport.idleUntil(() -> activity.loaded);

        assertEquals("Photo Album", activity.tvTitle.getText().toString());
        assertEquals(20, slides(activity).getRealCount());
        assertTrue(slides(activity).getRealAdapter().getSliderView(0).getUrl().endsWith("album-1.png"));
        assertEquals(View.VISIBLE, activity.btnViewMore.getVisibility());

        // A full pause-to-resume cycle; afterwards the first slide must still end with
        // album-1.png, so a restart reloads the same page rather than moving on.
        controller.pause().stop().restart().start().resume();
        TestSupport.idleUntil(() -> !activity.progressDialog.isShowing());
        assertEquals(20, slides(activity).getRealCount());
        assertTrue(slides(activity).getRealAdapter().getSliderView(0).getUrl().endsWith("album-1.png"));

        activity.btnViewMore.performClick();
        assertEquals(5, slides(activity).getRealCount());
        assertTrue(slides(activity).getRealAdapter().getSliderView(0).getUrl().endsWith("album-21.png"));
        assertEquals(View.GONE, activity.btnViewMore.getVisibility());
    }
}
