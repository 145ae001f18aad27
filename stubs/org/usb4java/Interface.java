/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

public final class Interface
{
	final InterfaceDescriptor[] altsetting;

	Interface(InterfaceDescriptor descriptor)
	{
		altsetting = new InterfaceDescriptor[] {descriptor};
	}

	public InterfaceDescriptor[] altsetting() { return altsetting; }
}
