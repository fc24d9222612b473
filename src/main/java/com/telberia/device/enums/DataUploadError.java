/*
 * Why an upload failed: over memory, timeout, transfer or unexpected error.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

@Keep
public enum DataUploadError {
    OverMemory,
    TimeOut,
    TransferError,
    UnexpectedError
}
