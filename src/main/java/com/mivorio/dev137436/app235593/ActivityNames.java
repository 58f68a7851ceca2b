package com.mivorio.dev137436.app235593;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of screen index, or the app's name for an index outside the array.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
