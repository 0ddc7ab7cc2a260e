/*
 * Looks up the app's display name from the application info, preferring the manifest's label
 * resource over the label the package manager loads.
 */
package com.talvebex.app;

import android.content.Context;

/**
 * The app's name as the manifest gives it.
 */
final class AppInfo {
    private AppInfo() {
    }

    // The label resource of the application, 0 when the label is not a resource.
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // A resource id of 0 or less falls back to the label the package manager loads.
    static String getAppName(Context context, int resId) {
        // 0 is what getAppNameResId returns for a plain-text label.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
