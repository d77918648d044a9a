package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the old support library's ViewCompat, which android-iconify calls and no registry
 * here serves at the version it names: hands on to androidx's ViewCompat.
 */
public class ViewCompat {
    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
