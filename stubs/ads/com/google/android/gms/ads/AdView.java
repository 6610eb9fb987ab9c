// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain View that shows
// itself and keeps the request it was asked to load, as no ad network is reachable.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The SDK fetches an ad here; this stub fetches nothing.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        setVisibility(VISIBLE);
    }
}
