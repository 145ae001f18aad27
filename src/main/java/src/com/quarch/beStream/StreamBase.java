package src.com.quarch.beStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.devices.DeviceDataBuffer;

/**
 * A device's stream: on its own thread it reads the device's stream blocks until stopped
 * and hands each one to its stream event listeners
 */
public class StreamBase implements Runnable
{
	public final StreamEventInitiater streamEventInitiater = new StreamEventInitiater();

	private final DeviceListEntry dle;
	private final List<StreamDataReadyListener> dataReadyListeners = new CopyOnWriteArrayList<StreamDataReadyListener>();
	private volatile boolean stopped = false;

	StreamBase(DeviceListEntry dle)
	{
		this.dle = dle;
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			DeviceDataBuffer ddBuff = dle.deviceInfo.readStream();
			if (ddBuff != null && !stopped) streamEventInitiater.fireEvent(ddBuff);
		}
	}

	public void stop()
	{
		stopped = true;
	}

	public void addDataReadyListener(StreamDataReadyListener toAdd)
	{
		dataReadyListeners.add(toAdd);
	}

	public void fireDataReadyEvent(StreamStatusCodes status, int stripesBuffered)
	{
		for (StreamDataReadyListener listener : dataReadyListeners)
		{
			listener.streamDataReady(status, stripesBuffered);
		}
	}
}
