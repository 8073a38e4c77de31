/*
 * Replacement for the support library's ContextCompat (com.android.support:support-compat), which Maven Central
 * does not serve: only the member that MainActivity calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
