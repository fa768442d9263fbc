/*
 * Shows a server page, built from the base URL and the app-logo path, inside the fragment's
 * WebView. The view is inflated in onCreateView and kept in a field for onStart. Each start
 * reconfigures the WebView with zoom, JavaScript and automatic image loading. It then reloads the
 * page when a connection is present and otherwise shows the no-internet dialog.
 */
package com.melrebex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.NoInternetDialog;

public class HomeFragment extends Fragment {
    View view;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home,container,false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks the host activity to rebuild its options menu each time this fragment starts.
        getActivity().invalidateOptionsMenu();
        WebView webview = (WebView)view.findViewById(R.id.wv_home);
        webview.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT);
        WebSettings webSettings=webview.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Offline, nothing is loaded, so the WebView keeps whatever it showed before, or stays
        // blank on a first start.
        if (ConnectionDetector.checkConnection(getContext())) {
            webview.loadUrl(getString(R.string.base_URL)+getString(R.string.url_applogo));
        } else {
            NoInternetDialog dialog = new NoInternetDialog();
            dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
        }
        // The client hides the WebView while a page is loading and shows it again when loading
        // finishes, so a half-drawn page is not seen.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
            }
        });

    }
}
