/*
 * Reads the player type from default shared preferences, with STREAM when nothing is stored.
 */
package com.mitedor.usadonm;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
