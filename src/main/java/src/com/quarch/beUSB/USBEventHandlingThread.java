package src.com.quarch.beUSB;

import org.usb4java.LibUsb;

/**
 * Handles libusb events (asynchronous transfers) until aborted
 */
public class USBEventHandlingThread extends Thread
{
	private volatile boolean abort = false;

	public void abort()
	{
		abort = true;
	}

	@Override
	public void run()
	{
		while (!abort) LibUsb.handleEventsTimeout(null, 250000);
	}
}
