package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.Context;

/** The app's name, shared when nothing is playing. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
