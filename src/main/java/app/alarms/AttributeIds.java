package app.alarms;

import com.telberia.apps_android_furygan_ui.R;

/**
 * Styleable attribute arrays for the custom views, which read them by fixed index. The ids are in
 * ascending order, as obtainStyledAttributes expects.
 */
public final class AttributeIds {

    /**
     * CircleSeekBar: 1 cur_process, 2 wheel_has_cache, 3 max_process, 4 pointer_color,
     * 5 pointer_radius, 6 reached_color, 7 reached_width, 10 unreached_color, 11 unreached_width.
     * Slots 0, 8 and 9 are read by no code and only keep the others at their index.
     */
    public static final int[] CIRCLE_SEEK_BAR = {
            R.attr.circle_unused_0,
            R.attr.cur_process,
            R.attr.wheel_has_cache,
            R.attr.max_process,
            R.attr.pointer_color,
            R.attr.pointer_radius,
            R.attr.reached_color,
            R.attr.reached_width,
            R.attr.circle_unused_8,
            R.attr.circle_unused_9,
            R.attr.unreached_color,
            R.attr.unreached_width
    };

    /**
     * GloveView: 0 glove_side (0 left, 1 right).
     */
    public static final int[] GLOVE_VIEW = {
            R.attr.glove_side
    };

    private AttributeIds() {
    }
}
