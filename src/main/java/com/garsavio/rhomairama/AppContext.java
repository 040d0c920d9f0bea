/*
 * One static lookup, done afresh on each call; the private constructor keeps any instance from
 * being made.
 */
package com.garsavio.rhomairama;

import android.content.Context;

/**
 * The application's context, for the calls that are given none (NetworkState's checks,
 * AudioCacheMap's folder). Android keeps the running application in ActivityThread, which the SDK
 * does not show, so it is reached by reflection.
 */
final class AppContext {
    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) { // ReflectiveOperationException is from API 19
            // Any reflective failure becomes an unchecked IllegalStateException, so callers need
            // no checked handler.
            throw new IllegalStateException(e);
        }
    }
}
