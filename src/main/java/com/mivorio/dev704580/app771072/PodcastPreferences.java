package com.mivorio.dev704580.app771072;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev704580.app771072.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
