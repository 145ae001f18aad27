package src.com.quarch.beStream;

import src.com.quarch.devices.DeviceDataBuffer;

public interface StreamEventListener
{
	/** a block of stream data read from the device */
	void streamEvent(DeviceDataBuffer ddBuff);
}
