/*
 * Draws a circular heat selector with six stops 60 degrees apart, measured clockwise from 12
 * o'clock, and turns touches on the ring into a HeatLevel. The angle field is written only by
 * applyAngle, which snaps any angle from a touch, setHeatLevel or the stored progress to a stop
 * and sets heatLevel and currentColor with it; updatePointerPosition then turns that angle into
 * pointer coordinates. onMeasure sets the center and radius that the pointer math, hit-testing,
 * the cached wheel and the lazily built gradient all read. onDraw animates the colored arc from
 * previousAngle to angle and labels the stops, while touchEnabled blocks new touches until a
 * background thread reopens it.
 */
package com.telberia.furyheatsystem.customUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.features.process.HeatLevel;

import java.util.concurrent.atomic.AtomicBoolean;

import app.alarms.AttributeIds;

/**
 * Circle seek bar, has a max process and current process,
 * its shape is a ring.
 */
public class CircleSeekBar extends View {

    //RingSeekBar max process, maybe less than 100
    private int maxProcess;

    //RingSeekBar reached color
    private int reachedColor;

    //color of the stop marks and of the pointer arrows
    private int tickColor;

    //RingSeekBar reached bar size
    private float reachedWidth;

    //RingSeekBar unreached color
    private int unreachedColor;

    //RingSeekBar unreached ring's width
    private float unreachedWidth;

    //RingSeekBar pointer color
    private int pointerColor;

    //RingSeekBar pointer radius
    private float pointerRadius;

    //RingSeekBar background cache, accelerate draw speed
    private Bitmap wheelCache;

    //draw ring seek bar background cache bitmap
    private boolean wheelHasCache;

    //RingSeekBar background bar's cache object
    private Canvas wheelCanvas;

    /**
     * listener object
     */
    private HeatLevelListener listener;

    /**
     * Set in onMeasure: the view's center and the radius of the ring's centerline, in pixels;
     * every drawn shape and the touch test use them.
     */
    private float centerX;
    private float centerY;
    private float radius;

    /**
     * paints
     */
    private Paint reachedPaint;
    private Paint unreachedPaint;
    private Paint pointerPaint;
    private Paint tickPaint;
    private Paint textPaint;

    /**
     * Angle of the "Off" position, where the reached bar starts.
     */
    private final double iniBias = 60;

    /**
     * Stays null until the first onDraw, which builds it once centerX and centerY are known and
     * attaches it to reachedPaint.
     */
    SweepGradient gradient;

    /**
     * One stop per sixth of a turn, so after onDraw's -90 degree canvas rotation each color sits
     * at a multiple of 60 degrees clockwise from the top, matching the stop angles.
     */
    float[] gradientPositions = new float[]  { 0f, 1f / 6f, 2f / 6f, 3f / 6f, 4f / 6f, 5f / 6f, 6f / 6f };

    /**
     * Field initializers run after the View constructor returns, so getContext() is already set;
     * entry i is the color at 60*i degrees, with the super-boost color at both ends so the sweep
     * closes on the same color.
     */
    int[] gradientColors = new int[] {
            ContextCompat.getColor(getContext(), R.color.super_boost_power),
            ContextCompat.getColor(getContext(), R.color.power_off),
            ContextCompat.getColor(getContext(), R.color.low_power),
            ContextCompat.getColor(getContext(), R.color.medium_power),
            ContextCompat.getColor(getContext(), R.color.high_power),
            ContextCompat.getColor(getContext(), R.color.boost_power),
            ContextCompat.getColor(getContext(), R.color.super_boost_power)
    };

    /**
     * Progress is in 0..maxProcess units; angle is the snapped pointer angle in degrees clockwise
     * from the top, and previousAngle is where the arc animation starts.
     */
    private int currentProgress;
    private double previousAngle = iniBias;
    /**
     * Gradient color of the active stop; it tints the active label and is returned by
     * getCurrentColor.
     */
    private int currentColor;
    private double angle = iniBias;
    private HeatLevel heatLevel = HeatLevel.OFF;
    /**
     * While false, the top stop cannot be selected and applyAngle turns that band into BOOST.
     */
    private boolean superBoostEnabled = false;

    /**
     * Pointer center in pixels, refreshed by updatePointerPosition after angle or geometry
     * changes.
     */
    private float pointerX;
    private float pointerY;

    /**
     * Arc animation length in milliseconds; onTouchEvent keeps touch locked for 1.2 times this.
     */
    private long animDuration = 200;
    private long animStartTime;
    /**
     * Atomic because it is cleared on the UI thread and set back by a background thread.
     */
    private AtomicBoolean touchEnabled = new AtomicBoolean(true);

    public CircleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * CircleSeekBar initialization, should initialize paint object and parse
     * attributes form xml file.
     *
     * @param context context object send to super constructor
     * @param attrs   attributes parsed form xml file
     */
    public CircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
        initPaint();
    }

    /**
     * Builds a view-sized bitmap holding only the background ring; onDraw calls it when
     * wheelCanvas is still null, so the ring uses the center and radius of that first draw.
     */
    private void createWheelCache(float centerX, float centerY, float radius) {
        wheelCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        wheelCanvas = new Canvas(wheelCache);
        wheelCanvas.drawCircle(centerX, centerY, radius, unreachedPaint);
    }

    /**
     * The following three auxiliary routines are used to calculate the
     * position and control properties
     */
    private float pointX(double radian) {
        return centerX + (float) Math.cos(radian) * radius;
    }

    private float pointY(double radian) {
        // Subtracts because screen y grows downward while the math angle turns counter-clockwise
        // from 3 o'clock.
        return centerY - (float) Math.sin(radian) * radius;
    }

    /**
     * Scales the snapped angle to progress units: angle 120 with maxProcess 100 gives round(33.33)
     * = 33.
     */
    private int getSelectedValue() {
        float selectedAngle = (float) angle;
        float ratio = selectedAngle / 360;
        return Math.round(maxProcess * ratio);
    }

    /**
     * Snaps an angle in degrees to the stop owning its 60-degree band and sets heatLevel and
     * currentColor to match; for example 100 falls in 90..150, giving LOW at 120.
     */
    private void applyAngle(double angle) {
        // The top band wraps past 360, so it is tested first; its rewritten angle, 359.9 or 300,
        // passes through the later checks without changing the result.
        if (angle < 30 || angle >= 330) {
            if (superBoostEnabled) {
                heatLevel = HeatLevel.SUPERBOOST;
                angle = 359.9;
            } else {
                // With super boost off the listener is still told SUPERBOOST here, then the
                // pointer settles on BOOST; onTouchEvent reports BOOST right after.
                if (listener != null) {
                    listener.onHeatLevelChanged(HeatLevel.SUPERBOOST);
                }
                heatLevel = HeatLevel.BOOST;
                angle = 300;
            }
        }

        if (angle >= 30 && angle < 90) {
            heatLevel = HeatLevel.OFF;
            angle = 60;
        }
        if (angle >= 90 && angle < 150) {
            heatLevel = HeatLevel.LOW;
            angle = 120;
        }
        if (angle >= 150 && angle < 210) {
            heatLevel = HeatLevel.MEDIUM;
            angle = 180;
        }
        if (angle >= 210 && angle < 270) {
            heatLevel = HeatLevel.HIGH;
            angle = 240;
        }
        if (angle >= 270 && angle < 330) {
            heatLevel = HeatLevel.BOOST;
            angle = 300;
        }

        // Index (level+1) mod 6 is the tick index of the stop, the same rule onDraw uses to tint
        // the active label.
        currentColor = gradientColors[(heatLevel.getLevel()+1)%6];
        // The parameter shadows the field, so this line is what stores the snapped angle.
        this.angle = angle;
    }


    private int resolveColor(int colorId) {
        return getContext().getColor(colorId);
    }

    /**
     * initialize attributes
     *
     * @param attrs   AttributeSet, attributes parsed form xml file
     * @param defStyle style of circle seek bar
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // get AttributeSet object's attributes, like maxProcess
        // and other attributes.
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, AttributeIds.CIRCLE_SEEK_BAR, defStyle, 0);
        // Index constants from Attributes pick entries of the styled array; the default scale is
        // 0..100.
        maxProcess = mTypedArray.getInt(Attributes.max_process, 100);
        currentProgress = mTypedArray.getInt(Attributes.cur_process, 16);
        // Clamping keeps syncAngle's progress-to-degrees ratio at most 1.
        if (currentProgress > maxProcess) {
            currentProgress = maxProcess;
        }

        // The reached_color attribute supplies the tick and arrow color, falling back to the
        // stop_marks color.
        tickColor = mTypedArray.getColor(Attributes.reached_color, resolveColor(R.color.stop_marks));
        unreachedColor = mTypedArray.getColor(Attributes.unreached_color, resolveColor(R.color.wheel_background));

        // Ring thickness defaults to 40 dp in pixels; the reached arc width defaults to it and the
        // pointer radius to half of it.
        unreachedWidth = mTypedArray.getDimension(Attributes.unreached_width,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        40,
                        getResources().getDisplayMetrics()));
        reachedWidth = mTypedArray.getDimension(Attributes.reached_width, unreachedWidth);

        pointerColor = mTypedArray.getColor(Attributes.pointer_color, resolveColor(R.color.wheel_pointer_color));
        pointerRadius = mTypedArray.getDimension(Attributes.pointer_radius, reachedWidth / 2.0f);

        // Off by default, so the background ring is stroked every frame unless the layout enables
        // the bitmap cache.
        wheelHasCache = mTypedArray.getBoolean(Attributes.wheel_has_cache, false);
        currentColor = gradientColors[heatLevel.getLevel()+1];
        // Center and radius are still zero here, so the pointer coordinates are provisional until
        // onMeasure runs syncAngle again.
        syncAngle();
        // make sure recycle the TypedArray.
        mTypedArray.recycle();
    }

    /**
     * initialize paint properties, such as color and stroke width
     */
    private void initPaint() {
        unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedPaint.setColor(unreachedColor);
        unreachedPaint.setStyle(Paint.Style.STROKE);
        unreachedPaint.setStrokeWidth(unreachedWidth);

        reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // During construction gradient is still null; onDraw attaches the sweep shader once it
        // exists.
        reachedPaint.setShader(gradient);
        reachedPaint.setStyle(Paint.Style.STROKE);
        reachedPaint.setStrokeWidth(reachedWidth);
        // Round caps give both ends of the reached arc rounded tips.
        reachedPaint.setStrokeCap(Paint.Cap.ROUND);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(pointerColor);
        pointerPaint.setStyle(Paint.Style.FILL);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(tickColor);
        // Fixed 8-pixel stroke, not scaled by density, for the stop marks and the pointer arrows.
        tickPaint.setStrokeWidth(8);
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);


        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.qtypesquare_book);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setColor(Color.WHITE);
        // Scaled pixels, so label size follows the user's font-size setting.
        textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
    }

    private boolean isTouchOnRing(float x, float y) {
        // Compares squared distances to skip a square root; a touch counts only strictly between
        // the background stroke's edges, radius minus and plus half the ring width.
        float touchedRadius = (float) Math.pow(x - centerX, 2) + (float) Math.pow(y - centerY, 2);
        if (touchedRadius > Math.pow(radius - unreachedWidth / 2, 2) && touchedRadius < Math.pow(radius + unreachedWidth / 2, 2)) {
            return true;
        }
        return false;
    }

    private void syncAngle() {
        // Progress to degrees: 16 of 100 gives 57.6, which applyAngle snaps to OFF at 60.
        applyAngle((double) currentProgress / maxProcess * 360);
        updatePointerPosition();
    }

    private void updatePointerPosition() {
        //from degrees to radians
        double radians = Math.toRadians((450 - angle) % 360);
        pointerX = pointX(radians);
        pointerY = pointY(radians);
    }

    public void setHeatLevel(HeatLevel heatLevel) {
        // Integer math puts progress at (level+1) sixths of the max, e.g. 2*100/6 = 33, which
        // syncAngle maps to 118.8 degrees and snaps to 120; applyAngle then rewrites heatLevel
        // from that band.
        this.currentProgress = (heatLevel.getLevel()+1) * maxProcess / 6;
        this.heatLevel = heatLevel;
        // Starting from the old angle with a fresh clock makes onDraw sweep the arc to the new
        // stop.
        previousAngle = angle;
        animStartTime = System.currentTimeMillis();
        syncAngle();
        invalidate();
    }

    public int getCurrentColor(){
        return currentColor;
    }

    /**
     * Only changes the flag; labels follow on the next draw and snapping on the next applyAngle.
     */
    public void disableSuperBoost() {
        superBoostEnabled = false;
    }

    public void enableSuperBoost() {
        superBoostEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float left, right, top, bottom;

        left = centerX - radius;
        right = centerX + radius;
        top = centerY - radius;
        bottom = centerY + radius;

        // With the cache on, the background ring comes from the bitmap; otherwise it is stroked
        // directly.
        if (wheelHasCache) {
            if (wheelCanvas == null) {
                createWheelCache(centerX, centerY, radius);
            }
            canvas.drawBitmap(wheelCache, 0, 0, null);
        } else {
            canvas.drawCircle(centerX, centerY, radius, unreachedPaint);
        }

        // Built here rather than in the constructor because the sweep center comes from onMeasure.
        if (gradient == null) {
            gradient = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
            reachedPaint.setShader(gradient);
        }

        //draw reached bar, should consider whether has cache
        canvas.save();
        // Rotating by -90 makes drawArc's zero point to 12 o'clock, so arc angles equal angle and
        // iniBias directly.
        canvas.rotate(-90, centerX, centerY);

        // Rising case: a fixed arc from the Off stop to previousAngle plus a growing arc toward
        // angle; going 120 to 240, halfway draws 60..120 and 120..180.
        float reachedSweep = (float) previousAngle - (float) iniBias;
        float startAngle = (float) previousAngle;

        float animProgress = (float) (System.currentTimeMillis() - animStartTime) / animDuration;
        if(animProgress > 1) animProgress = 1;
        // Falling case: the fixed arc ends at the new angle and the second arc shrinks as progress
        // runs backwards; going 240 to 120, halfway draws 60..120 and 120..180.
        if(previousAngle > angle){
            animProgress = 1 - animProgress;
            reachedSweep = (float) angle - (float) iniBias;
            startAngle = (float) angle;
        }
        // The difference's sign depends on direction, so the absolute value gives a clockwise
        // sweep both ways.
        float sweepAngle = (float)(previousAngle - angle) * animProgress;
        if(sweepAngle < 0){
            sweepAngle = -sweepAngle;
        }
        canvas.drawArc(new RectF(left, top, right, bottom), (float)iniBias, reachedSweep, false, reachedPaint);
        canvas.drawArc(new RectF(left, top, right, bottom), startAngle, sweepAngle, false, reachedPaint);
        // Requests another frame until animDuration has elapsed, driving the animation without a
        // timer.
        if(System.currentTimeMillis() - animStartTime < animDuration) invalidate();
        canvas.restore();

        // One tick per stop: rotating 60 degrees per index around the center lets each be drawn as
        // a vertical line at the top.
        for(int tickIndex = 0; tickIndex < 6; ++tickIndex){
            canvas.save();
            canvas.rotate(60*tickIndex, centerX, centerY);
            // The tick runs from 0.75 ring widths inside the centerline to 0.75 outside, so it
            // crosses the whole band and sticks out past both edges.
            float stickBase =  top + 0.75f * unreachedWidth;
            float stickTop = stickBase - 1.5f * unreachedWidth;
            canvas.drawLine(centerX, stickBase,centerX, stickTop, tickPaint);
            canvas.save();
            // Undoes the rotation around the tick's outer end so its label is drawn upright there.
            canvas.rotate(-60*tickIndex, centerX, stickTop);
            Rect bounds = new Rect();
            String text = "";
            float xOffset = 0, yOffset = 0;
            switch (tickIndex){
                case 0:
                    // The top stop is labeled only while super boost is enabled; empty text is
                    // skipped below.
                    if (superBoostEnabled){
                        text = "Super boost";
                        textPaint.getTextBounds(text, 0, text.length(), bounds);
                    }
                    break;
                case 1:
                    text = "Off";
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    // Offsets push labels away from the ring: right for stops on the right half,
                    // left on the left half, downward for the lower stops.
                    xOffset = 3*bounds.width()/4;
                    break;
                case 2:
                    text = "Low";
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    xOffset = 3*bounds.width()/4;
                    yOffset = bounds.height();
                    break;
                case 3:
                    text = "Medium";
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    yOffset = 2*bounds.height();
                    break;
                case 4:
                    text = "High";
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    xOffset = -3*bounds.width()/4;
                    yOffset = bounds.height();
                    break;
                case 5:
                    text = "Boost";
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    xOffset = -3*bounds.width()/4;
                    break;
            }

            if(!text.isEmpty()){
                float x = centerX - bounds.width() /2 + xOffset, y = stickTop - bounds.height() /2 + yOffset;
                // The active label takes currentColor, then the shared paint is reset to white for
                // the next label.
                if((heatLevel.getLevel()+1)%6 == tickIndex){
                    textPaint.setColor(currentColor);
                }
                canvas.drawText(text, x,y, textPaint);
                textPaint.setColor(Color.WHITE);
            }
            canvas.restore();
            canvas.restore();
        }


        canvas.drawCircle(pointerX, pointerY, pointerRadius, pointerPaint);

        // Each arrow's base sits 0.15 pointer radii from the pointer center and its tip 0.3 radii.
        float triangleHeight = 0.15f * pointerRadius;

        canvas.save();
        // Rotating by angle - 90 aligns the arrows with the ring's tangent at the pointer; the
        // second pass, after a half turn, draws the opposite arrow.
        canvas.rotate(-90 + (float)angle, pointerX, pointerY);
        for(int i = 0; i < 2; ++i){
            float px1 = pointerX - triangleHeight;
            float py1 = pointerY - triangleHeight;
            float px2 = pointerX + triangleHeight;
            float py2 = pointerY - triangleHeight;
            float px3 = pointerX;
            float py3 = pointerY - triangleHeight*2;
            canvas.drawLine( px1, py1, px2, py2, tickPaint);
            canvas.drawLine( px2, py2, px3, py3, tickPaint);
            canvas.drawLine( px3, py3, px1, py1, tickPaint);
            canvas.rotate(180, pointerX, pointerY);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // We don't take padding into consideration here
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Centerline radius: the smaller side times 90/100 in integer math, times 0.77, halved,
        // minus half the ring width; a 1080-pixel side with a 120-pixel ring gives 972 * 0.77 / 2
        // - 60 = 314.22.
        radius = Math.min(width, height) * 90 / 100 * 0.77f / 2 - unreachedWidth / 2;

        // mark the center of view for later draw usage
        centerX = width / 2f;
        centerY = height / 2f;

        setMeasuredDimension(width, height);

        // Pointer coordinates depend on center and radius, so they are recomputed after each
        // measure.
        syncAngle();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unpacked here; any other state goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("state"));
            maxProcess = bundle.getInt("max_process");
            currentProgress = bundle.getInt("cur_process");

            reachedColor = bundle.getInt("reached_color");
            reachedWidth = bundle.getFloat("reached_width");

            unreachedColor = bundle.getInt("unreached_color");
            unreachedWidth = bundle.getFloat("unreached_width");

            pointerColor = bundle.getInt("pointer_color");
            pointerRadius = bundle.getFloat("pointer_radius");

            wheelHasCache = bundle.getBoolean("wheel_has_cache");

            // Init paints after attributes set finish.
            initPaint();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Superclass state is nested under "state" so onRestoreInstanceState can hand it back; all
        // keys must match those read there.
        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putInt("max_process", maxProcess);
        bundle.putInt("cur_process", currentProgress);

        bundle.putInt("reached_color", reachedColor);
        bundle.putFloat("reached_width", reachedWidth);

        bundle.putInt("unreached_color", unreachedColor);
        bundle.putFloat("unreached_width", unreachedWidth);

        bundle.putInt("pointer_color", pointerColor);
        bundle.putFloat("pointer_radius", pointerRadius);

        bundle.putBoolean("wheel_has_cache", wheelHasCache);

        return bundle;
    }

    public void setListener(HeatLevelListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the pointer to the touched position when the finger moves or
     * touches the ring, ignoring touches while the previous one is still
     * being animated.
     *
     * @param event MotionEvent object
     * @return true if touch correctly
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // && binds before ||, so a non-MOVE event off the ring falls through without touching the
        // gate; otherwise getAndSet claims it, and an already closed gate also falls through. With
        // the gate open, MOVE events are accepted anywhere on the view.
        if (event.getAction() != MotionEvent.ACTION_MOVE && !isTouchOnRing(touchX, touchY) || !touchEnabled.getAndSet(false)) {
            return super.onTouchEvent(event);
        }
        previousAngle = angle;
        // to degree
        double degree = (Math.atan2(-(touchY - centerY), touchX - centerX) + 2 * Math.PI) * 180 / Math.PI % 360;
        // Converts to clockwise-from-top degrees: a touch straight right of center gives 0, then
        // 90, snapped to LOW at 120.
        applyAngle((450 - degree) % 360);
        // Derived from the snapped angle, so progress matches the chosen stop.
        currentProgress = getSelectedValue();
        updatePointerPosition();
        if (listener != null) {
            listener.onHeatLevelChanged(heatLevel);
        }
        animStartTime = System.currentTimeMillis();
        invalidate();

        // Reopens the gate after 1.2 times animDuration, 240 ms by default; the finally block
        // resets it even if the sleep is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep((long)(animDuration*1.2));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    touchEnabled.set(true);
                }
            }
        }).start();

        return true;
    }

    /**
     * Called after each accepted touch, and with SUPERBOOST whenever applyAngle hits the top band
     * while super boost is disabled.
     */
    public interface HeatLevelListener {
        void onHeatLevelChanged(HeatLevel heatLevel);
    }

    /**
     * Positions within the AttributeIds.CIRCLE_SEEK_BAR array given to obtainStyledAttributes;
     * each must match where its attribute sits in that array.
     */
    private static class Attributes {
        private static final int max_process = 3;
        private static final int cur_process = 1;

        private static final int reached_color = 6;
        private static final int reached_width = 7;

        private static final int unreached_color = 10;
        private static final int unreached_width = 11;

        private static final int pointer_color = 4;
        private static final int pointer_radius = 5;
        private static final int wheel_has_cache = 2;
    }
}
