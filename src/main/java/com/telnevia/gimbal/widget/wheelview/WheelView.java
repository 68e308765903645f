/*
 * Draws a vertical text wheel from a NumericWheelAdapter and turns it as the user drags.
 * currentItem is the index drawn in the middle row. scrollOffset shifts every row by the part of
 * the drag that has not yet become whole items. onTouchEvent turns that offset into item steps
 * through setCurrentItem, which wraps or clamps the index, and onDraw reads both fields to place
 * the rows. Without an adapter, or with an empty one, the wheel draws nothing and ignores touches.
 */
package com.telnevia.gimbal.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telnevia.gimbal.R;

/**
 * A vertical wheel of the adapter's items: the current one in the middle, its neighbours above and
 * below. Dragging turns the wheel and it settles on the item nearest the middle; a cyclic wheel
 * wraps from the last item to the first.
 */
public class WheelView extends View {
    /**
     * Each row is a fifth of the view's height. onDraw also draws one row beyond each edge, so
     * rows sliding in during a drag are not blank.
     */
    private static final int VISIBLE_ITEMS = 5;
    private NumericWheelAdapter viewAdapter;
    private boolean cyclic;
    private boolean currentItemColor;
    private int currentItem;
    private float scrollOffset;
    private float lastY;
    /**
     * Shared by every row; onDraw changes only its colour before each row.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // Twenty scaled pixels, so the text follows the user's font-size setting.
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public NumericWheelAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // A new adapter always starts at its first item, while a drag's leftover offset is kept.
        currentItem = 0;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * @param enabled true to draw the current item in the primary colour, the others in grey
     */
    public void setCurrentItemColor(boolean enabled) {
        currentItemColor = enabled;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getCount();
        // Without items there is no valid index, so the current item is left as it was.
        if (count == 0) return;
        if (cyclic) {
            // The double modulo also wraps negative indexes: with 10 items, -1 gives ((-1 % 10) +
            // 10) % 10 = 9, and 12 gives 2.
            index = ((index % count) + count) % count;
        } else {
            // A non-cyclic wheel clamps instead: with 10 items, -1 becomes 0 and 12 becomes 9.
            index = Math.max(0, Math.min(count - 1, index));
        }
        currentItem = index;
        invalidate();
    }

    private int getCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float getItemHeight() {
        // Before layout the height is 0. A row height of 0 would let the drag loops in
        // onTouchEvent subtract nothing and spin forever on a cyclic wheel, so 1 is used.
        return getHeight() > 0 ? (float) getHeight() / VISIBLE_ITEMS : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) return;
        float itemHeight = getItemHeight();
        // The middle row sits at half the height, moved by the part of the drag not yet turned
        // into items.
        float centerY = getHeight() / 2f + scrollOffset;
        int primary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        // Runs from -3 to 3: the five visible rows plus one hidden row above and one below.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Same wrap as setCurrentItem, so the row above item 0 shows the last item.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // A non-cyclic wheel leaves rows past either end empty.
                continue;
            }
            paint.setColor(i == 0 && currentItemColor ? primary : Color.GRAY);
            // Subtracting the mean of ascent and descent centres the glyphs on the row's middle;
            // ascent is negative, so this lowers the baseline.
            float y = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(viewAdapter.getItemText(index) + viewAdapter.getLabel(), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the gesture while the wheel is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging down gives a positive y difference, which moves the rows down.
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Each full item height dragged turns the wheel by one item.
                float itemHeight = getItemHeight();
                // Past half a row downward, the previous item becomes current and one row height
                // is taken off, so the rows stay where they were drawn. With 100px rows, an offset
                // of 60 becomes -40 and currentItem drops by one. A non-cyclic wheel stops at item
                // 0, and the offset then keeps growing.
                while (scrollOffset > itemHeight / 2 && (cyclic || currentItem > 0)) {
                    scrollOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                // Mirror of the loop above for dragging up: below minus half a row the next item
                // becomes current, up to the last one.
                while (scrollOffset < -itemHeight / 2 && (cyclic || currentItem < getCount() - 1)) {
                    scrollOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel drops the leftover offset, so the current item jumps back to
                // the middle row.
                scrollOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
