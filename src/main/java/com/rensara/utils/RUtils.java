/*
 * Resolves resource ids from their names at run time through Resources.getIdentifier in the app's
 * own package, for layouts, view ids and drawables.
 */
package com.rensara.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks resources up by name in the app's package.
 */
public class RUtils {

    private static int getId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name; the id getters pass that 0 on,
        // and getDrawable asks Resources for id 0, which throws NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static Drawable getDrawable(Context context, String name) {
        return context.getResources().getDrawable(getId(context, name, "drawable"));
    }
}
