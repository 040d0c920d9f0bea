package com.garsavio.rhomairama;

import android.content.Context;

/**
 * The application's context, for the static calls that take none (NetworkState.isAvailable(),
 * new AudioCacheMap()). Android keeps the running application in ActivityThread, which the SDK
 * does not show, so it is reached by reflection.
 */
final class AppContext {
    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
