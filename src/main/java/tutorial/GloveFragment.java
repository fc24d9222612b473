/*
 * Displays the tutorial layout as one of the app's base fragments, and ignores both orientation
 * and heat level selections.
 */
package tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.furyheatsystem.BaseFragment;

/**
 * Explains the preheat schedule. Its close button calls MainActivity.onClickCloseTutorial.
 */
public class GloveFragment extends BaseFragment {

    @Override
    public void onOrientationSelected(PairOrientation pairOrientation) {

    }

    @Override
    public void onHeatLevelSelected(HeatLevel level) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }
}
