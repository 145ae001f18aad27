/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device>
{
	final List<Device> devices = new ArrayList<Device>();

	@Override
	public Iterator<Device> iterator()
	{
		return devices.iterator();
	}
}
