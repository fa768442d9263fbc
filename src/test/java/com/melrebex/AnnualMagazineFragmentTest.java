/*
 * Checks the annual magazine list, reached from the main screen's menu. It shows one row per
 * magazine, titled with the current year. A row's download button hands the document's URL and
 * file name to DownloadDocumentManager as a started service. A row without a document only shows a
 * toast. Detaching and reattaching the fragment rebuilds the list with the same three rows.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrebex.utility.DownloadDocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AnnualMagazineFragmentTest {

    @Test
    public void rowsShowTitlesAndTheirDownloadStartsTheDownloadService() throws Exception {
        TestSupport.startBackend();
        // The download clicks below are expected to start a service, so the storage write
        // permission is already held when they happen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_magazine);
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AnnualMagazineFragment);
        AnnualMagazineFragment fragment = (AnnualMagazineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestSupport.idleUntil(() -> fragment.loaded);

        assertEquals(3, fragment.recyclerView.getAdapter().getItemCount());
        View row = TestSupport.row(fragment.recyclerView, 0);
        // The expected title, URL and file name are built from the clock's year rather than fixed
        // text.
        int year = LocalDate.now().getYear();
        assertEquals("Annual Magazine " + year, ((TextView) row.findViewById(R.id.tv_magazine_title)).getText().toString());

        row.findViewById(R.id.ib_magazine_download).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadDocumentManager.class.getName(), service.getComponent().getClassName());
        assertEquals(activity.getString(R.string.base_URL) + "docs/annual-magazine-" + year + ".txt", service.getStringExtra("url"));
        assertEquals("annual-magazine-" + year + ".txt", service.getStringExtra("filename"));

        // The third row has no document: clicking its download starts no service and only leaves a
        // toast.
        TestSupport.row(fragment.recyclerView, 2).findViewById(R.id.ib_magazine_download).performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("Document is not availbale!", ShadowToast.getTextOfLatestToast());

        // Detach and attach recreate the fragment's view while keeping the same fragment object,
        // so the wait is for an adapter to be set again on the rebuilt list.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        TestSupport.idleUntil(() -> fragment.recyclerView.getAdapter() != null);
        assertEquals(3, fragment.recyclerView.getAdapter().getItemCount());
    }
}
