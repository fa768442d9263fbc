package com.melrebex.utility;

/**
 * Receives what DownloadJSONData brings back from the server.
 */
public interface Callback {
    void getData(String key, String value);

    void getJSONData(String json);
}
