/*
 * Builds a single Retrofit client whose two web API interfaces share one OkHttp interceptor, and
 * holds the session token that the interceptor adds to each request. signIn stores the credentials
 * and then calls refreshToken, which posts them and keeps the returned token. The listener hears
 * one of three outcomes: the body on success, an error body on an HTTP error, or a connection
 * status when no response arrived.
 */
package com.telberia.cloud.webAPIWrapper.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telberia.cloud.BuildConfig;
import com.telberia.cloud.model.SignInRequest;
import com.telberia.cloud.model.SignInResponse;
import com.telberia.cloud.model.error.ErrorResponse;
import com.telberia.cloud.webAPIWrapper.utils.ConnectionStatus;
import com.telberia.cloud.webAPIWrapper.webAPI.LucieSessionWebAPI;
import com.telberia.cloud.webAPIWrapper.webAPI.LucieWebAPI;
import com.telberia.cloud.webAPIWrapper.webAPI.RequestListener;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the session token, sent as a bearer token with every web API call. A token refresh signs
 * in again with the credentials of the last sign-in.
 */
public class SessionManager {
    private static SessionManager manager;
    private final LucieWebAPI webAPI;
    private final LucieSessionWebAPI sessionWebAPI;
    private SignInRequest credentials;
    /**
     * Volatile, because the Retrofit callback writes the token and the interceptor reads it, and
     * they may run on different threads.
     */
    private volatile String token;

    private SessionManager() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // The token is read on every request, so a refresh applies to later calls without
            // rebuilding the client. Until the first successful sign-in the token is null and no
            // Authorization header is sent.
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            return chain.proceed(request.build());
        }).build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BuildConfig.CLOUD_DOMAIN).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();
        webAPI = retrofit.create(LucieWebAPI.class);
        sessionWebAPI = retrofit.create(LucieSessionWebAPI.class);
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls build only one client.
     */
    public static synchronized SessionManager getManager() {
        if (manager == null) {
            manager = new SessionManager();
        }
        return manager;
    }

    public LucieWebAPI getWebAPI() {
        return webAPI;
    }

    public LucieSessionWebAPI getSessionWebAPI() {
        return sessionWebAPI;
    }

    public void signIn(SignInRequest credentials, RequestListener<Object> listener) {
        // The credentials must be stored before refreshToken runs, because refreshToken reads this
        // field rather than taking a parameter.
        this.credentials = credentials;
        refreshToken(listener);
    }

    public void refreshToken(final RequestListener<Object> listener) {
        webAPI.signIn(credentials).enqueue(new Callback<SignInResponse>() {
            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                if (response.isSuccessful()) {
                    // The token is stored before the listener runs, so any call the listener makes
                    // at once already carries it.
                    token = response.body().getToken();
                    listener.onResponse(response.body(), response.code());
                    return;
                }
                ErrorResponse errorResponse = null;
                try {
                    // If the error body cannot be read or parsed, the exception is swallowed and
                    // errorResponse stays null.
                    errorResponse = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
                } catch (IOException | JsonParseException e) {
                    // the code alone tells the error
                }
                // A missing or unreadable error body becomes an empty ErrorResponse, whose
                // getType() returns null, so onError never receives null.
                listener.onError(errorResponse != null ? errorResponse : new ErrorResponse(), response.code());
            }

            @Override
            public void onFailure(Call<SignInResponse> call, Throwable t) {
                // Every transport failure, whatever the Throwable, is reported as
                // NO_INTERNET_CONNECTION.
                listener.onFailure(ConnectionStatus.NO_INTERNET_CONNECTION);
            }
        });
    }
}
