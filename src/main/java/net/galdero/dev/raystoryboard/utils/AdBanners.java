/*
 * Shows a standard-size AdMob banner inside a given RelativeLayout and sends a single ad request
 * when constructed. The constructor creates the AdView, adds it to the placeholder and loads a
 * request that lists test devices, one of them read from a string resource by
 * getDevelopersDeviceID. The lifecycle overrides forward to the AdView and only print exceptions,
 * so the host has to call them from its matching callbacks.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.galdero.dev.raystoryboard.R;

public class AdBanners extends Advertising {

    private AdView adView ;
    private Context context ;
    private String AD_UNIT_ID;

    public AdBanners(Context context, int R_string_ad_unit_id, RelativeLayout adViewPlaceholder) {
        // Has to come before the next line, which reads resources through this context.
        this.context = context ;
        AD_UNIT_ID = getResources().getString(R_string_ad_unit_id) ;
        // A new instance never has a view yet, so this branch runs on every construction.
        if (adView==null) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);
            // The view is placed in the layout before the request is sent.
            adViewPlaceholder.addView(adView);

            adView.loadAd(
                    new AdRequest.Builder()
                        // ad testing devices
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        // developers devices
                        .addTestDevice( getDevelopersDeviceID() )
                        .addTestDevice("3568AB198BF9CCF3283501C93EF621C0")
                        .build()
            );
        }
    }

    @Override
    public String getDevelopersDeviceID(){
        // Never returns null; a null resource string throws NullPointerException instead.
        String s = context.getResources().getString(R.string.developers_device_id);
        if ( s != null ) return s;
        throw new NullPointerException("Developers Device not obtained");
    }

    private Resources getResources(){
        return context.getResources() ;
    }

    @Override
    public void onResume() {
        // Exceptions from the AdView are printed and swallowed here, as they are in onPause and
        // onDestroy.
        try {
            if (adView != null) adView.resume();
        }catch (Exception s){
            s.printStackTrace();
        };
    }

    @Override
    public void onPause() {
        try {
            if (adView != null) adView.pause();
        }catch (Exception s){
            s.printStackTrace();
        };
    }

    @Override
    public void onDestroy(){
        try {
            if (adView != null) adView.destroy();
        }catch (Exception s){
            s.printStackTrace();
        };

    }

}
