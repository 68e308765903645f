package cn.wandersnail.widget.textview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Stand-in for wandersnail widget's RoundTextView (not served): a text view whose solid background
 * colour (android:background, blue when none is set) is drawn with fully rounded ends, pale while
 * pressed or disabled.
 */
public class RoundTextView extends AppCompatTextView {
    private int fillColor = 0xFF019FE8;

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            fillColor = ((ColorDrawable) background).getColor();
        }
        updateBackground();
    }

    /**
     * Draws the background again for the current size, pressed and enabled state.
     */
    public void updateBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(isEnabled() && !isPressed() ? fillColor : (fillColor & 0x00FFFFFF) | 0x80000000);
        drawable.setCornerRadius(getHeight() / 2f);
        setBackground(drawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateBackground();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        updateBackground();
    }
}
