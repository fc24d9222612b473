/*
 * Holds the token returned by sign-in. toString shows it in a readable form for logs.
 */
package com.telberia.cloud.model;

import androidx.annotation.Keep;

@Keep
public class SignInResponse {
    private String token;

    public SignInResponse(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "SignInResponse{" +
                "token='" + token + '\'' +
                '}';
    }

    public String getToken() {
        return token;
    }
}
