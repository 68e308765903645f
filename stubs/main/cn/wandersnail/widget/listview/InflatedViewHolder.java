package cn.wandersnail.widget.listview;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for wandersnail widget's InflatedViewHolder (not served): a holder whose row is a
 * layout, inflated when the holder is made so that its views can be looked up at once.
 */
public abstract class InflatedViewHolder<T> implements BaseViewHolder<T> {
    private final View contentView;

    public InflatedViewHolder(Context context, int layoutResId) {
        contentView = View.inflate(context, layoutResId, null);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        return (V) contentView.findViewById(id);
    }

    @Override
    public View createView() {
        return contentView;
    }
}
