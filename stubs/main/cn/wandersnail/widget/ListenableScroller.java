package cn.wandersnail.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Stand-in for wandersnail widget's ListenableScroller (not served): a Scroller that runs itself on
 * the main thread once started, telling its listener of each step and of the end.
 */
public class ListenableScroller extends Scroller {
    public interface OnScrollListener {
        void onScroll(ListenableScroller scroller);

        void onScrollFinish(ListenableScroller scroller);

        void onFlingFinish(ListenableScroller scroller);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnScrollListener listener;
    private boolean flinging;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (computeScrollOffset()) {
                if (listener != null) {
                    listener.onScroll(ListenableScroller.this);
                }
                handler.postDelayed(this, 16);
            } else if (listener != null) {
                if (flinging) {
                    listener.onFlingFinish(ListenableScroller.this);
                } else {
                    listener.onScrollFinish(ListenableScroller.this);
                }
            }
        }
    };

    public ListenableScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    private void run(boolean fling) {
        flinging = fling;
        handler.removeCallbacks(step);
        handler.post(step);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
        run(false);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        run(true);
    }

    @Override
    public void abortAnimation() {
        super.abortAnimation();
        handler.removeCallbacks(step);
    }
}
