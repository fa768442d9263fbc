package com.melrebex;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatDate {
    /**
     * Turns the server's yyyy-MM-dd date into the device's date format. A date that can't be read,
     * such as an empty one, comes back as it was.
     */
    public static String formatToDisplayDate(Context context, String date) {
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            serverFormat.setLenient(false);
            return DateFormat.getDateFormat(context).format(serverFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
