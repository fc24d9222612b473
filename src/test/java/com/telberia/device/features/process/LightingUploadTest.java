package com.telberia.device.features.process;

import com.telberia.device.GlovePairTest;
import com.telberia.device.ble.scanner.listeners.DataUploadListener;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.DataUploadError;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.messages.MessageInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;

/**
 * Lighting upload (J7). Nothing here makes a lighting device, so the upload runs over a silent
 * glove's link and the device's replies are fed to the feature directly.
 */
public class LightingUploadTest extends GlovePairTest {
    private static final byte STATUS = MessageInfo.DEVICE_TO_SMARTPHONE_DATA_UPLOAD_STATUS.getMessageId();
    private static final byte PAGE_REQUEST = MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId();

    private LightingUpload startUpload() throws Exception {
        connectPair(1);
        gloves.left().setSilent(true);
        LightingUpload upload = new LightingUpload(glove(PairOrientation.LEFT), new byte[512], 256, new DataUploadListener() {
            @Override public void onCompleted() { results.add("done"); }
            @Override public void onError(DataUploadError error) { results.add(error.name()); }
            @Override public void onProgress(double progress) { results.add("progress " + progress); }
        });
        upload.execute();
        // The glove does not know the upload-required message (0x29): it notes it and answers nothing.
        waitFor(() -> gloves.left().received().contains(0x29), TIMEOUT_MS);
        return upload;
    }

    @Test
    public void twoPagesThenDone() throws Exception {
        LightingUpload upload = startUpload();
        BLEHeatingGlove glove = glove(PairOrientation.LEFT);

        upload.onNewMessage(glove, STATUS, new byte[]{0});
        waitFor(() -> gloves.left().received().contains(0x22), TIMEOUT_MS);
        // Pages 0 and 1, each asked once the last has arrived, with a deadline of 10 s: [deadline ms:4][page:2].
        for (int page = 0; page < 2; page++) {
            int pages = page + 1;
            upload.onNewMessage(glove, PAGE_REQUEST, new byte[]{0, 0, 0x27, 0x10, 0, (byte) page});
            assertResult("progress " + page * 50.0, TIMEOUT_MS);
            waitFor(() -> Collections.frequency(gloves.left().received(), 0x24) == pages, TIMEOUT_MS);
        }
        upload.onNewMessage(glove, STATUS, new byte[]{1});

        assertResult("done", TIMEOUT_MS);
        waitFor(upload::isCompleted, TIMEOUT_MS);
    }

    @Test
    public void statusWhileTheTimerLogsItsLastStepStopsIt() throws Exception {
        LightingUpload upload = startUpload();
        BLEHeatingGlove glove = glove(PairOrientation.LEFT);

        // The device's status comes as the timer of a 400 ms deadline logs its step past it.
        PrintStream logs = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override public void println(String line) {
                if (line.contains("dealine: 400 | 500")) {
                    upload.onNewMessage(glove, STATUS, new byte[]{0});
                }
            }
        };
        try {
            upload.onNewMessage(glove, PAGE_REQUEST, new byte[]{0, 0, 0x01, (byte) 0x90, 0, 0});
            assertResult("progress 0.0", TIMEOUT_MS);
            waitFor(() -> gloves.left().received().contains(0x22), TIMEOUT_MS);
        } finally {
            ShadowLog.stream = logs;
        }
        upload.onNewMessage(glove, STATUS, new byte[]{1});

        assertResult("done", TIMEOUT_MS);
    }
}
