/*
 * Holds the user-guide, unpair and about actions and ignores orientation and heat-level
 * selections. The notice image and the notice button both open the guide through an ACTION_VIEW
 * intent. Unpairing goes through gloveHelper: on success it clears the session, marks the activity
 * unpaired, opens UnpackingActivity and finishes the current activity, and on failure it posts a
 * status notification.
 */
package com.telberia.furyheatsystem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;

public class NotificationFragment extends BaseFragment {


    private void openUserGuide() {
        Uri uri = Uri.parse("https://www.heatgloves.example/docs/HeatSystem.pdf");
        // ACTION_VIEW passes the document link to whatever app on the device handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onOrientationSelected(PairOrientation orientation) {

    }

    @Override
    public void onHeatLevelSelected(HeatLevel level) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        ImageView noticeImage = v.findViewById(R.id.notice_image);
        noticeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserGuide();
            }
        });

        Button noticeButton = v.findViewById(R.id.notice_button);
        noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserGuide();
            }
        });

        Button unpairButton = v.findViewById(R.id.unpair_button);

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callbacks run whenever unpair reports back, and success must clear local
                // state before the activity is finished.
                activity.gloveHelper.unpair(new ActionListener() {
                    @Override
                    public void onDone() {
                        appSession.clearSession();
                        // The paired flag is cleared before UnpackingActivity starts and the
                        // current activity finishes, so the app does not go back to this screen.
                        activity.paired = false;
                        Intent i = new Intent(activity, UnpackingActivity.class);
                        startActivity(i);
                        activity.finish();
                    }

                    @Override
                    public void onDeviceError(DeviceError error) {
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        String contentText = activity.getResources().getString(R.string.error_unpair);

                        // The builder uses the same channel id that is created below, because on
                        // Android O and later a notification is only shown if its channel is
                        // registered.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, "com.furyheatsystem.standard");

                        mBuilder.setOngoing(false).setSmallIcon(R.drawable.ic_furygan_shield_logo).setContentText(contentText).setCategory(NotificationCompat.CATEGORY_STATUS);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel whose id is already registered does not make a
                            // second one, so this is repeated on each failure without harm.
                            NotificationChannel notificationChannel = new NotificationChannel("com.furyheatsystem.standard", "Notification", NotificationManager.IMPORTANCE_DEFAULT);

                            notificationChannel.setLightColor(Color.BLUE);
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            notificationManager.createNotificationChannel(notificationChannel);
                            mBuilder.setPriority(3);
                        }

                    // Publish the notification
                    int notificationId = 102;
                    // The fixed id means a later unpair failure replaces this notification rather
                    // than adding another one.
                    notificationManager.notify(notificationId, mBuilder.build());
                    }
                });
            }
        });

        Button about = v.findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before AboutActivity is started, because that start pauses
                // the host activity.
                activity.stopConnectionOnPause = false;
                Intent i = new Intent(activity, AboutActivity.class);
                startActivity(i);
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }
}
