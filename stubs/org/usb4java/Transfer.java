/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 */
package org.usb4java;

import java.nio.ByteBuffer;

/**
 * Plain fields only, unlike usb4java, whose Transfer wraps a native libusb transfer made by
 * LibUsb.allocTransfer.
 */
public final class Transfer
{
	DeviceHandle handle;
	byte endpoint;
	ByteBuffer buffer;
	TransferCallback callback;
	long timeout;
}
