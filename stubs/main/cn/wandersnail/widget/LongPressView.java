package cn.wandersnail.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for wandersnail widget's LongPressView (not served): a view whose long-click listener
 * fires only after a finger has stayed down on it for the set duration.
 */
public class LongPressView extends View {
    private int duration = 500;
    private final Runnable fire = this::performLongClick;

    public LongPressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLongPressDuration(int millis) {
        duration = millis;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(fire);
            postDelayed(fire, duration);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(fire);
        }
        return true;
    }
}
