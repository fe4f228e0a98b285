package org.symetor.radioapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.communicorpbulgaria.radioappcore.R;

/**
 * Shows the page of its "Link" argument.
 */
public class WebViewFragment extends RadioFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.vview);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("Link"));

        return rootView;
    }
}
