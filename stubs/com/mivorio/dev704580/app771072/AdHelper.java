package com.mivorio.dev704580.app771072;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner service, which is not part of this build: no ad is ever loaded, so
 * the banner's container stays hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
