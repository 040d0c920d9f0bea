package com.garsavio.rhomairama;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service the screens call (no ad network is reachable here): it shows no ad.
 * The screens' ad container stays empty, and a refresh does nothing.
 */
final class AdManager {

    // Would load a banner into adLayout; leaves it empty.
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    // Would load a new ad when the screen comes back; there is none to load.
    static void refresh() {
    }
}
