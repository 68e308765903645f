package cn.wandersnail.widget.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for wandersnail widget's DefaultAlertDialog (not served): a title, a message or a
 * content view, and up to two buttons that close the dialog and then call their listener. Parts
 * that are never set stay hidden.
 */
public class DefaultAlertDialog extends BaseDialog<DefaultAlertDialog> {
    private final TextView tvTitle;
    private final TextView tvMsg;
    private final FrameLayout contentContainer;
    private final TextView btnNegative;
    private final TextView btnPositive;

    public DefaultAlertDialog(Activity activity) {
        super(activity, new LinearLayout(activity));
        LinearLayout root = (LinearLayout) view;
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);
        tvTitle = text(activity, 18, Color.BLACK);
        tvMsg = text(activity, 15, 0xFF404040);
        contentContainer = new FrameLayout(activity);
        contentContainer.setVisibility(View.GONE);
        root.addView(tvTitle);
        root.addView(tvMsg);
        root.addView(contentContainer, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        btnNegative = text(activity, 15, 0xFF808080);
        btnPositive = text(activity, 15, 0xFF019FE8);
        buttons.addView(btnNegative);
        buttons.addView(btnPositive);
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        int screenMin = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        setSize((int) (screenMin * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getActivity().getResources().getDisplayMetrics());
    }

    private TextView text(Activity activity, int sizeSp, int color) {
        TextView tv = new TextView(activity);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        tv.setVisibility(View.GONE);
        return tv;
    }

    private DefaultAlertDialog setText(TextView tv, CharSequence text) {
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
        return this;
    }

    public DefaultAlertDialog setTitle(int resId) {
        return setTitle(getActivity().getText(resId));
    }

    public DefaultAlertDialog setTitle(CharSequence title) {
        return setText(tvTitle, title);
    }

    public DefaultAlertDialog setMessage(int resId) {
        return setMessage(getActivity().getText(resId));
    }

    public DefaultAlertDialog setMessage(CharSequence msg) {
        return setText(tvMsg, msg);
    }

    public DefaultAlertDialog setContentView(View content, ViewGroup.LayoutParams params) {
        contentContainer.removeAllViews();
        contentContainer.addView(content, params);
        contentContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public DefaultAlertDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setNegativeButton(getActivity().getText(resId), listener);
    }

    public DefaultAlertDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        return setButton(btnNegative, text, listener);
    }

    public DefaultAlertDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(getActivity().getText(resId), listener);
    }

    public DefaultAlertDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        return setButton(btnPositive, text, listener);
    }

    private DefaultAlertDialog setButton(TextView button, CharSequence text, View.OnClickListener listener) {
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        return setText(button, text);
    }
}
