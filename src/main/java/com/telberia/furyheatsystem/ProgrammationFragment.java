/*
 * Sets up a single preheat alarm from a time and one weekday. The validate button's tag selects
 * the mode: "1" builds an Alarm, stores it in appSession and gives it to the activity, and "2"
 * removes the alarm, cancels the timed heat and resets the screen. While an alarm exists,
 * showAlarmSet locks editing and shows the alarm's date in place of the day buttons. The time
 * field cannot be typed into: focusing it opens a TimePickerDialog, and its text is either a
 * "HH:MM" time or a placeholder that contains "-".
 */
package com.telberia.furyheatsystem;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;

import alarm.Alarm;
import dialog.MessageDialog;

import java.util.Calendar;

public class ProgrammationFragment extends BaseFragment {
    public static final String TAG = ProgrammationFragment.class.getName();


    private Button[] dayButtons;
    /**
     * One flag per day button in the same order, and DayToggleListener keeps at most one of them
     * set.
     */
    private boolean[] selectedDays;
    private EditText hourEditText;
    private Button validateButton;
    private TextView titleText;
    private TextView dateText;
    private TextView fixedHourText;
    private TextView deactivateText;
    /**
     * Set while an alarm exists, and it blocks day toggling.
     */
    private boolean editingLocked;
    private LinearLayout daysLayout;
    private Alarm currentAlarm;


    @Override
    public void onOrientationSelected(PairOrientation orientation) {

    }

    @Override
    public void onHeatLevelSelected(HeatLevel level) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_programmation, container, false);
        Log.d(TAG, "OnCreateView ProgFragment");
        currentAlarm = appSession.getAlarm();
        editingLocked = false;
        dayButtons = new Button[]{
                v.findViewById(R.id.lundi_bt),
                v.findViewById(R.id.mardi_bt),
                v.findViewById(R.id.mercredi_bt),
                v.findViewById(R.id.jeudi_bt),
                v.findViewById(R.id.vendredi_bt),
                v.findViewById(R.id.samedi_bt),
                v.findViewById(R.id.dimanche_bt)

        };
        validateButton = v.findViewById(R.id.validate_button);
        hourEditText = v.findViewById(R.id.hour_edittext);
        titleText = v.findViewById(R.id.timer_title_description);
        daysLayout = v.findViewById(R.id.days_layout);
        dateText = v.findViewById(R.id.tv_date);
        fixedHourText = v.findViewById(R.id.hour_fixed_textview);
        deactivateText = v.findViewById(R.id.tv_deactivate_explanation);

        // With no key listener the field takes no typed input, so the picker opened on focus is
        // the only way to set the time.
        hourEditText.setKeyListener(null);

        hourEditText.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (!hasFocus)
                return;
            int hour, minute;
            // A "-" marks the placeholder. Otherwise the text is parsed as "HH:MM", so "07:30"
            // opens the picker at 7 and 30.
            if (!hourEditText.getText().toString().contains("-")) {
                String currentHour = hourEditText.getText().toString();
                hour = Integer.parseInt(currentHour.split(":")[0]);
                minute = Integer.parseInt(currentHour.split(":")[1]);
            } else {
                // When there is no time text yet, the picker starts from the stored alarm or, if
                // there is none, from the current time in 24-hour form.
                if ( currentAlarm != null) {
                    hour = currentAlarm.getHour();
                    minute = currentAlarm.getMinute();
                }
                else {
                    hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);
                }
            }

            TimePickerDialog mTimePicker = new TimePickerDialog(activity, (timePicker, selectedHour, selectedMinute) -> onTimeSet(timePicker, selectedHour, selectedMinute), hour, minute, true);
            mTimePicker.setTitle("Select Time");

            mTimePicker.setOnShowListener(dialogInterface -> styleDialogButtons(mTimePicker, dialogInterface));

            mTimePicker.setOnDismissListener(dialogInterface -> onTimePickerDismissed(dialogInterface));
            mTimePicker.show();

            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                View mainView = activity.getCurrentFocus();

                if (mainView != null)
                    inputMethodManager.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            }

        });

        // selectedDays must be set here because each DayToggleListener made below reads it in its
        // constructor.
        if (currentAlarm != null) {
            selectedDays = currentAlarm.getDays();
            showAlarmSet();
        } else
            clearSelectedDays();

        for (int i = 0; i < dayButtons.length; i++)
            dayButtons[i].setOnClickListener(new DayToggleListener(i));

        validateButton.setOnClickListener(view -> onValidateClicked(view));

        // Focus is cleared so the picker does not open as soon as the view is shown.
        hourEditText.clearFocus();
        return v;
    }

    @Override
    public void onResume() {
        // For a stored alarm, the time text that onStop replaced is put back, and the alarm day's
        // button is made 20 px taller after being measured against the screen size.
        if (currentAlarm != null) {
            hourEditText.setText(currentAlarm.getTimeText());
            Button dayButton = dayButtons[currentAlarm.getDayIndex()];

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            dayButton.measure(size.x, size.y);
            dayButton.setHeight(dayButton.getMeasuredHeight() + 20);

            validateButton.setTag("2");
            hourEditText.setEnabled(false);
            titleText.setText(getString(R.string.preheat_set));
            editingLocked = true;
        }
        // The fragment's own state is restored before super.onResume runs.
        super.onResume();
    }

    @Override
    public void onStop() {
        // The time field goes back to the placeholder on stop, and onResume puts back the alarm
        // time if there is one.
        hourEditText.setText(R.string.default_no_hour);
        super.onStop();
    }

    public class DayToggleListener implements View.OnClickListener {

        private int dayIndex;

        /**
         * A day that is already selected is drawn highlighted when its listener is attached.
         */
        DayToggleListener(int index) {
            this.dayIndex = index;

            if (selectedDays[index]) {
                Button selectedButton = dayButtons[index];
                selectedButton.setBackgroundResource(R.drawable.button_base_on);
                selectedButton.setTextColor(getResources().getColor(R.color.white));
            }
        }

        @Override
        public void onClick(View v) {
            if (!editingLocked) {
                // Selection is exclusive: every day is cleared and only the tapped day may be set.
                // For example, tapping Friday while Tuesday is selected leaves only Friday, and
                // tapping the selected day leaves none.
                boolean newState = !selectedDays[dayIndex];
                clearSelectedDays();
                resetDayButtons();

                if (newState) {
                    Button selectedButton = (Button) v;
                    selectedButton.setBackgroundResource(R.drawable.button_base_on);
                    selectedButton.setTextColor(getResources().getColor(R.color.white));
                    // 20 px taller than the others; resetDayButtons takes it back.
                    selectedButton.setHeight(v.getHeight() + 20);
                }

                selectedDays[dayIndex] = newState;
            }
        }
    }

    private void showAlarmSet() {
        validateButton.setTag("2");
        validateButton.setText(getString(R.string.disable));
        hourEditText.setEnabled(false);
        hourEditText.setTextColor(ContextCompat.getColor(activity, R.color.black));
        hourEditText.setText(currentAlarm.getTimeText());
        titleText.setText(getString(R.string.preheat_set));
        editingLocked = true;
        daysLayout.setVisibility(View.INVISIBLE);
        fixedHourText.setText(getResources().getString(R.string.jour));
        dateText.setText(currentAlarm.getDateText());
        dateText.setVisibility(View.VISIBLE);
        deactivateText.setVisibility(View.VISIBLE);
    }

    /**
     * A reset that runs once the screen has closed and let go of this fragment, as after a late
     * alarm-off from the gloves, does nothing.
     */
    private void resetUiOnMainThread() {
        activity.runOnUiThread(() -> {
            // isAdded is checked on the UI thread when the reset runs, not when it is posted.
            if (isAdded()) {
                resetToDefault();
            }
        });
    }

    /**
     * Lets the activity reset this screen from any thread.
     */
    void refreshUi() {
        resetUiOnMainThread();
    }

    private boolean hasSelectedDay() {
        for (boolean b : selectedDays)
            if (b)
                return true;
        return false;
    }

    private void clearSelectedDays() {
        selectedDays = new boolean[]{false, false, false, false, false, false, false};
    }

    private void onTimeSet(TimePicker view, int hour, int min) {
        String hourString;
        String minString;

        // Pads to two digits, so 7 and 5 become "07:05" and 14 and 30 become "14:30", which is the
        // format the focus and validate handlers parse.
        if (hour <= 9)
            hourString = "0" + hour;
        else
            hourString = hour + "";
        if (min <= 9)
            minString = "0" + min;
        else
            minString = min + "";

        hourEditText.setText(hourString + ":" + minString);
    }

    private void styleDialogButtons(TimePickerDialog d, DialogInterface dialogInterface) {
        // Runs from the show listener because the dialog buttons exist only once the dialog is
        // shown.
        d.getButton(TimePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));

    }

    private void onTimePickerDismissed(DialogInterface dialogInterface) {

        // Moving focus off the field means the next tap on it gains focus again and reopens the
        // picker.
        hourEditText.clearFocus();
        validateButton.requestFocus();

    }

    private void onValidateClicked(View v) {
        // Tag "1" is creation mode, and any other tag is treated as disabling the current alarm.
        if (validateButton.getTag().toString().equals("1")) {
            String hour = hourEditText.getText().toString();

            // A day and a real time are both required. For example, "21:15" with one day selected
            // gives an Alarm for 21 h 15 with that day.
            if (hasSelectedDay() && !hour.contains("-")) {
                int hours = Integer.parseInt(hour.split(":")[0]);
                int min = Integer.parseInt(hour.split(":")[1]);
                currentAlarm = new Alarm("Alarm", hours, min, selectedDays, true);
                // Saves the alarm to the session, updates the timer icon and schedules it on the
                // activity before the screen is switched to the locked display.
                appSession.setAlarm(currentAlarm);
                activity.updateTimerIcon(true);
                activity.setBoostAlarm(currentAlarm);
                showAlarmSet();
                new MessageDialog(getString(R.string.time_day_preheat)).show(activity.getSupportFragmentManager(), "AlarmDialog");
            } else {
                new MessageDialog(getString(R.string.select_time_day_preheat)).show(activity.getSupportFragmentManager(), "AlarmDialog");
            }
        } else {
            // The alarm is removed from the session and from the activity's timer before the
            // screen is reset.
            appSession.removeAlarm();
            currentAlarm = null;
            activity.updateTimerIcon(true);
            activity.cancelTimedHeat();
            resetUiOnMainThread();
        }
    }

    private void resetToDefault() {
        // Returns every field to creation mode with tag "1" and an empty day selection, which is
        // the reverse of showAlarmSet.
        currentAlarm = null;
        clearSelectedDays();
        resetDayButtons();
        hourEditText.setText(getString(R.string.default_no_hour));
        validateButton.setText(getString(R.string.enable));
        validateButton.setTag("1");
        hourEditText.setEnabled(true);
        titleText.setText(getString(R.string.nom));
        editingLocked = false;
        daysLayout.setVisibility(View.VISIBLE);
        fixedHourText.setText(getResources().getString(R.string.jours));
        dateText.setVisibility(View.GONE);
        deactivateText.setVisibility(View.GONE);
    }

    private void resetDayButtons() {
        for (Button day : dayButtons) {
            day.setBackgroundResource(R.drawable.button_base_off);
            day.setTextColor(activity.getResources().getColor(R.color.black));
            // At most one day is 20 px taller, so the lower of the first two is the normal height.
            day.setHeight(Math.min(dayButtons[0].getHeight(), dayButtons[1].getHeight()));
        }
    }

}
