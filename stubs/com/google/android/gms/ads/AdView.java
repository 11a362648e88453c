package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the mobile ads SDK's banner view: a plain view of the ad size that shows the word
 * "Ad" once an ad is requested.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setWidth((int) (adSize.widthDp * density));
        setHeight((int) (adSize.heightDp * density));
    }

    /** The unit id matters only to the ad network. */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Only shows the word, unlike the SDK's view, which requests an ad over the network.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }

    // Nothing to refresh or release: no ad comes from a network.
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
