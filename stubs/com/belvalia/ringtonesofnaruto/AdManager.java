/*
 * Cannot be instantiated; both static hooks have empty bodies.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (content ads in a screen's R.id.contentAdLayout), which this build
 * cannot have. It shows nothing and keeps no state.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load content ads into parent (may be null). */
    public static void loadContentAds(Activity activity, LinearLayout parent) {
    }

    /** Would drop loaded ads so the next load fetches new ones. */
    public static void reset() {
    }
}
