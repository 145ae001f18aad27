/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

public final class DeviceDescriptor
{
	short idVendor;
	short idProduct;
	byte iManufacturer;
	byte iProduct;
	byte iSerialNumber;

	public short idVendor() { return idVendor; }
	public short idProduct() { return idProduct; }
	public byte iManufacturer() { return iManufacturer; }
	public byte iProduct() { return iProduct; }
	public byte iSerialNumber() { return iSerialNumber; }
}
