/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

import java.util.Map;
import java.util.WeakHashMap;

import standin.UsbStandIn;

public final class Device
{
	private static final Map<UsbStandIn, Device> devices = new WeakHashMap<UsbStandIn, Device>();

	final UsbStandIn usb;

	private Device(UsbStandIn usb)
	{
		this.usb = usb;
	}

	/** one Device for one attached device, as libusb gives the same device in every list */
	static synchronized Device of(UsbStandIn usb)
	{
		return devices.computeIfAbsent(usb, Device::new);
	}
}
