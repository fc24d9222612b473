/*
 * Retrofit declarations for the device authorization check, sign-up and sign-in. Only sign-in
 * returns a parsed body; the Void calls give only a status code.
 */
package com.telberia.cloud.webAPIWrapper.webAPI;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import com.telberia.cloud.model.SignInRequest;
import com.telberia.cloud.model.SignInResponse;
import com.telberia.cloud.model.SignUpRequest;

public interface LucieWebAPI {
    @GET("/device/{deviceId}/authorization")
    Call<Void> checkDeviceAuthorization(@Path("deviceId") String deviceId);

    @POST("/user")
    Call<Void> signUp(@Body SignUpRequest signupRequest);

    @POST("/auth/signin")
    Call<SignInResponse> signIn(@Body SignInRequest signInRequest);
}
