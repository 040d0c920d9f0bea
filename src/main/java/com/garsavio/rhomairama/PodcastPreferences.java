/*
 * Reads the stored player type from the default shared preferences under KEY_PLAYER_TYPE.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's audio settings, kept in the app's default shared preferences.
final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    // The player type set in the preferences, STREAM when none is set.
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
