/*
 * Draws a round shutter button as a pie split into two colored sectors sized by minTime relative
 * to maxTime, covered by an inner circle in the enabled or disabled color, an optional white ring
 * and an optional centered icon. onSizeChanged computes the outer and inner rectangles that onDraw
 * uses. startTicker runs a linear animation lasting maxTime seconds that moves a white wedge once
 * around the circle from the top; stopTicker hides the wedge and clears the animation.
 */
package com.soltavo.you.ui.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.soltavo.you.R;

public class TimedShutterButton extends View {
    /**
     * Canvas arc angles start at the 3 o'clock direction and grow clockwise, so 270 degrees is the
     * top of the circle.
     */
    private static final float TICKER_START_ANGLE = 270.0f;
    private RectF bounds;
    private Paint disabledPaint;
    private Paint enabledPaint;
    private Paint firstColorPaint;
    private RectF innerBounds;
    private Paint secondColorPaint;
    private Paint strokePaint;
    TickerAnimation tickerAnimation;
    private Paint tickerPaint;
    /**
     * The one-argument constructor leaves buttonColor and disabledColor at 0, a fully transparent
     * color int.
     */
    private int firstColor = 0;
    private int secondColor = 0;
    private int buttonColor = 0;
    private int disabledColor = 0;
    private int minTime = 0;
    private int maxTime = 1;
    private float innerPadding = 0.0f;
    private float strokeWidth = 0.0f;
    private BitmapDrawable iconDrawable = null;
    private boolean tickerVisible = false;
    /**
     * Start angle of the white wedge, rewritten on every animation frame.
     */
    private float tickerAngle = TICKER_START_ANGLE;
    private float tickerSweep = 7.2999997f;

    private final class TickerAnimation extends Animation {
        public TickerAnimation(int duration) {
            setDuration(duration);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Maps progress to one full turn from the top; for example, interpolatedTime 0.25
            // gives (90 + 270) % 360 = 0, the 3 o'clock position, and 0.5 gives 450 % 360 = 90,
            // the bottom; postInvalidate then schedules a redraw.
            TimedShutterButton.this.tickerAngle = ((interpolatedTime * 360.0f) + TimedShutterButton.TICKER_START_ANGLE) % 360.0f;
            TimedShutterButton.this.postInvalidate();
        }
    }

    public TimedShutterButton(Context context) {
        super(context);
        this.firstColor = Color.parseColor("#cf3333");
        this.secondColor = Color.parseColor("#43dc63");
        init(context);
    }

    public TimedShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With default style attribute and resource both 0, only the XML attributes and the theme
        // supply values; the finally block recycles the array even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimedShutterButton, 0, 0);
        try {
            this.firstColor = a.getColor(R.styleable.TimedShutterButton_tsb_firstColor, Color.parseColor("#cf3333"));
            this.secondColor = a.getColor(R.styleable.TimedShutterButton_tsb_secondColor, Color.parseColor("#43dc63"));
            this.buttonColor = a.getColor(R.styleable.TimedShutterButton_tsb_buttonColor, Color.parseColor("#43dc63"));
            this.disabledColor = a.getColor(R.styleable.TimedShutterButton_tsb_disabledColor, Color.parseColor("#d8d8d8"));
            this.minTime = a.getInteger(R.styleable.TimedShutterButton_tsb_minTime, 0);
            this.maxTime = a.getInteger(R.styleable.TimedShutterButton_tsb_maxTime, 0);
            this.innerPadding = a.getDimension(R.styleable.TimedShutterButton_tsb_innerPadding, 5.0f);
            this.strokeWidth = a.getDimension(R.styleable.TimedShutterButton_tsb_strokeWidth, 0.0f);
            // The cast requires a BitmapDrawable, otherwise it throws ClassCastException; a
            // missing attribute leaves null, and onDraw then skips the icon.
            this.iconDrawable = (BitmapDrawable) a.getDrawable(R.styleable.TimedShutterButton_tsb_videoIcon);
        } finally {
            a.recycle();
        }
        init(context);
    }

    /**
     * The paints copy the color fields at this moment, so both constructors call this only after
     * those fields are set.
     */
    private void init(Context context) {
        this.firstColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.firstColorPaint.setColor(this.firstColor);
        this.secondColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.secondColorPaint.setColor(this.secondColor);
        this.tickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tickerPaint.setColor(Color.WHITE);
        this.enabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.enabledPaint.setColor(this.buttonColor);
        this.disabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.disabledPaint.setColor(this.disabledColor);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        // Empty rectangles until onSizeChanged supplies real ones.
        this.bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        this.innerBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: minTime 5 and maxTime 10 give 0.5 * 360 = 180 degrees.
        float firstSweepAngle = ((float) this.minTime / this.maxTime) * 360.0f;
        // useCenter true draws filled wedges to the center; the second sector starts where the
        // first ends and covers the rest, e.g. a 180 degree first sector makes the second start at
        // 450 % 360 = 90 and sweep 180.
        canvas.drawArc(this.bounds, TICKER_START_ANGLE, firstSweepAngle, true, this.firstColorPaint);
        canvas.drawArc(this.bounds, (TICKER_START_ANGLE + firstSweepAngle) % 360.0f, 360.0f - firstSweepAngle, true, this.secondColorPaint);
        if (this.tickerVisible) {
            canvas.drawArc(this.bounds, this.tickerAngle, this.tickerSweep, true, this.tickerPaint);
        }
        // Drawn after the sectors and the wedge, the filled inner circle covers their middle so
        // they show only as an outer ring.
        if (isEnabled()) {
            canvas.drawOval(this.innerBounds, this.enabledPaint);
        } else {
            canvas.drawOval(this.innerBounds, this.disabledPaint);
        }
        if (this.strokeWidth > 0.0f) {
            canvas.drawOval(this.innerBounds, this.strokePaint);
        }
        if (this.iconDrawable == null) {
            return;
        }
        // Center the icon inside the inner circle
        float iconHeight = this.iconDrawable.getBitmap().getHeight();
        float iconWidth = this.iconDrawable.getBitmap().getWidth();
        // For example, an inner rectangle with left 10 and width 100 and a 40 pixel wide icon puts
        // the icon at x = 10 + (100 - 40) / 2 = 40.
        canvas.drawBitmap(this.iconDrawable.getBitmap(), this.innerBounds.left + ((this.innerBounds.width() - iconWidth) / 2.0f), ((this.innerBounds.height() - iconHeight) / 2.0f) + this.innerBounds.top, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float right = w - getPaddingRight();
        float top = getPaddingTop();
        float bottom = h - getPaddingBottom();
        this.bounds = new RectF(left, top, right, bottom);
        // Example: a 100 by 100 view without padding and innerPadding 5 gives bounds 0..100 and an
        // inner rectangle 5..95 on both axes.
        this.innerBounds = new RectF(this.bounds.left + this.innerPadding, this.bounds.top + this.innerPadding, this.bounds.right - this.innerPadding, this.bounds.bottom - this.innerPadding);
    }

    public Integer getMinTime() {
        return Integer.valueOf(this.minTime);
    }

    /**
     * Unboxing throws NullPointerException for a null argument; the redraw updates the sector
     * split.
     */
    public void setMinTime(Integer minTime) {
        this.minTime = minTime.intValue();
        postInvalidate();
    }

    public Integer getMaxTime() {
        return Integer.valueOf(this.maxTime);
    }

    public void setMaxTime(Integer maxTime) {
        this.maxTime = maxTime.intValue();
        postInvalidate();
    }

    public void startTicker() {
        this.tickerAngle = TICKER_START_ANGLE;
        this.tickerVisible = true;
        // maxTime counts seconds, converted here to the milliseconds the animation expects.
        this.tickerAnimation = new TickerAnimation(this.maxTime * 1000);
        startAnimation(this.tickerAnimation);
        this.tickerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the wedge here makes it vanish once a full turn has finished.
                TimedShutterButton.this.tickerVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void stopTicker() {
        // The flag is cleared first so the next draw shows no wedge even while the animation is
        // being cleared.
        this.tickerVisible = false;
        clearAnimation();
        requestLayout();
    }
}
