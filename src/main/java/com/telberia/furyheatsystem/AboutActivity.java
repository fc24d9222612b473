/*
 * Shows the About screen: the SDK version and, for each glove, firmware version, board version and
 * serial number. These come from the shared HeatingGlovesManager helper and are read once in
 * onCreate. Buttons open two legal documents in an external viewer or go back. The lifecycle
 * overrides clear two BaseActivity flags before delegating to it.
 */
package com.telberia.furyheatsystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.HeatingGlovesManager;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;
import com.telberia.device.enums.PairOrientation;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Each value is read once here, so the screen does not refresh if a glove connects or
        // updates while it is open.
        String sdkVersion = HeatingGlovesHelper.getSDKVersion();

        String fwVersionLeft = HeatingGlovesManager.getInstance().getHelper().getFirmwareVersion(PairOrientation.LEFT);
        String fwVersionRight = HeatingGlovesManager.getInstance().getHelper().getFirmwareVersion(PairOrientation.RIGHT);

        String boardVersionLeft = HeatingGlovesManager.getInstance().getHelper().getBoardVersion(PairOrientation.LEFT);
        String boardVersionRight = HeatingGlovesManager.getInstance().getHelper().getBoardVersion(PairOrientation.RIGHT);

        String serialNumberLeft = HeatingGlovesManager.getInstance().getHelper().getSerialNumber(PairOrientation.LEFT);
        String serialNumberRight = HeatingGlovesManager.getInstance().getHelper().getSerialNumber(PairOrientation.RIGHT);

        TextView version_tv = findViewById(R.id.about_app_version);
        // The label is a fixed app version string joined to the SDK version by an underscore.
        version_tv.setText("v1.1.12_" + sdkVersion);

        TextView fwversion_left = findViewById(R.id.left_fw_version);
        fwversion_left.setText(fwVersionLeft);

        TextView fwversion_right = findViewById(R.id.right_fw_version);
        fwversion_right.setText(fwVersionRight);

        TextView boardversion_left = findViewById(R.id.left_board_version);
        boardversion_left.setText(boardVersionLeft);

        TextView boardversion_right = findViewById(R.id.right_board_version);
        boardversion_right.setText(boardVersionRight);

        TextView serialNumber_left = findViewById(R.id.left_serial_number);
        serialNumber_left.setText(serialNumberLeft);

        TextView serialNumber_right = findViewById(R.id.right_serial_number);
        serialNumber_right.setText(serialNumberRight);
    }

    public void onClickCGU(View view) {
        // ACTION_VIEW hands the document address to whichever installed app can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example/legal/app/cgu.pdf"));
        startActivity(intent);
    }

    public void onClickLegal(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example/legal/app/legal.pdf"));
        startActivity(intent);
    }

    public void onClickBack(View view) {
        // Behaves exactly like the system back key.
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // Set before super so the flag is already false while BaseActivity.onPause runs.
        stopConnectionOnPause = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before super so the flag is already false while BaseActivity.onDestroy runs.
        cleanupOnDestroy = false;
        super.onDestroy();
    }
}
