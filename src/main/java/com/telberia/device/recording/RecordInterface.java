package com.telberia.device.recording;

import androidx.annotation.Keep;

/**
 * Record Interface used to interact with any component which binds the speech
 * recognition service.
 */
@Keep
public interface RecordInterface {

    /**
     * RecordService passes the top result here and ignores the returned value.
     */
    RecordEnum actionToPerform(String recognition);

    void onRecordError(int errorCode, String lastRecord);

}
