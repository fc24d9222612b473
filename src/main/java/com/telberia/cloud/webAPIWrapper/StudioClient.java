package com.telberia.cloud.webAPIWrapper;

import com.telberia.cloud.helper.CloudRequestListener;

/**
 * Studio connection of a lighting manager, which supplies the implementation.
 */
public abstract class StudioClient {
    public abstract boolean isSignedIn();

    public abstract void getFileToUpload(String animationFile, CloudRequestListener<String> listener);

    public abstract void logout(CloudRequestListener<String> listener);
}
