/*
 * Shows four step markers from an inflated layout and highlights one at a time. It follows the
 * same flow as StepProgressBar: setCurrentStep picks advanceTo or retreatTo, and each of these
 * posts a runnable that greys the step being left, updates currentStep and tints the new step
 * coral. Each step layout must hold its circle ImageView at child 0.
 */
package com.telberia.furyheatsystem.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.telberia.apps_android_furygan_ui.R;

import java.util.ArrayList;
import java.util.List;

import animation.StepScaleAnimation;

public class StepProgressBar2 extends LinearLayoutCompat {

    private List<LinearLayout> steps = new ArrayList<>();
    /**
     * -1 means no step is current; the constructor then requests step 0.
     */
    private int currentStep = -1;

    public StepProgressBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepProgressBar2(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stepper2, this, true);

        // Exactly four children are read, so the stepper2 layout must have at least that many.
        steps.add((LinearLayout)getChildAt(0));
        steps.add((LinearLayout)getChildAt(1));
        steps.add((LinearLayout)getChildAt(2));
        steps.add((LinearLayout)getChildAt(3));

        // The request is posted, so the first step is highlighted only after the runnable runs;
        // until then currentStep is still -1, and a setCurrentStep(0) call would advance a second
        // time.
        advanceTo(0);
    }

    private void advanceTo(final int currentStep) {
        post(new Runnable() {
            @Override
            public void run() {

                if (StepProgressBar2.this.currentStep >= 0) {
                    LinearLayout oldLayout = steps.get(StepProgressBar2.this.currentStep);
                    ImageView oldCircle = (ImageView) oldLayout.getChildAt(0);
                    // Unlike StepProgressBar, a step that is left turns grey even when advancing,
                    // so no step is marked as done.
                    oldCircle.setColorFilter(getResources().getColor(R.color.grey));
                    oldLayout.startAnimation(new StepScaleAnimation(oldLayout, 2f, 1f));
                }

                StepProgressBar2.this.currentStep = currentStep;

                // Advancing to 4, which is steps.size(), leaves all four steps grey.
                if (StepProgressBar2.this.currentStep < steps.size()) {
                    LinearLayout currentLayout = steps.get(StepProgressBar2.this.currentStep);
                    ImageView currentCircle = (ImageView) currentLayout.getChildAt(0);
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

                if (StepProgressBar2.this.currentStep >= 0) {
                    // Clamped so that a currentStep of 4 resets step 3.
                    int index = Math.min(StepProgressBar2.this.currentStep, steps.size() - 1);
                    LinearLayout oldLayout = steps.get(index);
                    ImageView oldCircle = (ImageView) oldLayout.getChildAt(0);
                    oldCircle.setColorFilter(getResources().getColor(R.color.grey));
                    oldLayout.startAnimation(new StepScaleAnimation(oldLayout, 2f, 1f));
                }

                StepProgressBar2.this.currentStep = currentStep;

                // Retreating to -1 leaves no step coloured.
                if (StepProgressBar2.this.currentStep >= 0) {
                    LinearLayout currentLayout = steps.get(StepProgressBar2.this.currentStep);
                    ImageView currentCircle = (ImageView) currentLayout.getChildAt(0);
                    currentCircle.setColorFilter(getResources().getColor(R.color.coral));
                    currentLayout.startAnimation(new StepScaleAnimation(currentLayout, 1f, 2f));
                }
            }
        });
    }

    /**
     * A request equal to the current step is ignored.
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
