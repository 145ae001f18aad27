/*
 * Delivers each stream data block to every registered listener, in order of registration.
 */
package src.com.quarch.beStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import src.com.quarch.devices.DeviceDataBuffer;

public class StreamEventInitiater
{
	/**
	 * Copy-on-write lets listeners be added while a block is being delivered.
	 */
	public List<StreamEventListener> listeners = new CopyOnWriteArrayList<StreamEventListener>();

	public void addListener(StreamEventListener toAdd)
	{
		listeners.add(toAdd);
	}

	public void fireEvent(DeviceDataBuffer ddBuff)
	{
		for (StreamEventListener hl : listeners)
		{
			hl.streamEvent(ddBuff);
		}
	}
}
