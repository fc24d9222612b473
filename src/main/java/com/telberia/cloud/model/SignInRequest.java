/*
 * Sign-in body with email and password; @Keep preserves the field names that Gson serializes.
 */
package com.telberia.cloud.model;

import androidx.annotation.Keep;

@Keep
public class SignInRequest {
    private String email;
    private String password;

    public SignInRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
