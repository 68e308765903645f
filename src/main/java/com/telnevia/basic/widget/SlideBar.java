/*
 * Draws a horizontal bar filled up to a thumb position, shown either as a round draggable thumb or
 * as a row of gear dots, and turns touches into an integer progress between min and max. The
 * thumb's pixel center thumbX and progress are kept in step both ways: touches move thumbX and
 * updateProgressFromThumb derives and snaps the progress from it, while setProgress derives thumbX
 * from the progress. The usable track runs from getOffset()/2 to width minus getOffset()/2. A
 * progress or range set before the first draw is turned into a position inside onDraw, and
 * appearance comes from a mutable Builder read on every draw.
 */
package com.telnevia.basic.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telnevia.basic.AppResources;

/**
 * 自定义SlideBar
 */
public class SlideBar extends View {

    //以可拖动的圆形滑块进行展示
    public static final int MODE_SLIDE = 0;
    //以档位的方式进行展示
    public static final int MODE_GEAR = 1;

    private Paint paint;
    /**
     * Bounds of the thumb circle as last drawn in slide mode; ACTION_DOWN hit-tests against it, so
     * it is empty until the first draw, and gear mode never updates it.
     */
    private RectF thumbRect = new RectF();

    //Thumb当前坐标位置，时刻会随触摸位置发生改变
    private float thumbX;
    //当前进度，时刻会随触摸位置发生改变
    private int progress;

    private int min, max;
    private Builder builder = new Builder();

    private OnSlideBarChangeListener listener;
    //是否正在跟踪
    private boolean tracking;
    //Thumb是否已经触碰到
    private boolean touchInside;
    //是否绘制过
    private boolean drawn;
    //下次绘制时是否需要重新计算Thumb位置
    private boolean needsRefresh;

    /**
     * XML attributes override the Builder's pixel defaults; mode has to be read before thumbX is
     * computed, because getOffset depends on it.
     */
    public SlideBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlideBar);
        max = typedArray.getInt(
                AppResources.Styleable.SlideBar_base_Max, 100);
        min = typedArray.getInt(
                AppResources.Styleable.SlideBar_base_Min, 0);
        builder.barHeight = typedArray.getDimensionPixelSize(
                AppResources.Styleable.SlideBar_base_BarHeight, builder.barHeight);
        builder.slideHeight = typedArray.getDimensionPixelOffset(
                AppResources.Styleable.SlideBar_base_SlideHeight, builder.slideHeight);
        builder.backgroundColor = typedArray.getColor(
                AppResources.Styleable.SlideBar_base_BackgroundColor, builder.backgroundColor);
        builder.progressColor = typedArray.getColor(
                AppResources.Styleable.SlideBar_base_ProgressColor, builder.progressColor);
        builder.slideColor = typedArray.getColor(
                AppResources.Styleable.SlideBar_base_SlideColor, builder.slideColor);
        builder.clickable = typedArray.getBoolean(
                AppResources.Styleable.SlideBar_base_Clickable, builder.clickable);
        builder.slideStrokeWidth = typedArray.getDimensionPixelOffset(
                AppResources.Styleable.SlideBar_base_SlideStrokeWidth, builder.slideStrokeWidth);
        builder.slideStrokeColor = typedArray.getColor(
                AppResources.Styleable.SlideBar_base_SlideStrokeColor, builder.slideStrokeColor);
        builder.mode = typedArray.getInt(
                AppResources.Styleable.SlideBar_base_Mode, MODE_SLIDE);
        builder.gearDotDiameter = typedArray.getDimensionPixelOffset(
                AppResources.Styleable.SlideBar_base_GearDotDiameter, builder.gearDotDiameter);
        typedArray.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        //Thumb初始位于进度条的最左端
        thumbX = (getOffset() * 1.0f) / 2;
    }

    /**
     * Clamps thumbX to the track, converts it to a progress by truncation, then moves thumbX back
     * onto that value, so the thumb snaps down to the lower step. With width 345, slideHeight 45,
     * min 0 and max 100, offset is 22.5 and the span is 300; thumbX 174 gives 151.5 × 100 / 300 =
     * 50.5, truncated to 50, and thumbX becomes 50 × 300 / 100 + 22.5 = 172.5. It redraws on every
     * call, but the listener hears fromUser true only when the value actually changes.
     */
    private void updateProgressFromThumb() {
        float offset = (getOffset() * 1.0f) / 2;
        //Thumb允许移动的范围必须在进度条内
        if (thumbX < offset) {
            thumbX = offset;
        } else if (thumbX > getWidth() - offset) {
            thumbX = getWidth() - offset;
        }
        //换算出实际的progress
        int progress = (int) ((thumbX - offset) *
                (max - min) / ((getWidth() - getOffset())) + min);
        //防止出现超出范围的问题
        if (progress < min) {
            progress = min;
        } else if (progress > max) {
            progress = max;
        }
        //修正为实际的Thumb占位，绝对位置
        thumbX = (progress - min) * 1.0f * (getWidth() - getOffset())
                / ((max - min)) + getOffset() / 2f;
        invalidate();
        if (this.progress != progress) {
            this.progress = progress;
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
    }

    /**
     * Clamps to [min, max] and does nothing when the clamped value equals the current one, so
     * setting the same value never notifies. Before the first draw the view's width is not yet
     * used for positioning, so the thumb position is deferred to onDraw through needsRefresh.
     */
    private void applyProgress(int progress, boolean notifyListener) {
        if (progress < min) {
            progress = min;
        } else if (progress > max) {
            progress = max;
        }
        if (progress != this.progress) {
            this.progress = progress;
            if (drawn) {
                thumbX = (progress - min) * 1.0f * (getWidth() - getOffset())
                        / ((max - min)) + getOffset() / 2f;
            } else {
                needsRefresh = true;
            }
            postInvalidate();
            if (notifyListener && listener != null) {
                listener.onProgressChanged(this, progress, false);
            }
        }
    }

    /**
     * Space reserved at the ends of the track: half of it on each side keeps the slide thumb or
     * the outermost gear dots inside the view, and the span that maps to progress is the width
     * minus this value. Unknown modes get 0.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    private int getOffset() {
        //当前支持的模式不同处理方式也不一样
        switch (builder.mode) {
            //根据Thumb宽度来
            case MODE_SLIDE:
                return builder.slideHeight;
            //根据档位圆点的直径来确定
            case MODE_GEAR:
                return builder.gearDotDiameter;
            default:
                //不应该走到这里的
                return 0;
        }
    }

    /**
     * The current progress is not clamped to the new range; only the thumb position is recomputed
     * at the next draw.
     */
    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        needsRefresh = true;
        postInvalidate();
    }

    /**
     * Returns the live Builder; its setters do not redraw, so changes show at the next invalidate.
     */
    public Builder getBuilder() {
        return builder;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getProgress() {
        return progress;
    }

    //不论何种模式，基本是以中线来划分的，采用先绘制进度条，然后绘制滑块的方式
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onDraw(Canvas canvas) {
        // Marks the view as drawn, so later applyProgress calls compute thumbX at once instead of
        // deferring it.
        drawn = true;
        if (needsRefresh) {
            needsRefresh = false;
            thumbX = (progress - min) * 1.0f
                    * (getWidth() - getOffset()) /
                    ((max - min)) + getOffset() / 2f;
        }

        // The shared Paint may still be in STROKE style from the previous draw's thumb outline, so
        // the style is reset first.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(builder.backgroundColor);
        //绘制背景条
        //水平进度条从左画到右，滑块模式下左端留出2像素
        int left = 2;
        // The bar is centered vertically; in gear mode it is inset by one dot radius at each end,
        // so it runs between the centers of the outer dots.
        int top = getHeight() / 2 - builder.barHeight / 2;
        int right = getWidth();
        int bottom = top + builder.barHeight;
        //根据类型的不同，来画不同的进度条
        switch (builder.mode) {
            case MODE_SLIDE:
                right = getWidth();
                break;
            case MODE_GEAR:
                right = getWidth() - builder.gearDotDiameter / 2;
                left = builder.gearDotDiameter / 2;
                break;
            default:
                left = 0;
                break;
        }
        canvas.drawRoundRect(left, top, right, bottom, builder.barHeight,
                builder.barHeight, paint);

        paint.setColor(builder.progressColor);
        //在背景上绘制已完成的进度
        canvas.drawRoundRect(left, top, thumbX, bottom, builder.barHeight,
                builder.barHeight, paint);

        //绘制滑块
        //根据形式来决定
        switch (builder.mode) {
            //仅绘制当前的滑块位置
            case MODE_SLIDE:
                paint.setColor(builder.slideColor);

                // The stroke is centered on the circle, so subtracting its width keeps the outline
                // within slideHeight: with slideHeight 45 and stroke 5 the radius is 20, and the
                // outline's outer edge reaches 22.5, half of 45.
                float radius = (builder.slideHeight
                        - builder.slideStrokeWidth) / 2f;
                float centerY = getHeight() / 2f;
                thumbRect.set(thumbX - radius,
                        centerY - radius,
                        thumbX + radius,
                        centerY + radius);
                canvas.drawCircle(thumbX, centerY,
                        radius, paint);
                if (builder.slideStrokeWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(builder.slideStrokeColor);
                    paint.setStrokeWidth(builder.slideStrokeWidth);
                    canvas.drawCircle(thumbX, centerY,
                            radius, paint);
                }
                break;
            //以档位的形式展示
            case MODE_GEAR:
                //绘制底部的档位
                int count = max - min + 1;
                // There is one dot per integer value, spaced by integer division: with width 420,
                // diameter 20, min 0 and max 4 there are 5 dots 100 apart, centered at 10, 110,
                // 210, 310 and 410, which match the thumbX values for progress 0 to 4.
                int dotX = (getWidth() - builder.gearDotDiameter) /
                        ((max - min));
                float dotRadius = builder.gearDotDiameter / 2f;
                centerY = getHeight() / 2f;
                for (int i = 0; i < count; i ++) {
                    float dotOffset = dotX * i + dotRadius;
                    // A dot is lit when its center lies left of the thumb or at most one radius to
                    // its right, so at progress 2 (thumbX 210) the dots at 10, 110 and 210 are
                    // filled.
                    boolean graph = dotOffset < thumbX ||
                            dotOffset - thumbX <= dotRadius;
                    paint.setColor(graph
                            ? builder.progressColor : builder.backgroundColor);
                    canvas.drawCircle(dotOffset, centerY, dotRadius, paint);
                }
                break;
        }
    }

    /**
     * While the view is enabled, every event is consumed so that it keeps receiving the move and
     * up events of the gesture; when disabled, the default View handling applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // When the press can move the thumb, the finger position becomes the thumb
                    // position right away. The hit test uses the thumb rectangle from the last draw.
                    touchInside = thumbRect.contains(event.getX(), event.getY());
                    if (touchInside || builder.clickable) {
                        thumbX = event.getX();
                    }
                    // When clickable, a press inside the view counts as a grab, so the following
                    // moves drag from there; such a tap can change progress without
                    // onStartTrackingTouch, which fires only on the first move.
                    if (builder.clickable && event.getX() >= 0 && event.getX() <= getWidth() &&
                            event.getY() >= 0 && event.getY() <= getHeight()) {
                        touchInside = true;
                        updateProgressFromThumb();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // dx is measured from the snapped thumbX, so adding it puts the thumb back
                    // under the finger before the next snap.
                    float dx = event.getX() - thumbX;
                    if (touchInside) {
                        if (!tracking) {
                            tracking = true;
                            if (listener != null) {
                                listener.onStartTrackingTouch(this);
                            }
                        }
                        thumbX += dx;
                        updateProgressFromThumb();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Stop is reported only when a move started tracking, so each
                    // onStartTrackingTouch is paired with one onStopTrackingTouch.
                    if (tracking) {
                        tracking = false;
                        if (listener != null) {
                            listener.onStopTrackingTouch(this);
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only redraws: thumbX keeps its pixel value, so a builder with a different mode or thumb size
     * moves the thumb only at the next progress or range update.
     */
    public void setBuilder(@NonNull Builder builder) {
        this.builder = builder;
        postInvalidate();
    }

    public void setOnSlideBarChangeListener(OnSlideBarChangeListener onSlideBarChangeListener) {
        this.listener = onSlideBarChangeListener;
    }

    public void setProgress(int progress) {
        applyProgress(progress, true);
    }

    public void setProgressNoEvent(int progress) {
        applyProgress(progress, false);
    }

    //滑动进度条时产生的变化
    public interface OnSlideBarChangeListener {
        /**
         * fromUser is true for touch-driven changes and false for setProgress.
         */
        void onProgressChanged(@NonNull SlideBar slideBar, int progress, boolean fromUser);

        void onStartTrackingTouch(@NonNull SlideBar slideBar);

        void onStopTrackingTouch(@NonNull SlideBar slideBar);
    }

    //SlideBar的外观配置
    public static class Builder {

        private int progressColor = 0xFF019FE8;
        private int backgroundColor = Color.GRAY;
        /**
         * Default sizes are raw pixels, used when the layout gives no dimension attribute.
         */
        private int barHeight = 30;
        private int slideHeight = 45;
        private int slideColor = Color.WHITE;
        private int slideStrokeWidth;
        private int slideStrokeColor;
        private boolean clickable = true;
        /**
         * Any value other than MODE_SLIDE or MODE_GEAR gives a zero offset and draws only the bar
         * and its filled part, with no thumb or dots.
         */
        private int mode = MODE_SLIDE;

        //档位的点直径
        private int gearDotDiameter = 20;

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public Builder setBarHeight(int barHeight) {
            this.barHeight = barHeight;
            return this;
        }

        public Builder setGearDotDiameter(int gearDotDiameter) {
            this.gearDotDiameter = gearDotDiameter;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setProgressColor(int progressColor) {
            this.progressColor = progressColor;
            return this;
        }

        public Builder setSlideColor(int slideColor) {
            this.slideColor = slideColor;
            return this;
        }

        public Builder setSlideHeight(int slideHeight) {
            this.slideHeight = slideHeight;
            return this;
        }

        public Builder setSlideStrokeWidth(int slideStrokeWidth) {
            this.slideStrokeWidth = slideStrokeWidth;
            return this;
        }

        public Builder setSlideStrokeColor(int slideStrokeColor) {
            this.slideStrokeColor = slideStrokeColor;
            return this;
        }
    }
}
