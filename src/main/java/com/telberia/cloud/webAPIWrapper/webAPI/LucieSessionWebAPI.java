package com.telberia.cloud.webAPIWrapper.webAPI;

import retrofit2.Call;

import retrofit2.http.GET;

/**
 * Calls that need the session token. Only the status code of each reply counts.
 */
public interface LucieSessionWebAPI {
    @GET("/auth/signout")
    Call<Void> signOut();

    @GET("/auth/status")
    Call<Void> status();
}
