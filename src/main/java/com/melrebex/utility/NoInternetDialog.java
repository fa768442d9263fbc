/*
 * Shows a dialog whose body is the fragment_no_internet layout, with a button that only closes it
 * and a button that opens the system Wi-Fi settings screen.
 */
package com.melrebex.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.melrebex.R;

public class NoInternetDialog extends DialogFragment{
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_no_internet, null));
        // With a null listener, "Ok" only dismisses the dialog. The negative button also closes
        // the dialog after starting the settings activity.
        builder.setPositiveButton("Ok",null)
                .setNegativeButton("Wi-fi Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment starts the settings activity through its host activity.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

        return builder.create();
    }
}
