/*
 * Static ad calls with empty bodies, so no ad ever loads.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the screens' ad area empty, so that the
 * screens run without one.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the shown ads; the stand-in has none. */
    public static void resume() {
    }
}
