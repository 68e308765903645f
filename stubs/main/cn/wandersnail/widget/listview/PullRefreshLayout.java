package cn.wandersnail.widget.listview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Stand-in for wandersnail widget's PullRefreshLayout (not served): AndroidX's SwipeRefreshLayout
 * does the pull to refresh.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {
    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
