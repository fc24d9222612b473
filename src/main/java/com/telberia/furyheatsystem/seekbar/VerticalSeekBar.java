/*
 * Turns AppCompatSeekBar into a vertical slider whose maximum is at the top. Measuring and size
 * changes give the base bar swapped width and height, and drawing rotates the canvas so the
 * horizontal track runs from bottom to top. Touches go from onTouchEvent to progressFromTouch,
 * which turns the y position into a progress value, sets it, and reports changes to the single
 * listener held in changeListener; start and stop tracking are reported on down and up.
 */
package com.telberia.furyheatsystem.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    protected SeekBar.OnSeekBarChangeListener changeListener;
    private final int maxLevel = 100;
    private int lastProgress = -1;
    private float stepHeight = 0.0f;
    private boolean clampEnabled = true;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Maps the touch position to a progress value, the top of the bar being the maximum.
    private int progressFromTouch(MotionEvent event) {
        // The division is done on integers before the result is stored as a float: a 505 px bar
        // with max 100 gives 505 / 101 = 5 px per step.
        stepHeight = getHeight() / (getMax() + 1);
        float yPos = event.getY();
        // The quarter-step offset shifts the rounding; with 5 px steps, y = 0 gives 100 -
        // round(-0.25) = 100 and y = 500 gives 100 - round(99.75) = 0.
        int newProgress = getMax() - Math.round((yPos - (stepHeight / 4)) / stepHeight);

        if (newProgress < 0) {
            newProgress = 0;
        }
        else if (clampEnabled && newProgress > maxLevel) {
            newProgress = maxLevel;
        }
        else if (newProgress > getMax()) {
            newProgress = getMax();
        }
        setProgress(newProgress);
        // Only touches that change the value are reported, whether down, move or up. lastProgress
        // starts at -1, so the first touch always reports.
        if (changeListener != null && lastProgress != newProgress) {
            lastProgress = newProgress;
            changeListener.onProgressChanged(this, newProgress, true);
        }

        return newProgress;
    }

    // The horizontal bar is drawn rotated a quarter turn counter-clockwise.
    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);

        // After the rotation, drawing x = 0 lands on the bottom edge and x = getHeight() on the
        // top edge.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {
        // The base bar measures as if it were horizontal, so the specs go in swapped and the
        // measured size is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
        stepHeight = h / (getMax() + 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                progressFromTouch(event);

                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                progressFromTouch(event);

                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                progressFromTouch(event);

                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
    }
}
