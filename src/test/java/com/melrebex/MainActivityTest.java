/*
 * Covers MainActivity's navigation. The launcher shows HomeFragment under a visible action bar,
 * and the options menu swaps the fragment in the container. A type extra picks the events or jobs
 * page at start. The login and logout menu items swap visibility as LoginActivity creates a
 * session and logout clears it.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * The page currently shown is whatever fragment sits in the container view.
     */
    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Builds a fresh RoboMenu and runs both create and prepare, so each call reflects the session
     * state at that moment.
     */
    private static boolean visible(MainActivity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void launcherShowsHomeUnderActionBarAndMenuSwitchesPages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(page(activity) instanceof HomeFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_magazine);
        // Menu switches go through fragment transactions, so the test waits until the container
        // holds the new page.
        TestSupport.idleUntil(() -> page(activity) instanceof AnnualMagazineFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_events);
        TestSupport.idleUntil(() -> page(activity) instanceof MemberEventFragment);
    }

    @Test
    public void notificationTypeOpensEventsOrJobs() {
        // Type 1 opens events and type 2 opens job opportunities. The fragment is already in place
        // when setup returns, so no wait is needed.
        Intent events = new Intent(Intent.ACTION_MAIN).putExtra("type", 1);
        assertTrue(page(Robolectric.buildActivity(MainActivity.class, events).setup().get()) instanceof MemberEventFragment);
        Intent jobs = new Intent(Intent.ACTION_MAIN).putExtra("type", 2);
        assertTrue(page(Robolectric.buildActivity(MainActivity.class, jobs).setup().get()) instanceof JobOpportunitiesFragment);
    }

    @Test
    public void loginGivesWayToLogoutAndLogoutBringsLoginBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(visible(activity, R.id.menu_login));
        assertFalse(visible(activity, R.id.menu_logout));

        shadowOf(activity).clickMenuItem(R.id.menu_login);
        Intent loginIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        ((EditText) login.get().findViewById(R.id.et_login_username)).setText("arun");
        ((EditText) login.get().findViewById(R.id.et_login_password)).setText("arun123");
        login.get().findViewById(R.id.btn_login).performClick();
        TestSupport.idleUntil(() -> login.get().isFinishing());
        // The login screen's own result code is passed back to MainActivity, as the system would
        // do on return.
        shadowOf(activity).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), null);

        assertTrue(visible(activity, R.id.menu_logout));
        assertFalse(visible(activity, R.id.menu_login));
        // Logout takes effect at once, with no wait on the backend.
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        assertTrue(visible(activity, R.id.menu_login));
    }
}
