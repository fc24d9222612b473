/*
 * Shows three numbered steps from an inflated layout and animates moves between them.
 * setCurrentStep compares the requested index with currentStep and picks advanceTo or retreatTo.
 * Each of these posts a runnable that restyles the step being left, updates currentStep, then
 * restyles the new step. Because currentStep changes only when that runnable runs, calls made
 * before it runs are all compared with the old step. Each step layout must hold a number TextView
 * at child 0, a check ImageView at child 1 and a circle ImageView at child 2.
 */
package com.telberia.furyheatsystem.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.telberia.apps_android_furygan_ui.R;

import java.util.ArrayList;
import java.util.List;

import animation.StepScaleAnimation;

public class StepProgressBar extends LinearLayoutCompat {

    private List<LinearLayout> steps = new ArrayList<>();
    /**
     * -1 means no step is current yet; a value equal to steps.size() means the bar has moved past
     * the last step.
     */
    private int currentStep = -1;

    public StepProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepProgressBar(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated views become children of this view and are read back by index below.
        inflater.inflate(R.layout.stepper, this, true);

        steps.add((LinearLayout)getChildAt(0));
        steps.add((LinearLayout)getChildAt(1));
        steps.add((LinearLayout)getChildAt(2));

        // Every circle starts grey until its step is reached.
        for (LinearLayout layout : steps) {
            ImageView circle = (ImageView)layout.getChildAt(2);
            circle.setColorFilter(getResources().getColor(R.color.grey));
        }
    }

    private void advanceTo(final int currentStep) {
        post(new Runnable() {
            @Override
            public void run() {

                // The step being left is shown as done: number hidden, check shown, check and
                // circle tinted notifSuccess, circle moved to the bottom, and an animation with
                // (2f, 1f), the reverse of the pair given to a newly current step.
                if (StepProgressBar.this.currentStep >= 0) {
                    LinearLayout oldLayout = steps.get(StepProgressBar.this.currentStep);
                    TextView oldNumber = (TextView) oldLayout.getChildAt(0);
                    oldNumber.setVisibility(GONE);
                    ImageView oldCheck = (ImageView) oldLayout.getChildAt(1);
                    oldCheck.setVisibility(VISIBLE);
                    oldCheck.setColorFilter(getResources().getColor(R.color.notifSuccess));
                    ImageView oldCircle = (ImageView) oldLayout.getChildAt(2);
                    oldCircle.setColorFilter(getResources().getColor(R.color.notifSuccess));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) oldCircle.getLayoutParams();
                    params.gravity = Gravity.BOTTOM;
                    oldCircle.setLayoutParams(params);
                    oldLayout.startAnimation(new StepScaleAnimation(oldLayout, 2f, 1f));
                }

                StepProgressBar.this.currentStep = currentStep;

                // Advancing to steps.size(), 3 here, marks the last step done and highlights none.
                if (StepProgressBar.this.currentStep < steps.size()) {
                    LinearLayout currentLayout = steps.get(StepProgressBar.this.currentStep);
                    TextView currentNumber = (TextView) currentLayout.getChildAt(0);
                    currentNumber.setVisibility(VISIBLE);
                    currentNumber.setTextColor(getResources().getColor(R.color.coral));
                    ImageView currentCircle = (ImageView) currentLayout.getChildAt(2);
                    currentCircle.setColorFilter(getResources().getColor(R.color.coral));
                    currentLayout.startAnimation(new StepScaleAnimation(currentLayout, 1f, 2f));
                }
            }
        });
    }

    private void retreatTo(final int currentStep) {
        post(new Runnable() {
            @Override
            public void run() {

                if (StepProgressBar.this.currentStep >= 0) {
                    // Clamped because currentStep can be 3 after the last step; retreating from 3
                    // resets step 2.
                    int index = Math.min(StepProgressBar.this.currentStep, steps.size() - 1);
                    LinearLayout oldLayout = steps.get(index);
                    TextView oldNumber = (TextView) oldLayout.getChildAt(0);
                    // Unlike advancing, the step being left goes back to grey, with no number and
                    // no check shown.
                    oldNumber.setVisibility(GONE);
                    ImageView oldCheck = (ImageView) oldLayout.getChildAt(1);
                    oldCheck.setVisibility(GONE);
                    oldCheck.setColorFilter(getResources().getColor(R.color.notifSuccess));
                    ImageView oldCircle = (ImageView) oldLayout.getChildAt(2);
                    oldCircle.setColorFilter(getResources().getColor(R.color.grey));
                    oldLayout.startAnimation(new StepScaleAnimation(oldLayout, 2f, 1f));
                }

                StepProgressBar.this.currentStep = currentStep;

                // Retreating to -1 leaves no step highlighted.
                if (StepProgressBar.this.currentStep >= 0) {
                    LinearLayout currentLayout = steps.get(StepProgressBar.this.currentStep);
                    TextView currentNumber = (TextView) currentLayout.getChildAt(0);
                    currentNumber.setVisibility(VISIBLE);
                    currentNumber.setTextColor(getResources().getColor(R.color.coral));
                    // The check is hidden in case this step had been shown as done.
                    ImageView currentCheck = (ImageView) currentLayout.getChildAt(1);
                    currentCheck.setVisibility(GONE);
                    ImageView currentCircle = (ImageView) currentLayout.getChildAt(2);
                    currentCircle.setColorFilter(getResources().getColor(R.color.coral));
                    currentLayout.startAnimation(new StepScaleAnimation(currentLayout, 1f, 2f));
                }
            }
        });
    }

    /**
     * A request equal to the current step does nothing.
     */
    public void setCurrentStep(int currentStep) {
        if (currentStep > this.currentStep) {
            advanceTo(currentStep);
        }
        else if (currentStep < this.currentStep) {
            retreatTo(currentStep);
        }
    }
}
