package cn.wandersnail.widget.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Stand-in for wandersnail widget's RoundButton (not served): a clickable {@link RoundTextView}
 * with its text centred.
 */
public class RoundButton extends RoundTextView {
    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
    }
}
