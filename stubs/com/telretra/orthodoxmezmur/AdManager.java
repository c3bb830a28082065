package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the app's ad service: no ad network is reached and no ad is shown, so the
 * content ad area stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; here it empties and hides the layout. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /** Forgets the loaded content ads; the stand-in holds none. */
    public static void resetContentAds() {
    }
}
