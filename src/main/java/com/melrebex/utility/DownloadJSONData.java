package com.melrebex.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the parameters as form fields to the url on a background thread and hands the response
 * body to the callback on the main thread. With no parameters nothing is posted. A failed request
 * hands null on, so the caller's own error handling still runs.
 */
public class DownloadJSONData extends AsyncTask<Void, Void, String> {
    String url;
    HashMap<String, String> parameters;
    Callback callback;

    public DownloadJSONData(String url, HashMap<String, String> parameters, Callback callback) {
        this.url = url;
        this.parameters = parameters;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (parameters != null) {
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    if (postData.length() > 0)
                        postData.append('&');
                    postData.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData.toString().getBytes("UTF-8"));
                outputStream.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
            reader.close();
            return response.toString();
        } catch (Exception e) {
            Log.e("DownloadJSONData", "Request to " + url + " failed", e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.getJSONData(response);
    }
}
