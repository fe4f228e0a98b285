/*
 * Shows the body of an AboutRadio, passed in the fragment arguments, as HTML inside a WebView with
 * a transparent background. It also records an "About" screen view on the tracker shared through
 * PlayerActivity.
 */
package org.symetor.radioapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.model.AboutRadio;
import org.communicorpbulgaria.radioappcore.R;

public class AboutFragment extends RadioFragment {

    /**
     * Key for the AboutRadio in the arguments Bundle. It has no initial value here, so whoever
     * builds the Bundle must use this same field.
     */
    public static String ABOUT_EXTRA;

    WebView webView;
    private AboutRadio about;
    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Bundle b = this.getArguments();
        // Needs arguments holding an AboutRadio under ABOUT_EXTRA. A missing Bundle or wrong type
        // throws here.
        about = (AboutRadio) b.getSerializable(ABOUT_EXTRA);

        webView = (WebView) rootView.findViewById(R.id.vview);

        // The body is wrapped between the html_start and html_end string resources to form a whole
        // page.
        webView.loadDataWithBaseURL("", getString(R.string.html_start) + about.getBody() + getString(R.string.html_end), "text/html", "UTF-8", "");
        // Alpha 0 makes the WebView see-through, so the fragment's own background shows behind the
        // text.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new WebViewClient() {


            // Applies the transparent background and software layer again once the page has
            // loaded.
            @Override
            public void onPageFinished(WebView view, final String url) {

                    webView.setBackgroundColor(Color.argb(0, 0, 0, 0));


                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });

        // The static tracker must already be set by PlayerActivity before this fragment is
        // created.
        tracker = PlayerActivity.tracker;
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

}
