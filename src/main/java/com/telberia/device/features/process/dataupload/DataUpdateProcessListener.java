package com.telberia.device.features.process.dataupload;

import com.telberia.device.model.device.DeviceMessage;

/**
 * Listener needed by {@link DataUpdate} to delegate some critical actions
 */
public abstract class DataUpdateProcessListener implements DataUpdateListener {

	/**
	 * send a new {@link DeviceMessage} to the device
	 */
	public abstract void putMessage(DeviceMessage message);

	/**
	 * build the initial packet which starts the data transfer
	 * @return the message that is going to be sent to the device
	 */
	public abstract byte[] buildStartPacket();

	/**
	 * Method called when the transfer part of the Data Update process is completed. This does not mean that the transfer was successful and valid!
	 */
	public void onTransferComplete() {}

}
