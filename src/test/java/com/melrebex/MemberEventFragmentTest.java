/*
 * Tests the member events page that MainActivity opens for type 1. It covers upcoming events with
 * their registration state and document downloads, and past events split into pages reached by
 * next, previous or a typed page number. It also covers the register path both logged out, through
 * LoginActivity, and logged in, through EventRegistrationActivity. openEvents builds the activity
 * and waits on the fragment's loaded flag. reloadAfter clears that flag before an action so the
 * wait ends on the load the action starts. storeSession writes a session straight into the
 * preferences so a test can begin logged in.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberEventFragmentTest {
    /**
     * Kept so a test can drive the activity through a restart; openEvents sets it together with
     * the other fields.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MemberEventFragment fragment;
    RecyclerView recyclerView;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    private void openEvents() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 1)).setup();
        activity = controller.get();
        fragment = (MemberEventFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        recyclerView = (RecyclerView) fragment.view.findViewById(R.id.recyclerview);
        TestSupport.idleUntil(() -> fragment.loaded);
    }

    private View card(int position) {
        return TestSupport.row(recyclerView, position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private void reloadAfter(Runnable action) throws Exception {
        fragment.loaded = false;
        action.run();
        TestSupport.idleUntil(() -> fragment.loaded);
    }

    @Test
    public void upcomingEventsShowRegistrationStateAndLoggedOutRegisterGoesThroughLogin() throws Exception {
        openEvents();
        assertEquals(3, recyclerView.getAdapter().getItemCount());
        // Row 0 has registration closed: the register button is hidden, a closed message shows,
        // and the row has no document.
        View closed = card(0);
        assertEquals("Members Meet", text(closed, R.id.tv_upcomingevent_eventname));
        assertEquals(View.GONE, closed.findViewById(R.id.btn_upcomingevent_register).getVisibility());
        assertEquals("Registration is closed", text(closed, R.id.tv_no_reg_close));
        closed.findViewById(R.id.ib_download_doc).performClick();
        assertEquals("Document is not available!", ShadowToast.getTextOfLatestToast());

        View open = card(1);
        assertEquals("Tax Update Seminar", text(open, R.id.tv_upcomingevent_eventname));
        Button register = (Button) open.findViewById(R.id.btn_upcomingevent_register);
        assertEquals("Register", register.getText().toString());
        // Row 1 is open for registration and has a document; its download needs the storage
        // permission granted first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open.findViewById(R.id.ib_download_doc).performClick();
        assertEquals("tax-update-agenda.txt", shadowOf(activity).getNextStartedService().getStringExtra("filename"));
        // When logged out, Register starts LoginActivity carrying the eventreg flag and the
        // registration link for event id 1.
        register.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("eventreg", false));
        assertTrue(login.getStringExtra("reglink").endsWith("eventregistration?eventid=1"));
    }

    @Test
    public void pastEventsPageForwardBackAndRejectBadPageNumber() throws Exception {
        openEvents();
        reloadAfter(() -> fragment.view.findViewById(R.id.btn_pastevents).performClick());
        EditText pageNo = (EditText) fragment.view.findViewById(R.id.et_pageno);
        assertEquals(View.VISIBLE, fragment.view.findViewById(R.id.paging_layout).getVisibility());
        // Past events come in three pages, and the rows on the first page show the no-registration
        // message.
        assertEquals("/ 3", ((TextView) fragment.view.findViewById(R.id.tv_totalpage)).getText().toString());
        assertEquals("Study Circle 1", text(card(0), R.id.tv_upcomingevent_eventname));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.tv_no_reg_msg).getVisibility());

        reloadAfter(() -> fragment.view.findViewById(R.id.btn_nextPage).performClick());
        assertEquals("2", pageNo.getText().toString());
        assertEquals("Study Circle 6", text(card(0), R.id.tv_upcomingevent_eventname));
        reloadAfter(() -> fragment.view.findViewById(R.id.btn_previousPage).performClick());
        assertEquals("Study Circle 1", text(card(0), R.id.tv_upcomingevent_eventname));

        // Typing a page number and pressing Enter jumps to that page; page 3 holds two events.
        reloadAfter(() -> {
            pageNo.setText("3");
            pageNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        });
        assertEquals(2, recyclerView.getAdapter().getItemCount());
        // Page 4 is past the total, so a toast appears and the field is set back to the current
        // page, 3.
        pageNo.setText("4");
        pageNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Invalid Page Number", ShadowToast.getTextOfLatestToast());
        assertEquals("3", pageNo.getText().toString());

        // After a restart the fragment reloads but stays on past events page 3, so going back one
        // page lands on page 2.
        controller.pause().stop().restart().start().resume();
        TestSupport.idleUntil(() -> fragment.loaded);
        assertEquals(View.VISIBLE, fragment.view.findViewById(R.id.paging_layout).getVisibility());
        reloadAfter(() -> fragment.view.findViewById(R.id.btn_previousPage).performClick());
        assertEquals("Study Circle 6", text(card(0), R.id.tv_upcomingevent_eventname));
    }

    @Test
    public void loggedInMemberRegistersAndTheReloadedListOffersUnregister() throws Exception {
        // A stored session makes Register open EventRegistrationActivity directly.
        storeSession("arun", "arun123", "101");
        openEvents();
        card(1).findViewById(R.id.btn_upcomingevent_register).performClick();
        Intent registration = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventRegistrationActivity.class.getName(), registration.getComponent().getClassName());

        EventRegistrationActivity screen = Robolectric.buildActivity(EventRegistrationActivity.class, registration).setup().get();
        TextView message = (TextView) screen.findViewById(R.id.tv_registration_msg);
        TestSupport.idleUntil(() -> message.getText().length() > 0);
        assertEquals("You are registered for Tax Update Seminar", message.getText().toString());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // A cancelled result from the registration screen still triggers a reload of the list,
        // after which row 1 offers Unregister.
        reloadAfter(() -> shadowOf(activity).receiveResult(registration, Activity.RESULT_CANCELED, null));
        assertEquals("Unregister", ((Button) card(1).findViewById(R.id.btn_upcomingevent_register)).getText().toString());

        // Binds one holder first to the registered row, then to row 2. This checks that rebinding
        // resets the button text to Register instead of keeping Unregister.
        RecyclerView.ViewHolder recycled = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        recyclerView.getAdapter().bindViewHolder(recycled, 1);
        recyclerView.getAdapter().bindViewHolder(recycled, 2);
        assertEquals("Register", ((Button) recycled.itemView.findViewById(R.id.btn_upcomingevent_register)).getText().toString());
    }

    /** Stores a session as LoginActivity does. */
    static void storeSession(String username, String password, String memberId) {
        // Writes the same keys LoginActivity stores, with memberid Base64-encoded using DEFAULT.
        // It commits synchronously so the next screen built reads the session.
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password)
                .putString("memberid", Base64.encodeToString(memberId.getBytes(), Base64.DEFAULT)).commit();
    }
}
