/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

public final class InterfaceDescriptor
{
	final EndpointDescriptor[] endpoint;

	InterfaceDescriptor(EndpointDescriptor... endpoint)
	{
		this.endpoint = endpoint;
	}

	public byte bNumEndpoints() { return (byte) endpoint.length; }
	public EndpointDescriptor[] endpoint() { return endpoint; }
}
