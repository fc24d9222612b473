package animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Scales a view about its centre from one size to another and keeps the end size.
 */
public class StepScaleAnimation extends Animation {
    private final View view;
    private final float fromScale;
    private final float toScale;

    public StepScaleAnimation(View view, float fromScale, float toScale) {
        this.view = view;
        this.fromScale = fromScale;
        this.toScale = toScale;
        setDuration(300);
        setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float scale = fromScale + (toScale - fromScale) * interpolatedTime;
        t.getMatrix().setScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
