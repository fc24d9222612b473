package com.telberia.cloud.webAPIWrapper.webAPI;

import retrofit2.Call;

import retrofit2.http.GET;

/**
 * Raw Call results; RetryableCallback casts each body to its listener's type.
 */
public interface LucieSessionWebAPI {
    @GET("/auth/signout")
    Call signOut();

    @GET("/auth/status")
    Call status();
}
