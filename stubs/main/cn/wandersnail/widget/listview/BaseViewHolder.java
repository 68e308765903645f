package cn.wandersnail.widget.listview;

import android.view.View;

/**
 * Stand-in for wandersnail widget's list item holder (not served): makes a row's view once and
 * binds each item to it.
 */
public interface BaseViewHolder<T> {
    View createView();

    void onBind(T item, int position);
}
