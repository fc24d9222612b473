package com.telberia.cloud.webAPIWrapper;

/**
 * Connection to the web API kept by the lock feature; the calls go through SessionManager.
 */
public class BaseClient {
}
