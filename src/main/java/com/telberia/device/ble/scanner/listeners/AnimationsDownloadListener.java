/*
 * Receives the downloaded animation projects as a list, or else an error message.
 */
package com.telberia.device.ble.scanner.listeners;

import com.telberia.cloud.CreatorProject;

import java.util.List;

public interface AnimationsDownloadListener {
    void onCompleted(List<CreatorProject> animations);

    void onError(String errorMessage);
}
