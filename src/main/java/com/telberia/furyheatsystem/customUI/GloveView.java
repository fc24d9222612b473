/*
 * Builds a card showing one glove's side label, image, battery level and remaining time, inflated
 * from the glove_view layout into the card itself. The constructor reads the orientation attribute
 * once, chooses left or right texts and image, mirrors the layout for the right glove and fills
 * placeholder values; updateBattery later replaces those placeholders from a GloveState.
 */
package com.telberia.furyheatsystem.customUI;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.GloveState;

import java.util.Locale;

import app.alarms.AttributeIds;

public class GloveView extends CardView {
    /**
     * Child views found after inflation; updateBattery writes to them on each call.
     */
    TextView batteryPercentView;
    TextView timeLeftView;
    ImageView batteryStatusView;

    PairOrientation orientation;

    public GloveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        Configuration config = getResources().getConfiguration();
        // Only the first configured locale decides between English and non-English labels.
        Locale locale = ConfigurationCompat.getLocales(config).get(0);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, AttributeIds.GLOVE_VIEW, 0, 0);
        try {
            // Entry 0 of the GLOVE_VIEW array: 0, also the default, selects LEFT and any other
            // value selects RIGHT.
            int orientationNumber = attributes.getInteger(0, 0);
            this.orientation = (orientationNumber == 0) ? PairOrientation.LEFT : PairOrientation.RIGHT;
        } finally {
            attributes.recycle();
        }


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this card makes the inflated layout its child, so the findViewById calls
        // below search it.
        inflater.inflate(R.layout.glove_view, this, true);

        batteryPercentView = findViewById(R.id.battery_percent);
        timeLeftView = findViewById(R.id.time_left);
        batteryStatusView = findViewById(R.id.battery_status);

        VerticalTextView gloveNameView = findViewById(R.id.glove_name);
        VerticalTextView gloveGloveView = findViewById(R.id.glove_glove);
        ImageView gloveImage = findViewById(R.id.glove_img);

        if (this.orientation == PairOrientation.RIGHT) {
            // The right glove's layout is mirrored right-to-left; the percentage view is set back
            // to left-to-right further down.
            getRootView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // English splits the label over two vertical views, a black glove word and a red side
            // word; other languages show only the side name in the first view.
            if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                gloveNameView.setText(getResources().getString(R.string.glove));
                gloveNameView.setTextColor(ContextCompat.getColor(context, R.color.black));
                gloveGloveView.setText(getResources().getString(R.string.right));
                gloveGloveView.setTextColor(ContextCompat.getColor(context, R.color.fury_red));
            } else {
                gloveNameView.setText(getResources().getString(R.string.right));
            }
            gloveImage.setImageDrawable(getResources().getDrawable(R.drawable.right_glove_on));
            batteryPercentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                gloveNameView.setText(getResources().getString(R.string.glove));
                gloveNameView.setTextColor(ContextCompat.getColor(context, R.color.black));
                gloveGloveView.setText(getResources().getString(R.string.left));
                gloveGloveView.setTextColor(ContextCompat.getColor(context, R.color.fury_red));
            } else {
                gloveNameView.setText(getResources().getString(R.string.left));
            }

            gloveImage.setImageDrawable(getResources().getDrawable(R.drawable.left_glove_on));
        }

        // Placeholders shown until the first updateBattery call.
        batteryPercentView.setText("- %");
        batteryStatusView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_batterie_low));
        timeLeftView.setText(getResources().getString(R.string.infinity));
    }

    public void updateBattery(GloveState gloveState) {

        // Zero is shown as unknown; other values are capped at 100 before formatting.
        if (gloveState.getBatteryPercent() == 0) {
            batteryPercentView.setText("- %");
        } else {
            batteryPercentView.setText(String.format(getResources().getString(R.string.progress_text), Math.min(gloveState.getBatteryPercent(), 100)));
        }

        // Icon buckets: up to 25 low, up to 50 medium, up to 75 high, above that full; zero
        // therefore shows the low icon.
        if (gloveState.getBatteryPercent() <= 25) {
            batteryStatusView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_batterie_low));
        } else if (gloveState.getBatteryPercent() <= 50) {
            batteryStatusView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_batterie_medium));
        } else if (gloveState.getBatteryPercent() <= 75) {
            batteryStatusView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_batterie_high));
        } else {
            batteryStatusView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_batterie_full));
        }

        // Time left is treated as minutes: zero shows infinity, up to 24 hours without super boost
        // shows hours and minutes (135 gives 2 and 15), and longer times or super boost show the
        // fixed 24-hour text.
        if (gloveState.getTimeLeft() == 0) {
            timeLeftView.setText(getResources().getString(R.string.infinity));
        } else if (gloveState.getTimeLeft() <= 24 * 60 && !gloveState.isSuperEnabled()) {
            int hours = gloveState.getTimeLeft() / 60;
            int minutes = gloveState.getTimeLeft() % 60;
            timeLeftView.setText(String.format(getResources().getString(R.string.time), hours, minutes));
        } else {
            timeLeftView.setText(String.format(getResources().getString(R.string.time_24), 24));
        }
        Log.d("GloveView", "BATTERY UPDATED " + gloveState);
    }


}
