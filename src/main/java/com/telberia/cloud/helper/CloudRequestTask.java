package com.telberia.cloud.helper;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import y0.a0_2;
import y0.c0_2;
import y0.f0_2;
import y0.g0_2;
import y0.h0_2;

@Keep
public class CloudRequestTask extends AsyncTask<CloudRequest, Integer, CloudRequest> {
    private static final String TAG = CloudRequestTask.class.getSimpleName();
    private static final a0_2 JSON = a0_2.f("application/json; charset=utf-8");
    private static final c0_2 mainClient = new c0_2();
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
        CloudRequest cloudRequest = cloudRequests[0];
        f0_2.a_2 requestBuilder = new f0_2.a_2().n(cloudRequest.getUrl());
        requestBuilder.a("Origin", "android.cloudvendor.example");
        if (authorization != null) {
            requestBuilder.a("Authorization", authorization);
        }

        String requestData = cloudRequest.getRequestData();
        RequestType type = cloudRequest.getType();
        if (type != RequestType.GET) {
            g0_2 body = g0_2.c(JSON, "");
            if (requestData != null) {
                body = g0_2.c(JSON, requestData);
            }
            switch (type) {
                case POST:
                    requestBuilder.j(body);
                    break;
                case PATCH:
                    requestBuilder.i(body);
                    break;
                case PUT:
                    requestBuilder.k(body);
                    break;
                case DELETE:
                    requestBuilder.c();
                    break;
            }
        }

        f0_2 request = requestBuilder.b();

        lock.lock();
        try {
            h0_2 response = mainClient.c(request).b();
            if (response.f() >= 200 && response.f() < 300) {
                cloudRequest.setRequestResponse(response.a().string());
            } else {
                cloudRequest.setRequestError(CloudError.fromCode(response.f()));
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.getMessage());
            cloudRequest.setRequestError(new CloudError(com.telberia.cloud.model.error.CloudError.NO_INTERNET_CONNECTION, "IOException"));
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
        finally {
            lock.unlock();
        }

        return cloudRequest;
    }

    @Override
    protected void onPostExecute(CloudRequest cloudRequest) {
        CloudError error = cloudRequest.getRequestError();
        if (error != null) {
            Log.e("CLOUD", "CloudError " + error.getMessage());
            listener.onError(error);
            return;
        }
        listener.onResponse(cloudRequest.getRequestResponse());
    }
}
