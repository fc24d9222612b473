/*
 * Runs one HTTP request in the background and reports its outcome to a listener on the AsyncTask
 * result callback. doInBackground builds an OkHttp request from the CloudRequest's URL, type and
 * JSON body. It runs the call while holding a shared lock and stores either the response body or a
 * CloudError back on the same CloudRequest. onPostExecute then reads that object and calls exactly
 * one of the listener's onError or onResponse.
 */
package com.telberia.cloud.helper;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Keep
public class CloudRequestTask extends AsyncTask<CloudRequest, Integer, CloudRequest> {
    private static final String TAG = CloudRequestTask.class.getSimpleName();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient mainClient = new OkHttpClient();
    /**
     * The lock is static, so calls from every task instance go out one at a time, even when tasks
     * run on parallel executors.
     */
    private static final Lock lock = new ReentrantLock();
    private String authorization;
    private CloudRequestListener<String> listener;

    public CloudRequestTask(CloudRequestListener<String> listener) {
        this.listener = listener;
    }

    public CloudRequestTask(String authorization, CloudRequestListener<String> listener) {
        this.authorization = authorization;
        this.listener = listener;
    }

    @Override
    protected CloudRequest doInBackground(CloudRequest... cloudRequests) {
        // Only the first request passed to execute is sent; any extra arguments are ignored.
        CloudRequest cloudRequest = cloudRequests[0];
        Request.Builder requestBuilder = new Request.Builder().url(cloudRequest.getUrl());
        requestBuilder.addHeader("Origin", "android.cloudvendor.example");
        if (authorization != null) {
            requestBuilder.addHeader("Authorization", authorization);
        }

        String requestData = cloudRequest.getRequestData();
        RequestType type = cloudRequest.getType();
        if (type != RequestType.GET) {
            // Every non-GET type gets a JSON body, and it is empty when requestData is null.
            RequestBody body = RequestBody.create(JSON, "");
            if (requestData != null) {
                body = RequestBody.create(JSON, requestData);
            }
            switch (type) {
                case POST:
                    requestBuilder.post(body);
                    break;
                case PATCH:
                    requestBuilder.patch(body);
                    break;
                case PUT:
                    requestBuilder.put(body);
                    break;
                case DELETE:
                    // DELETE is sent without the prepared body.
                    requestBuilder.delete();
                    break;
            }
        }

        Request request = requestBuilder.build();

        // The lock is released in finally, so a failed call does not block later tasks.
        lock.lock();
        try {
            Response response = mainClient.newCall(request).execute();
            if (response.code() >= 200 && response.code() < 300) {
                // Only 2xx responses count as success; the body text becomes the response string.
                cloudRequest.setRequestResponse(response.body().string());
            } else {
                cloudRequest.setRequestError(CloudError.fromCode(response.code()));
                // Error responses are closed here because their body is never read.
                response.close();
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.getMessage());
            // Any IOException, such as a timeout or DNS failure, is reported as
            // NO_INTERNET_CONNECTION.
            cloudRequest.setRequestError(new CloudError(com.telberia.cloud.model.error.CloudError.NO_INTERNET_CONNECTION, "IOException"));
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
            cloudRequest.setRequestError(new CloudError(com.telberia.cloud.model.error.CloudError.UNEXPECTED_ERROR, "Exception"));
        }
        finally {
            lock.unlock();
        }

        return cloudRequest;
    }

    @Override
    protected void onPostExecute(CloudRequest cloudRequest) {
        // An error set during the request takes priority. In that case onResponse is never called
        // for this request.
        CloudError error = cloudRequest.getRequestError();
        if (error != null) {
            Log.e("CLOUD", "CloudError " + error.getMessage());
            listener.onError(error);
            return;
        }
        listener.onResponse(cloudRequest.getRequestResponse());
    }
}
