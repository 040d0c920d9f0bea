/*
 * Two static helpers: one gives the label's string resource id from the application info, the
 * other reads that resource's text through the given Context.
 */
package com.garsavio.rhomairama;

import android.content.Context;

// The app's own label, which the screens fall back to as the subject of their "Listening to" text.
final class AppLabel {

    // The string resource of the app's label (the manifest's android:label).
    static int getDefaultTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int titleRes) {
        return context.getString(titleRes);
    }
}
