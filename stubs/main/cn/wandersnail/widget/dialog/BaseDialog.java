package cn.wandersnail.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for wandersnail widget's BaseDialog (not served): a dialog around one content view, with
 * chainable settings and hooks that subclasses override. Theme 0 gives a plain window with no
 * title and a transparent background, so the content draws its own.
 */
@SuppressWarnings("unchecked")
public class BaseDialog<T extends BaseDialog<T>> {
    protected View view;
    private final Activity activity;
    private final HostDialog dialog;

    public BaseDialog(Activity activity, int layoutResId) {
        this(activity, View.inflate(activity, layoutResId, null), 0);
    }

    public BaseDialog(Activity activity, int layoutResId, int themeResId) {
        this(activity, View.inflate(activity, layoutResId, null), themeResId);
    }

    public BaseDialog(Activity activity, View view) {
        this(activity, view, 0);
    }

    public BaseDialog(Activity activity, View view, int themeResId) {
        this.activity = activity;
        this.view = view;
        dialog = new HostDialog(activity, themeResId);
        if (themeResId == 0) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> onShow());
        dialog.setOnDismissListener(d -> onDismiss());
        dialog.setOnCancelListener(d -> onCancel());
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return dialog.getContext();
    }

    public T setSize(int width, int height) {
        dialog.getWindow().setLayout(width, height);
        return (T) this;
    }

    public T setGravity(int gravity) {
        dialog.getWindow().setGravity(gravity);
        return (T) this;
    }

    public T setAnimation(int styleResId) {
        dialog.getWindow().setWindowAnimations(styleResId);
        return (T) this;
    }

    public T setDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return (T) this;
    }

    public T setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return (T) this;
    }

    public T show() {
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return (T) this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void cancel() {
        dialog.cancel();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    protected void onCancel() {
    }

    protected void onBackPressed() {
    }

    protected void onAttachedToWindow() {
    }

    protected void onDetachedFromWindow() {
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return dialog.superKeyDown(keyCode, event);
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return dialog.superKeyUp(keyCode, event);
    }

    private class HostDialog extends Dialog {
        HostDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return BaseDialog.this.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return BaseDialog.this.onKeyUp(keyCode, event);
        }

        boolean superKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        boolean superKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void onBackPressed() {
            BaseDialog.this.onBackPressed();
            super.onBackPressed();
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            BaseDialog.this.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            BaseDialog.this.onDetachedFromWindow();
        }
    }
}
