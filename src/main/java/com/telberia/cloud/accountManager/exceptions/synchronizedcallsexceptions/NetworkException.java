/*
 * Checked exception that wraps a lower-level network failure as its cause.
 */
package com.telberia.cloud.accountManager.exceptions.synchronizedcallsexceptions;

public class NetworkException extends Exception {
    public NetworkException(Throwable e) {
        super(e);
    }
}
