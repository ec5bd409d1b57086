/*
 * Gives screens a title resource id and looks up texts by id, falling back on the app name.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.content.res.Resources;

/** Default texts of the screens. */
public final class TextResources {

    private TextResources() {
    }

    /** The id of the default title text: the app name. */
    public static int getDefault(Context context) {
        return R.string.app_name;
    }

    /** The text resId names, or the app name when resId is no text. */
    public static CharSequence getText(Context context, int resId) {
        // A missing or wrong id throws NotFoundException, which becomes the app name text instead
        // of reaching the caller.
        try {
            return context.getText(resId);
        } catch (Resources.NotFoundException e) {
            return context.getText(R.string.app_name);
        }
    }
}
