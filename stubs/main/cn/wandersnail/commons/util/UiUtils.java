// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.wandersnail.commons.base.AppHolder;

/**
 * Sizes of the screen and conversions from dp, by the application's resources.
 */
public class UiUtils {
    private UiUtils() {
    }

    private static Resources resources() {
        return AppHolder.getInstance().getContext().getResources();
    }

    public static float dp2pxF(float dp) {
        return dp * resources().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        return (int) (dp2pxF(dp) + 0.5f);
    }

    public static int getDisplayScreenWidth() {
        DisplayMetrics metrics = resources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDisplayScreenHeight() {
        DisplayMetrics metrics = resources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * The status bar's height in pixels, as the system declares it; 0 when it declares none.
     */
    public static int getStatusBarHeight() {
        Resources res = resources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Sets the font in the assets at that path on a TextView, or on every TextView in a group.
     */
    public static void setFont(View view, String assetPath) {
        setFont(view, Typeface.createFromAsset(view.getContext().getAssets(), assetPath));
    }

    private static void setFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        }
    }
}
