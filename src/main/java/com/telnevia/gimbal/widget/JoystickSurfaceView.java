/*
 * Draws a joystick on a transparent surface kept above the window: a round base image and a knob,
 * and while the knob is dragged, one of eight direction images in place of the base. When the
 * surface is created, the base and knob bitmaps are scaled to the canvas size, the drag radius is
 * computed, and only then is the touch listener attached. A touch-down on the knob starts a drag.
 * Each move clamps the offset to totalRadius, draws it through drawIndicator, and reports the
 * angle and radius to JoystickCallback. Lifting or cancelling redraws the knob at the centre and
 * reports the return to centre.
 */
package com.telnevia.gimbal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telnevia.gimbal.AppResources;

public class JoystickSurfaceView extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback {
    /**
     * The directions are bit flags: top 1, right 2, bottom 4, left 8. Each diagonal is the OR of
     * its two neighbours, so TOP_RIGHT is 1|2 = 3 and BOTTOM_LEFT is 4|8 = 0x0C.
     */
    public static final int DIRECTION_TOP        = 0x01;
    public static final int DIRECTION_TOP_RIGHT  = 0x03;
    public static final int DIRECTION_RIGHT      = 0x02;
    public static final int DIRECTION_BOTTOM_RIGHT  = 0x06;
    public static final int DIRECTION_BOTTOM     = 0x04;
    public static final int DIRECTION_BOTTOM_LEFT   = 0x0C;
    public static final int DIRECTION_LEFT       = 0x08;
    public static final int DIRECTION_TOP_LEFT   = 0x09;

    private static final int STATE_IDLE = 0;
    private static final int STATE_MOVING = 1;

    private JoystickCallback callback;
    private SurfaceHolder surfaceHolder;

    /**
     * The state becomes STATE_MOVING only when ACTION_DOWN lands inside knobRect, and only in that
     * state are ACTION_MOVE events acted on.
     */
    private int             state;
    private Rect            baseRect;
    private Rect            knobRect;
    private PointF          touchDownPoint;
    /**
     * The value stays -1 until initBitmaps computes it, so getTotalRadius returns -1 before the
     * surface exists.
     */
    private int             totalRadius = -1;

    private Bitmap          baseBitmap;
    private Bitmap          knobBitmap;
    /**
     * The eight direction images start as null. Each is decoded and scaled to the base size the
     * first time drawIndicator needs it, then cached in its field.
     */
    private Bitmap          topBitmap;
    private Bitmap          topRightBitmap;
    private Bitmap          rightBitmap;
    private Bitmap          bottomRightBitmap;
    private Bitmap          bottomBitmap;
    private Bitmap          bottomLeftBitmap;
    private Bitmap          leftBitmap;
    private Bitmap          topLeftBitmap;

    public JoystickSurfaceView(Context context) {
        super(context);
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        // Keeping the surface on top with a translucent format lets the pixels that redraw clears
        // show the views behind.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public JoystickSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public JoystickSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * The y value is negated because screen y grows downward, so a drag straight up gives 90.
     * atan2 yields -180..180; adding 360 and taking the remainder maps this to 0..359. For
     * example, x=-1, y=1 gives -135, then 225.
     */
    public static int getAngle(float x, float y) {
        return (int) ((int) (Math.toDegrees(Math.atan2(-y, x)) + 360.0f)) % 360;
    }

    /**
     * The reserved value is half the width of each axis sector. With 30: 0-30 right, 31-60
     * top-right, 61-120 top, 121-150 top-left, 151-210 left, 211-240 bottom-left, 241-300 bottom,
     * 301-330 bottom-right, 331-360 right. Axis sectors span 60 degrees and diagonals 30. Angles
     * above 360 return 0.
     */
    public static int getDirection(int angle, int reserved) {
        if(angle <= reserved) {             return DIRECTION_RIGHT; }
        if(angle <= (90 - reserved)) {      return DIRECTION_TOP_RIGHT; }
        if(angle <= (90 + reserved)) {      return DIRECTION_TOP; }
        if(angle <= (180 - reserved)) {     return DIRECTION_TOP_LEFT; }
        if(angle <= (180 + reserved)) {     return DIRECTION_LEFT; }
        if(angle <= (270 - reserved)) {     return DIRECTION_BOTTOM_LEFT; }
        if(angle <= (270 + reserved)) {     return DIRECTION_BOTTOM; }
        if(angle <= (360 - reserved)) {     return DIRECTION_BOTTOM_RIGHT; }
        if(angle <= 360) {                  return DIRECTION_RIGHT; }
        return 0;
    }

    /**
     * Clears the whole surface, then draws the base and the knob at their centred rects. It relies
     * on initBitmaps having filled those fields already. When lockCanvas returns null, nothing is
     * drawn or posted.
     */
    private void redraw() {
        Canvas canvas = surfaceHolder.lockCanvas();
        Paint paint = new Paint();
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if(canvas != null) {
            canvas.drawPaint(paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        if(canvas != null) {
            canvas.drawBitmap(baseBitmap, baseRect.left, baseRect.top, bitmapPaint);
            canvas.drawBitmap(knobBitmap, knobRect.left, knobRect.top, bitmapPaint);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The canvas is locked here only to read the surface size. Bitmaps are created only while
     * still null, so a later surface recreation or size change keeps the first sizes and rects.
     */
    private void initBitmaps() {
        Canvas canvas = surfaceHolder.lockCanvas();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if(baseBitmap == null) {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), AppResources.ProductType.joy_indicator_null);
            // The base is a square with side equal to the height, centred horizontally, and y is
            // always 0. For example, at 400x300 this gives baseRect (50,0,350,300).
            int x = (width - height) / 2;
            int y = (height - height) / 2;
            baseRect = new Rect(x, y, x + height, y + height);
            baseBitmap = Bitmap.createScaledBitmap(temp, height, height, false);
            temp.recycle();
        }
        if(knobBitmap == null) {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), AppResources.ProductType.joy_slide);
            int size = (int) (width * 0.3875);// 砖块大约占据视图近乎4/10的空间
            // The knob is centred both ways. At 400x300 the size is 155, giving x=122 and y=72.
            int x = (width - size) / 2;
            int y = (height - size) / 2;
            knobRect = new Rect(x, y, x + size, y + size);
            knobBitmap = Bitmap.createScaledBitmap(temp, size, size, false);
            temp.recycle();
        }

        surfaceHolder.unlockCanvasAndPost(canvas);

        // The drag limit is the horizontal gap between the base and knob left edges, minus 5% of
        // the base width. Continuing the example: |50-122| - (int)(300*0.05) = 72 - 15 = 57.
        totalRadius = Math.abs(baseRect.left - knobRect.left) - (int) (baseRect.width() * 0.05);

        // The listener is attached last so that onTouch never runs before the rects and
        // totalRadius exist.
        setOnTouchListener(this);
    }

    /**
     * Keeps the direction of the offset but sets its length to totalRadius. With a radius of 57,
     * the offset (100,0) becomes (57,0).
     */
    private double[] scaleToRadius(float touchX, float touchY) {
        double angle = Math.atan2(touchY, touchX);
        double scaleX = totalRadius * Math.cos(angle);
        double scaleY = totalRadius * Math.sin(angle);
        return new double[] { scaleX, scaleY };
    }

    /**
     * The translate arguments are the knob's offset from its centred position. The offset picks a
     * direction image, which replaces the base image, and the knob is drawn shifted by the offset.
     */
    private void drawIndicator(float translateX, float translateY) {
        Canvas canvas = surfaceHolder.lockCanvas();
        Paint paint = new Paint();
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if(canvas != null) {
            canvas.drawPaint(paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        int angle = getAngle(translateX, translateY);
        // The angle from getAngle is always 0..359, so with a reserve of 30 getDirection always
        // returns one of the eight flags.
        int direction = getDirection(angle, 30);
        Bitmap draw = null;
        switch (direction) {
            case DIRECTION_TOP:
                // The image is decoded and scaled to the base rect size on first use only. The
                // full-size decoded bitmap is recycled at once.
                if (this.topBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_top);
                    this.topBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(), this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.topBitmap;
                break;
            case DIRECTION_TOP_RIGHT:
                if (this.topRightBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_top_right);
                    this.topRightBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(), this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.topRightBitmap;
                break;
            case DIRECTION_RIGHT:
                if (this.rightBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_right);
                    this.rightBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(), this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.rightBitmap;
                break;
            case DIRECTION_BOTTOM_RIGHT:
                if (this.bottomRightBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_bottom_right);
                    this.bottomRightBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(),
                            this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.bottomRightBitmap;
                break;
            case DIRECTION_BOTTOM:
                if (this.bottomBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_bottom);
                    this.bottomBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(),
                            this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.bottomBitmap;
                break;
            case DIRECTION_BOTTOM_LEFT:
                if (this.bottomLeftBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_bottom_left);
                    this.bottomLeftBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(),
                            this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.bottomLeftBitmap;
                break;
            case DIRECTION_LEFT:
                if (this.leftBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_left);
                    this.leftBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(), this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.leftBitmap;
                break;
            case DIRECTION_TOP_LEFT:
                if (this.topLeftBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeResource(getResources(),
                            AppResources.ProductType.joy_indicator_top_left);
                    this.topLeftBitmap = Bitmap.createScaledBitmap(temp, this.baseRect.width(), this.baseRect.height(), false);
                    temp.recycle();
                }
                draw = this.topLeftBitmap;
                break;
            default:
                // Nothing to do
        }
        Rect rect = this.baseRect;
        int x = rect.left;
        int y = rect.top;
        if(canvas != null && draw != null) {
            // The direction image is drawn at the base position, covering the whole base area.
            canvas.drawBitmap(draw, x, y, bitmapPaint);

            rect = this.knobRect;
            // The offset is added to the centred knob rect, so a zero offset draws the knob
            // exactly as redraw does.
            x = (int) (rect.left + translateX);
            y = (int) (rect.top + translateY);

            canvas.drawBitmap(knobBitmap, x, y, bitmapPaint);

            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // initBitmaps must run first, because redraw draws bitmaps and rects that only it creates.
        initBitmaps();
        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Masking removes the pointer-index bits, so actions compare by type alone.
        switch(e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPoint = new PointF(e.getX(), e.getY());
                // A drag starts only when the finger lands on the knob. Touches elsewhere leave
                // the state idle, and the following moves are ignored.
                if(knobRect != null && knobRect.contains((int) touchDownPoint.x, (int) touchDownPoint.y)) {
                    state = STATE_MOVING;
                    if(callback != null) {
                        callback.onJoystickStartMove();
                    }
                } else {
                    state = STATE_IDLE;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(state == STATE_MOVING) {
                    // The offset is measured from the touch-down point, not from the knob centre,
                    // so the knob follows the finger's relative motion.
                    float moveX = e.getX() - touchDownPoint.x;
                    float moveY = e.getY() - touchDownPoint.y;
                    double radius;
                    // Offsets beyond totalRadius are clamped onto the circle. For example, with a
                    // radius of 57, a move of (60,80) has length 100 and becomes (34.2,45.6), with
                    // the radius reported as 57.
                    if(Math.sqrt(Math.pow(moveX, 2) + Math.pow(moveY, 2)) > totalRadius) {
                        radius = totalRadius;
                        double[] scaled = scaleToRadius(moveX, moveY);
                        moveX = (float) scaled[0];
                        moveY = (float) scaled[1];
                    } else {
                        radius = Math.sqrt(Math.pow(moveX, 2) + Math.pow(moveY, 2));
                    }
                    drawIndicator(moveX, moveY);
                    // The angle is taken from the clamped offset, the same one drawIndicator used,
                    // so the reported direction matches the drawn one.
                    int cmd = getAngle(moveX, moveY);
                    //Handle callback
                    if(callback != null) {
                        callback.onJoystickDirectionChange(cmd, (int) radius);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // This runs whatever the state, so onJoystickBackToCenter also fires after a touch
                // that never started a drag.
                state = STATE_IDLE;
                redraw();
                if(callback != null) {
                    callback.onJoystickBackToCenter();
                }
                break;
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }

    public JoystickCallback getCallback() {
        return callback;
    }

    public void setCallback(JoystickCallback callback) {
        this.callback = callback;
    }

    public int getTotalRadius() {
        return totalRadius;
    }

    /**
     * angleInDegree is 0..359, measured counter-clockwise from the right with up at 90. radius is
     * the clamped drag length in pixels, 0..totalRadius.
     */
    public interface JoystickCallback {
        void onJoystickStartMove();
        void onJoystickDirectionChange(int angleInDegree, int radius);
        void onJoystickBackToCenter();
    }
}
