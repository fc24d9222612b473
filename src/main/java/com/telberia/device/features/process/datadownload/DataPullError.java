/*
 * Failure reasons a data pull reports through a listener's onError callback.
 */
package com.telberia.device.features.process.datadownload;

public enum DataPullError {
	INTERRUPTED,
	UNEXPECTED_ERROR,
	TIMEOUT,
	CONNECTION_LOST,
	DATA_CORRUPTED
}
