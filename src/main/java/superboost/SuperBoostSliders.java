/*
 * Groups three vertical sliders for the low, medium and high levels, reads and writes their
 * progress together, and enables or disables them as one. One shared seek bar listener passes only
 * touch-release events on to a single settings listener, so setLevels calls and changes made
 * mid-drag do not notify it.
 */
package superboost;

import android.widget.SeekBar;

import com.telberia.furyheatsystem.seekbar.VerticalSeekBar;

/**
 * The low, medium and high level sliders, which only super boost unlocks. The listener hears of
 * each change once the finger is lifted.
 */
public class SuperBoostSliders {

    public interface SliderChangeListener {
        void onSettingsChanged();
    }

    private final VerticalSeekBar[] sliders;
    /**
     * Null until set, and changes made before then are dropped. Setting it again replaces the
     * earlier listener.
     */
    private SliderChangeListener listener;

    public SuperBoostSliders(VerticalSeekBar low, VerticalSeekBar medium, VerticalSeekBar high) {
        // The order is fixed at index 0 low, 1 medium and 2 high, and getLevels and setLevels rely
        // on it.
        sliders = new VerticalSeekBar[]{low, medium, high};
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once per drag, after release, whichever slider moved.
                if (listener != null)
                    listener.onSettingsChanged();
            }
        };
        for (VerticalSeekBar slider : sliders)
            slider.setOnSeekBarChangeListener(changeListener);
    }

    public void setOnSettingsChangedListener(SliderChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Low, medium and high, each 0 to 100.
     */
    public int[] getLevels() {
        return new int[]{sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress()};
    }

    public void setLevels(int low, int medium, int high) {
        sliders[0].setProgress(low);
        sliders[1].setProgress(medium);
        sliders[2].setProgress(high);
    }

    public void enableSuperBoost() {
        for (VerticalSeekBar slider : sliders)
            slider.setEnabled(true);
    }

    public void disableSuperBoost() {
        for (VerticalSeekBar slider : sliders)
            slider.setEnabled(false);
    }
}
