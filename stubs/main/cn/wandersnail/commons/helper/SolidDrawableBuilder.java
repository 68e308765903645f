// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.helper;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds a solid-colour background with round corners, with another colour while pressed when
 * one is set.
 */
public class SolidDrawableBuilder {
    private int normalColor;
    private Integer pressedColor;
    private final float[] radii = new float[8];

    public SolidDrawableBuilder setNormalColor(int color) {
        normalColor = color;
        return this;
    }

    public SolidDrawableBuilder setPressedColor(int color) {
        pressedColor = color;
        return this;
    }

    /**
     * The same radius in pixels at every corner.
     */
    public SolidDrawableBuilder round(float radius) {
        return round(radius, radius, radius, radius);
    }

    /**
     * Radii in pixels at the left top, right top, left bottom and right bottom corners.
     */
    public SolidDrawableBuilder round(float leftTop, float rightTop, float leftBottom, float rightBottom) {
        radii[0] = radii[1] = leftTop;
        radii[2] = radii[3] = rightTop;
        radii[4] = radii[5] = rightBottom;
        radii[6] = radii[7] = leftBottom;
        return this;
    }

    public Drawable build() {
        GradientDrawable normal = shape(normalColor);
        if (pressedColor == null) {
            return normal;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(pressedColor));
        states.addState(new int[]{}, normal);
        return states;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadii(radii.clone());
        return drawable;
    }
}
