package com.mitedor.usadonm;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of entry index of activity_000_classes: the string named after the entry with
     * "_activity_title" appended, or app_name when the index or the string does not exist.
     */
    public static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return resources.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
