/*
 * Wraps a Retrofit call so that transient failures are retried and other outcomes are passed to a
 * RequestListener. A network failure first triggers NetworkChecker.getConnectionStatus: a dead
 * link or an unreachable server leads to a retry, and other statuses go straight to the listener.
 * Server errors in the 5xx range are retried. An invalid-token error body refreshes the session
 * token and then retries, and other errors are parsed and reported. Each retry enqueues a clone of
 * the call with this same object as its callback, so all attempts share one retry count.
 */
package com.telberia.cloud.webAPIWrapper.utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.content.Context;
import android.util.Log;

import com.telberia.cloud.model.error.ErrorResponse;
import com.telberia.cloud.webAPIWrapper.helper.SessionManager;
import com.telberia.cloud.webAPIWrapper.webAPI.RequestListener;
import com.telberia.cloud.webAPIWrapper.webAPI.WebAPIErrorMessages;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class RetryableCallback<T> implements Callback {
    private static final String TAG = RetryableCallback.class.getSimpleName();
    private static final boolean DEBUG = true;
    private final NetworkChecker networkChecker;
    /**
     * Counts retries over the whole life of this callback and is never reset. Retries from network
     * failures, 5xx replies and token refreshes all draw on the same limit of three.
     */
    private int retryCount = 0;
    private final Call call;
    private final RequestListener<T> requestListener;

    public RetryableCallback(Context context, Call call, RequestListener<T> requestListener) {
        this.call = call;
        networkChecker = new NetworkChecker(context);
        this.requestListener = requestListener;
    }

    private void retryIfPossible() {
        // The count is compared before it is incremented. Counts 0, 1 and 2 each allow a retry, so
        // three retries happen, and the next failure reports UNKNOWN_ERROR.
        if (retryCount++ < 3) {
            if (DEBUG) Log.d(TAG, "retrying to make call : " + call);
            if (DEBUG)
                Log.d(TAG, "current # of retries : " + retryCount + ", max number allowed : 3");

            new Thread(() -> {
                try {
                    // Waits round(e^n) seconds, with n the updated count: 3 s, then 7 s, then 20 s.
                    // The wait runs on its own thread, so a callback on the main thread returns at once.
                    Thread.sleep(Math.round(Math.exp(retryCount)) * 1000);
                    // Retrofit lets a Call run only once, so a clone is enqueued, and it reports
                    // back to this same object.
                    call.clone().enqueue(RetryableCallback.this);
                } catch (InterruptedException e) {
                    Log.e(TAG, "" + e.getMessage());

                    Thread.currentThread().interrupt();
                    requestListener.onFailure(ConnectionStatus.UNKNOWN_ERROR);
                }
            }).start();
        } else {
            if (DEBUG)
                Log.d(TAG, "Max number of retries reached for call, giving up: " + call);

            requestListener.onFailure(ConnectionStatus.UNKNOWN_ERROR);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        Log.e(TAG, "onFailure: ", t);

        networkChecker.getConnectionStatus(new ConnectionStatusListener() {
            @Override
            public void onResult(ConnectionStatus status) {
                // UNKNOWN_ERROR, which only comes from an interrupted ping, is passed on without a
                // retry.
                if (status.equals(ConnectionStatus.NO_INTERNET_CONNECTION) || status.equals(ConnectionStatus.CLOUD_UNAVAILABLE)) {
                    retryIfPossible();
                } else {
                    requestListener.onFailure(status);
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, Response result) {
        if (result.isSuccessful()) {
            requestListener.onResponse((T) result.body(), result.code());
        } else {
            // For example, a 503 is retried, while a 401 or a 404 goes on to the error body below.
            if (result.code() >= 500 && result.code() < 600) {
                retryIfPossible(); // the WebAPI server is currently unavailable, trying to make the call again automatically
            } else {
                try {
                    String errorResponseString = result.errorBody().string();
                    // An empty body gives a blank ErrorResponse. For example, a 404 with no
                    // content reaches onError(new ErrorResponse(), 404).
                    if (errorResponseString.isEmpty()) {
                        requestListener.onError(new ErrorResponse(), result.code());
                    } else {
                        ErrorResponse errorResponse = new Gson().fromJson(errorResponseString, ErrorResponse.class);

                        // Only the invalid_token type triggers a refresh. Any other type, or none,
                        // is reported with the original status code.
                        if (WebAPIErrorMessages.INVALID_TOKEN_KEY.equals(errorResponse.getType())) {
                            SessionManager.getManager().refreshToken(new RequestListener<Object>() { // when the token is invalid, we refresh it, calls WebAPI to get a new valid one allowing us to make the call again
                                @Override
                                public void onResponse(Object response, int responseCode) {
                                    retryIfPossible(); // we retry the call with the new valid token
                                }

                                @Override
                                public void onError(ErrorResponse response, int responseCode) {
                                    requestListener.onError(response, responseCode);
                                }

                                @Override
                                public void onFailure(ConnectionStatus connectionStatus) {
                                    requestListener.onFailure(connectionStatus);
                                }
                            });
                        } else {
                            requestListener.onError(errorResponse, result.code());
                        }
                    }
                } catch (IOException | JsonSyntaxException e) {
                    // An unreadable error body is reported like an empty one.
                    Log.e(TAG, e.getMessage(), e);
                    requestListener.onError(new ErrorResponse(), result.code());
                }
            }
        }
    }
}
