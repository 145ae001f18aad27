package src.com.quarch.beStream;

import src.com.quarch.deviceInterface.DeviceListEntry;

public class StreamFactory
{
	private static final StreamFactory instance = new StreamFactory();

	public static StreamFactory getInstance()
	{
		return instance;
	}

	/** a new stream reading the device's stream blocks, to be run on a thread of its own */
	public StreamBase createNewStream(DeviceListEntry dle)
	{
		return new StreamBase(dle);
	}
}
