/*
 * Tests LoginActivity against the test backend. A good login finishes with a result code and
 * stores the member's session in the FILE_CONFIG preferences. Refused or inactive accounts show a
 * toast and stay open, and empty fields get errors. An account with fees pending gets an alert.
 * The last test walks the forgot-password path through GetUserNameActivity and
 * ForgotPasswordActivity, then proves the new password works on the next login.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity, and the forgot-password pair it opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Builds the screen from the given intent, fills both fields and clicks login, then returns at
     * once. Callers do their own waiting, because the backend reply may still be pending.
     */
    static LoginActivity login(Intent intent, String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void goodLoginStoresTheSessionAndAnswersTheCallersRequest() throws Exception {
        // With the eventreg extra set, the finished login reports result code 201.
        LoginActivity activity = login(new Intent().putExtra("eventreg", true), "arun", "arun123");
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(201, shadowOf(activity).getResultCode());
        SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        // memberid is kept Base64-encoded, and the DEFAULT flag adds the trailing newline, the
        // same form storeSession in MemberEventFragmentTest writes.
        assertEquals("MTAx\n", sp.getString("memberid", ""));
        assertEquals("Arun Mehta", sp.getString("fullname", ""));
        assertEquals("arun123", sp.getString("password", ""));
    }

    @Test
    public void refusedLoginsToastAndStay() throws Exception {
        LoginActivity wrong = login(new Intent(), "arun", "nope");
        // The progress dialog closing marks the end of the request; the screen must still be open
        // afterwards.
        TestSupport.idleUntil(() -> !wrong.pd.isShowing());
        assertEquals("Enter Valid Username or Password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        LoginActivity inactive = login(new Intent(), "rahul", "rahul123");
        TestSupport.idleUntil(() -> !inactive.pd.isShowing());
        assertEquals("Your account is inactive", ShadowToast.getTextOfLatestToast());
        assertFalse(inactive.isFinishing());
    }

    @Test
    public void emptyFieldsGetTheirErrors() {
        // Fields are checked in order. With both empty, only the username error is asserted; the
        // password error appears once a username is filled. The progress dialog never shows
        // because validation stops first.
        LoginActivity activity = login(new Intent(), "", "");
        assertEquals("Enter Username", ((EditText) activity.findViewById(R.id.et_login_username)).getError().toString());
        ((EditText) activity.findViewById(R.id.et_login_username)).setText("arun");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter Password", ((EditText) activity.findViewById(R.id.et_login_password)).getError().toString());
        assertFalse(activity.pd.isShowing());
    }

    @Test
    public void feesPendingShowsAnAlertWhoseOkCloses() throws Exception {
        // With isJobVacancy set, a member with fees pending gets result code 500 set before the
        // alert, yet the screen stays open until OK is pressed.
        LoginActivity activity = login(new Intent().putExtra("isJobVacancy", true), "priya", "priya123");
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Your membership fees"));
        assertEquals(500, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotPasswordResetsThePasswordThatTheNextLoginTakes() throws Exception {
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginScreen.findViewById(R.id.tv_forgot_password).performClick();
        Intent askName = shadowOf(loginScreen).getNextStartedActivity();
        GetUserNameActivity nameScreen = Robolectric.buildActivity(GetUserNameActivity.class, askName).setup().get();
        EditText username = (EditText) nameScreen.findViewById(R.id.et_username);

        // An unknown username only shows a toast. The wait polls the latest toast text because the
        // check needs a backend reply.
        username.setText("nobody");
        nameScreen.findViewById(R.id.btn_security_next).performClick();
        TestSupport.idleUntil(() -> "Enter Valid Username".equals(ShadowToast.getTextOfLatestToast()));

        username.setText("vikram");
        nameScreen.findViewById(R.id.btn_security_next).performClick();
        // A known username starts ForgotPasswordActivity with the security question. Peeking
        // leaves the intent in place for the get that follows.
        TestSupport.idleUntil(() -> shadowOf(nameScreen).peekNextStartedActivity() != null);
        Intent question = shadowOf(nameScreen).getNextStartedActivity();
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, question).setup().get();
        assertEquals("Your first car?", reset.tvQuestion.getText().toString());

        reset.etAnswer.setText("Corolla");
        // Both the answer and a new password are required; the missing password is caught before
        // any request is made.
        reset.btnReset.performClick();
        assertEquals("Enter New Password", reset.etNewPassword.getError().toString());
        reset.etNewPassword.setText("newpass1");
        reset.btnReset.performClick();
        TestSupport.idleUntil(() -> !reset.pd.isShowing());
        // The wrong answer is refused after the request; the right one below finishes the reset
        // with result code 200.
        assertEquals("The answer does not match", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        reset.etAnswer.setText("civic");
        reset.btnReset.performClick();
        TestSupport.idleUntil(reset::isFinishing);
        assertEquals(200, shadowOf(reset).getResultCode());
        // Passing result 200 back to the username screen makes it finish as well.
        shadowOf(nameScreen).receiveResult(question, 200, null);
        assertTrue(nameScreen.isFinishing());

        // Logging in with the new password succeeds, which shows the reset reached the backend.
        LoginActivity next = login(new Intent(), "vikram", "newpass1");
        TestSupport.idleUntil(next::isFinishing);
        assertEquals(200, shadowOf(next).getResultCode());
    }
}
