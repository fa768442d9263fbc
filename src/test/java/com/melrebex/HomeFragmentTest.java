/*
 * Covers the home page inside MainActivity. With a network, the web view loads the logo page built
 * from base_URL plus url_applogo. With no active network, nothing is loaded and the No Internet
 * dialog appears; its negative button opens Wi-Fi settings.
 */
package com.melrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.melrebex.utility.NoInternetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void loadsTheLogoPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.wv_home);
        assertEquals(activity.getString(R.string.base_URL) + activity.getString(R.string.url_applogo),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsNoInternetDialogWhoseSettingsButtonOpensWifiSettings() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test makes the device look offline. It is set before
        // the activity is built so the check during setup already sees it.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dialog fragments are shown through a fragment transaction, so the main looper is drained
        // before the dialog is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf((WebView) activity.findViewById(R.id.wv_home)).getLastLoadedUrl());
        NoInternetDialog dialog = (NoInternetDialog) activity.getSupportFragmentManager().findFragmentByTag("No Internet");
        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
