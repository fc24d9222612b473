/*
 * Sign-in body sent as JSON through the inherited Gson toJson. The constructor stores the password
 * only as a lowercase hex MD5 digest, never as plain text.
 */
package com.telberia.cloud.model;

import android.util.Log;

import androidx.annotation.Keep;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class StudioSignInRequest extends StudioRequest {
    private String email;
    private String realm;
    private String password;

    public StudioSignInRequest(String email, String password, String realm) {

        // If MD5 is unavailable, the stored password stays empty.
        String generatedPassword = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(password.getBytes(), 0, password.length());
            // Signum 1 makes the digest read as a positive number. %032x left-pads with zeros so
            // the result is always 32 hex digits.
            generatedPassword = String.format("%032x", new BigInteger(1, messageDigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            Log.e("StudioSignInRequest", "NoSuchAlgorithm for MD5 " + e.getMessage());
        }
        this.email = email;
        this.password = generatedPassword;
        this.realm = realm;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }
}
