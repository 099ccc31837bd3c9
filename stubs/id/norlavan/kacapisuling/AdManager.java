package id.norlavan.kacapisuling;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which is not part of this build: it shows no ad, and the banner
 * layout stays empty.
 */
public final class AdManager {

    public static void showBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
