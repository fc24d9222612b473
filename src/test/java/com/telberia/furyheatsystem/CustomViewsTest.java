/*
 * Builds the app's custom views on a bare Activity, sizes them with EXACTLY measure specs and a
 * layout, then drives them with synthetic touch events or a recording Canvas. The ring tests map
 * touch angles to HeatLevel bands, with super boost either locked or enabled. The slider tests
 * check clamping and when the listener is told. The card test checks square sizing. The step-bar
 * test checks the markers and tints that move with the current step once posted work has run.
 */
package com.telberia.furyheatsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.furyheatsystem.customUI.CircleSeekBar;
import com.telberia.furyheatsystem.customUI.SquaredCardView;
import com.telberia.furyheatsystem.seekbar.VerticalSeekBar;
import com.telberia.furyheatsystem.stepper.StepProgressBar;
import com.telberia.furyheatsystem.stepper.StepProgressBar2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import superboost.SuperBoostSliders;

import static org.robolectric.Shadows.shadowOf;

/** The ring's snapping, the sliders' limits, the square card and the step bars. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Activity activity;

    @Before
    public void createActivity() {
        // A fresh activity for each test, so views from one test never share a window with the
        // next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void ringSnapsEachBandToItsStop() {
        // 89.5 degrees, just short of 3 o'clock, is still OFF.
        assertEquals(Arrays.asList(HeatLevel.OFF), touchRing(89.5, false));
        // 3 o'clock, between Off and Low, belongs to Low like every band's lower edge.
        assertEquals(Arrays.asList(HeatLevel.LOW), touchRing(90, false));
        // The LOW/MEDIUM edge lies at 150 degrees: 149.5 reports LOW and 150.5 reports MEDIUM.
        assertEquals(Arrays.asList(HeatLevel.LOW), touchRing(149.5, false));
        assertEquals(Arrays.asList(HeatLevel.MEDIUM), touchRing(150.5, false));
        // 269.5 is still HIGH; 329.5 falls in the BOOST band.
        assertEquals(Arrays.asList(HeatLevel.HIGH), touchRing(269.5, false));
        assertEquals(Arrays.asList(HeatLevel.BOOST), touchRing(329.5, false));
        // The top band is super boost; locked, it is asked for and the pointer stays on boost.
        assertEquals(Arrays.asList(HeatLevel.SUPERBOOST, HeatLevel.BOOST), touchRing(10, false));
        // With super boost enabled, the same top band reports SUPERBOOST alone.
        assertEquals(Arrays.asList(HeatLevel.SUPERBOOST), touchRing(340, true));
    }

    /** Guards a mended break: a ring that is not square took y scaled against an unscaled centre. */
    @Test
    public void ringThatIsNotSquareSnapsToTheTouchedStop() {
        CircleSeekBar ring = new CircleSeekBar(activity, null);
        List<HeatLevel> heard = new ArrayList<>();
        ring.setListener(heard::add);
        // A 1000 by 600 ring has its centre at (500, 300), and a 250 px radius fits inside the 300
        // px half-height.
        ring.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 1000, 600);
        // 120 degrees, the Low stop, 250 px from the centre.
        float x = 500 + 250 * (float) Math.sin(Math.toRadians(120));
        // Traced: x = 500 + 250 sin 120 ≈ 716.5, and y = 300 − 250 cos 120 = 425, since screen y
        // grows downward.
        float y = 300 - 250 * (float) Math.cos(Math.toRadians(120));
        // A lone ACTION_MOVE, with no ACTION_DOWN before it, is enough for the ring to report a
        // level.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals(Arrays.asList(HeatLevel.LOW), heard);
    }

    /** Guards a mended break: the tick colour was read from the wheel colour's attribute. */
    @Test
    public void ringKeepsItsTickColourApartFromTheWheelColour() {
        // Only unreached_color is set, so any other colour the ring draws keeps its default.
        CircleSeekBar ring = new CircleSeekBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.unreached_color, "#ff00ff00").build());
        ring.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 1000, 1000);
        List<Integer> wheel = new ArrayList<>();
        List<Integer> ticks = new ArrayList<>();
        // This Canvas only records the paint colour of each drawCircle and drawLine call, without
        // drawing. The first circle must carry the attribute colour and the first line
        // R.color.stop_marks.
        ring.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                wheel.add(paint.getColor());
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                ticks.add(paint.getColor());
            }
        });
        // The int unboxing selects the long overload, where 0xff00ff00 compares as the same
        // negative int.
        assertEquals(0xff00ff00, (int) wheel.get(0));
        assertEquals(activity.getColor(R.color.stop_marks), (int) ticks.get(0));
    }

    @Test
    public void slidersKeepTheirLevelsWithinBoundsAndReportOnLift() {
        VerticalSeekBar[] bars = {slider(), slider(), slider()};
        SuperBoostSliders sliders = new SuperBoostSliders(bars[0], bars[1], bars[2]);
        int[] changes = {0};
        sliders.setOnSettingsChangedListener(() -> changes[0]++);

        // While super boost is disabled, a touch at the top of the third slider leaves all levels
        // at 0.
        sliders.disableSuperBoost();
        touch(bars[2], 0);
        assertArrayEquals(new int[]{0, 0, 0}, sliders.getLevels());

        sliders.enableSuperBoost();
        // A top at 0 px and a bottom at 505 px: y 600 lies below the bar and clamps to 0, y −30
        // lies above it and clamps to 100, and y 252 gives 50.
        touch(bars[0], 600);
        touch(bars[1], 252);
        touch(bars[2], -30);
        assertArrayEquals(new int[]{0, 50, 100}, sliders.getLevels());
        // Four touches in all; the listener is expected to fire three times.
        assertEquals(3, changes[0]);
    }

    /** Guards a mended break: a tap without a drag changed the value without telling the listener. */
    @Test
    public void sliderTellsItsListenerOfATap() {
        VerticalSeekBar bar = slider();
        List<Integer> heard = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A DOWN and UP at y 252 with no move between them; the listener must hear 50 exactly
        // once.
        touch(bar, 252);
        assertEquals(Arrays.asList(50), heard);
    }

    @Test
    public void squaredCardTakesItsWidthAsHeight() {
        SquaredCardView card = new SquaredCardView(activity, null);
        // The 100 px height spec is overridden, and the measured height follows the 300 px width.
        card.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(300, card.getMeasuredHeight());
    }

    @Test
    public void stepBarsMarkPassedAndCurrentSteps() {
        // The bars post their changes, which run once they are on screen.
        StepProgressBar steps = new StepProgressBar(activity, null);
        activity.setContentView(steps);
        steps.setCurrentStep(0);
        // Idling runs the posted change for step 0 before step 1 is set, so the changes are
        // applied in order.
        shadowOf(Looper.getMainLooper()).idle();
        steps.setCurrentStep(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once step 1 is current, step 0's marker at child 1 shows and child 0 is hidden, while
        // step 1's icon at child 2 is tinted coral.
        assertEquals(View.VISIBLE, step(steps, 0).getChildAt(1).getVisibility());
        assertEquals(View.GONE, step(steps, 0).getChildAt(0).getVisibility());
        assertEquals(tint(R.color.coral), ((ImageView) step(steps, 1).getChildAt(2)).getColorFilter());
        steps.setCurrentStep(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to step 0 hides the marker again and greys step 1's icon.
        assertEquals(View.GONE, step(steps, 0).getChildAt(1).getVisibility());
        assertEquals(tint(R.color.grey), ((ImageView) step(steps, 1).getChildAt(2)).getColorFilter());

        StepProgressBar2 pages = new StepProgressBar2(activity, null);
        activity.setContentView(pages);
        shadowOf(Looper.getMainLooper()).idle();
        // With no setCurrentStep call, the first page is already coral after layout.
        assertEquals(tint(R.color.coral), ((ImageView) step(pages, 0).getChildAt(0)).getColorFilter());
        pages.setCurrentStep(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tint(R.color.grey), ((ImageView) step(pages, 0).getChildAt(0)).getColorFilter());
        assertEquals(tint(R.color.coral), ((ImageView) step(pages, 2).getChildAt(0)).getColorFilter());
        pages.setCurrentStep(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving back from page 2 to page 1 clears page 2's coral tint; its new colour is not
        // pinned.
        assertFalse(tint(R.color.coral).equals(((ImageView) step(pages, 2).getChildAt(0)).getColorFilter()));
    }

    /** The levels a new 1000 px ring reports for a finger moved to an angle, clockwise from 12 o'clock. */
    private List<HeatLevel> touchRing(double degrees, boolean superBoost) {
        CircleSeekBar ring = new CircleSeekBar(activity, null);
        List<HeatLevel> heard = new ArrayList<>();
        ring.setListener(heard::add);
        // Super boost is enabled before layout and before the touch.
        if (superBoost) {
            ring.enableSuperBoost();
        }
        ring.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 1000, 1000);
        // The radius is 300 px around the centre (500, 500), and y is subtracted so that 0 degrees
        // is 12 o'clock. For example, 90 degrees gives (800, 500).
        float x = 500 + 300 * (float) Math.sin(Math.toRadians(degrees));
        float y = 500 - 300 * (float) Math.cos(Math.toRadians(degrees));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        return heard;
    }

    /** A slider 505 px high, so 5 px a step for levels 0 to 100. */
    private VerticalSeekBar slider() {
        VerticalSeekBar bar = new VerticalSeekBar(activity, null);
        bar.setProgress(0);
        // A width of 40 puts the touches below at x 20, the bar's middle.
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(505, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 505);
        return bar;
    }

    private static void touch(VerticalSeekBar bar, float y) {
        // DOWN at 0 ms and UP at 10 ms at the same y, with no MOVE between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, y, 0));
    }

    private static LinearLayout step(ViewGroup bar, int index) {
        return (LinearLayout) bar.getChildAt(index);
    }

    private PorterDuffColorFilter tint(int color) {
        // assertEquals against a view's filter relies on PorterDuffColorFilter comparing colour
        // and mode; the SRC_ATOP mode must match what the bars set.
        return new PorterDuffColorFilter(activity.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }
}
