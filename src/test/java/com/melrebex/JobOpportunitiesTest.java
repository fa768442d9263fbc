/*
 * Exercises the job vacancy flow. MainActivity opened with type 2 shows JobOpportunitiesFragment,
 * whose list and search dialog are checked against the test backend. A tapped card opens
 * JobOpportunityDetailsActivity, whose apply button leads either through login or to
 * ApplyForJobActivity. Each test starts from the list loaded in setUp, and every screen opened
 * from an intent is built by hand from the intent Robolectric recorded. Loading is observed
 * through the fragment's loaded flag, which submit clears before each search so the wait ends on
 * the new load.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The vacancy list, its search, and the details screen that a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class JobOpportunitiesTest {
    MainActivity activity;
    JobOpportunitiesFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // The type extra of 2 makes MainActivity open the vacancy page directly, so the fragment
        // is already in the container right after setup.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 2)).setup().get();
        fragment = (JobOpportunitiesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestSupport.idleUntil(() -> fragment.loaded);
    }

    private View card(int position) {
        return TestSupport.row(fragment.recyclerView, position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the row and starts the details screen with the intent the tap sent. */
    private JobOpportunityDetailsActivity openDetails(int position) throws Exception {
        card(position).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        JobOpportunityDetailsActivity details = Robolectric.buildActivity(JobOpportunityDetailsActivity.class, intent).setup().get();
        // The description is filled only once the details load, so a non-empty description marks
        // the screen as ready.
        TestSupport.idleUntil(() -> text(details, R.id.tv_detail_job_desc).length() > 0);
        return details;
    }

    private static String text(JobOpportunityDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsVacanciesAndSearchFiltersTheNextLoad() throws Exception {
        assertEquals(3, fragment.recyclerView.getAdapter().getItemCount());
        assertEquals("Northwind Accounting", text(card(0), R.id.tv_companyname));
        assertEquals("Full Time Position", text(card(0), R.id.tv_job_type));

        // The first search sets only a location, while the type spinner still shows its
        // placeholder entry; that filter leaves two of the three vacancies.
        AlertDialog dialog = openSearch();
        assertEquals("-Select Job Type-", ((Spinner) dialog.findViewById(R.id.sp_job_type)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.et_search_location)).setText("toronto");
        submit(dialog);
        assertEquals(2, fragment.recyclerView.getAdapter().getItemCount());

        AlertDialog second = openSearch();
        Spinner secondType = (Spinner) second.findViewById(R.id.sp_job_type);
        ((EditText) second.findViewById(R.id.et_search_keyword)).setText("tax");
        // Position 3 of the job type spinner is Part Time Position, as the next assertion checks.
        // Combined with the keyword, only one vacancy remains.
        secondType.setSelection(3);
        assertEquals("Part Time Position", secondType.getSelectedItem());
        submit(second);
        assertEquals(1, fragment.recyclerView.getAdapter().getItemCount());
        assertEquals("Lakeshore Tax Services", text(card(0), R.id.tv_companyname));

        // A keyword with no match empties the list and shows the no-data text; the next matching
        // search hides that text again.
        search("nothing-like-this");
        assertEquals(0, fragment.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.tvNodata.getVisibility());
        search("audit");
        assertEquals("Maple Audit LLP", text(card(0), R.id.tv_companyname));
        assertEquals(View.GONE, fragment.tvNodata.getVisibility());

        // With the network gone, confirming a search must not replace the list; the earlier result
        // is still shown after the looper drains.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment.search.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maple Audit LLP", text(card(0), R.id.tv_companyname));
    }

    /**
     * Opens the search dialog and waits until its job type spinner has an adapter, because the
     * types only arrive after the dialog is showing.
     */
    private AlertDialog openSearch() throws Exception {
        fragment.search.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner jobType = (Spinner) dialog.findViewById(R.id.sp_job_type);
        TestSupport.idleUntil(() -> jobType.getAdapter() != null);
        return dialog;
    }

    private void submit(AlertDialog dialog) throws Exception {
        // Cleared first so the wait below ends on the load this click starts, not on the flag an
        // earlier load left true.
        fragment.loaded = false;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> fragment.loaded);
    }

    private void search(String keyword) throws Exception {
        AlertDialog dialog = openSearch();
        ((EditText) dialog.findViewById(R.id.et_search_keyword)).setText(keyword);
        submit(dialog);
    }

    @Test
    public void detailsHideContractDurationAndDownloadForFullTimePostWithoutFile() throws Exception {
        // Row 0 is a full-time vacancy with no file, so the contract-duration block and the
        // download button are both hidden.
        JobOpportunityDetailsActivity details = openDetails(0);
        assertEquals("Northwind Accounting", text(details, R.id.tv_detail_companyname));
        assertTrue(text(details, R.id.tv_detail_job_desc).startsWith("Leads month-end close"));
        assertEquals(View.GONE, details.findViewById(R.id.ll_contract_duration).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.bt_download).getVisibility());
    }

    @Test
    public void detailsOfContractPostShowDurationAndDownload() throws Exception {
        // Row 1 is a contract vacancy with a file; the download click must start a service
        // carrying the document URL and file name.
        JobOpportunityDetailsActivity details = openDetails(1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_contract_duration).getVisibility());
        assertEquals("6 months", text(details, R.id.tv_detail_contractduration));
        assertEquals(View.VISIBLE, details.findViewById(R.id.bt_download).getVisibility());
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.bt_download).performClick();
        Intent download = shadowOf(details).getNextStartedService();
        assertEquals(activity.getString(R.string.base_URL) + "docs/audit-associate.txt", download.getStringExtra("url"));
        assertEquals("audit-associate.txt", download.getStringExtra("filename"));
    }

    @Test
    public void applyNowLoggedOutGoesThroughLoginThenToTheApplication() throws Exception {
        JobOpportunityDetailsActivity details = openDetails(1);
        details.findViewById(R.id.bt_apply_now).performClick();
        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isJobVacancy", false));

        // Once login returns result code 500, the details screen starts ApplyForJobActivity; for
        // row 1 the id extra is the string 2.
        shadowOf(details).receiveResult(login, 500, null);
        Intent apply = shadowOf(details).getNextStartedActivity();
        assertEquals(ApplyForJobActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("2", apply.getStringExtra("id"));
    }

    @Test
    public void applicationIsTakenOnceAndAnEmptyNoteIsRefused() throws Exception {
        // A stored session makes Apply Now skip login and go straight to the application screen.
        MemberEventFragmentTest.storeSession("arun", "arun123", "101");
        JobOpportunityDetailsActivity details = openDetails(2);
        details.findViewById(R.id.bt_apply_now).performClick();
        Intent apply = shadowOf(details).getNextStartedActivity();
        assertEquals("3", apply.getStringExtra("id"));

        ActivityController<ApplyForJobActivity> controller = Robolectric.buildActivity(ApplyForJobActivity.class, apply).setup();
        ApplyForJobActivity screen = controller.get();
        EditText note = (EditText) screen.findViewById(R.id.et_cover_note);
        Button send = (Button) screen.findViewById(R.id.btn_apply);
        // An empty cover note sets a field error and stops before the progress dialog is ever
        // created.
        send.performClick();
        assertEquals("Enter Covering Note", note.getError().toString());
        assertTrue(screen.pd == null);

        note.setText("Three years of tax practice.");
        send.performClick();
        // A successful application finishes the screen and shows a toast naming the vacancy title.
        TestSupport.idleUntil(screen::isFinishing);
        assertEquals("Your application for Tax Analyst has been sent",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A second screen built from the same intent applies again for the same vacancy. The
        // backend refuses it, the screen stays open, and the toast says the member has already
        // applied.
        ApplyForJobActivity again = Robolectric.buildActivity(ApplyForJobActivity.class, apply).setup().get();
        ((EditText) again.findViewById(R.id.et_cover_note)).setText("Once more.");
        again.findViewById(R.id.btn_apply).performClick();
        TestSupport.idleUntil(() -> !again.pd.isShowing());
        assertTrue(!again.isFinishing());
        assertEquals("You have already applied for this vacancy", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
