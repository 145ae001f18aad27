/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

public final class DeviceHandle
{
	/** the device opened through this handle, null when closed */
	volatile Device device;
}
