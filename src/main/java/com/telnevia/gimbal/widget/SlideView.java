/*
 * Draws a horizontal slider handle. When idle, the handle is centred; while pressed, it is centred
 * under the finger's x and clamped inside the view. Each move reports the horizontal distance from
 * the touch-down point to the listener, release or cancel reports 0, and every touch event
 * triggers a redraw.
 */
package com.telnevia.gimbal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnevia.gimbal.AppResources;

public class SlideView extends View {
    private Bitmap slideBitmap;
    private boolean pressed = false;
    private int slideX;
    private PointF touchDownPoint = new PointF();

    private OnScrollChangedListener listener;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlideView);
        // The slideRes attribute is optional; without it, a default resource is used.
        int slideRes = ta.getResourceId(AppResources.Styleable.SlideView_slideRes, AppResources.ProductType.slide);
        ta.recycle();
        slideBitmap = BitmapFactory.decodeResource(context.getResources(), slideRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // leftPos is the largest x that keeps the bitmap fully inside. For example, with a width
        // of 300 and a bitmap 60 wide: leftPos is 240, a finger at 290 gives 260, which is clamped
        // to 240, and the idle handle sits at 120.
        int leftPos = getWidth() - slideBitmap.getWidth();
        if(pressed) {
            int drawX = slideX - slideBitmap.getWidth() / 2;
            if (drawX > leftPos) {
                drawX = leftPos;
            } else if (drawX < 0){
                drawX = 0;
            }
            canvas.drawBitmap(slideBitmap, drawX, (getHeight() - slideBitmap.getHeight()) / 2f, null);
        } else {
            canvas.drawBitmap(slideBitmap, leftPos / 2f, (getHeight() - slideBitmap.getHeight()) / 2f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The action is compared unmasked, so only these single-pointer actions match. Anything
        // else falls to default and only redraws.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressed = true;
                slideX = (int) e.getX();
                touchDownPoint.set(e.getX(), e.getY());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                slideX = (int) e.getX();
                // cmd is in pixels, positive to the right and negative to the left, and is not
                // clamped to the view width.
                int cmd = (int) (e.getX() - touchDownPoint.x);
                if(listener != null) {
                    listener.onSlideChanged(cmd);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if(listener != null){
                    // A value of 0 tells the listener the slider was released.
                    listener.onSlideChanged(0);
                }
                pressed = false;
                break;
            }
            default: {
                break;
            }
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public interface OnScrollChangedListener {
        void onSlideChanged(int cmd);
    }
}
