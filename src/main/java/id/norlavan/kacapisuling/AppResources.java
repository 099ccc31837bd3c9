package id.norlavan.kacapisuling;

import android.content.Context;

final class AppResources {

    static int getAccentColor(Context context) {
        return ThemeUtil.getColorAttr(context, R.attr.colorAccent);
    }

    /**
     * The name shared when no track is known: the app's name, whatever the colour.
     */
    static String getAccentName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
