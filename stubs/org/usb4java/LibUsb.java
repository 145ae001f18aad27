/*
 * STAND-IN for usb4java (org.usb4java), on the test and run-here classpath only, ahead of the real jar:
 * it presents the simulated Quarch devices of standin.UsbStandIn instead of real USB hardware.
 * bulkTransfer behaves as the native library does: OUT sends the buffer from index 0 to its capacity, IN writes
 * from index 0 and puts the count at index 0 of transferred, no buffer position moves, and no data within the
 * timeout gives ERROR_TIMEOUT.
 */
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import standin.UsbStandIn;

public final class LibUsb
{
	public static final int SUCCESS = 0;
	public static final int ERROR_NO_DEVICE = -4;
	public static final int ERROR_BUSY = -6;
	public static final int ERROR_TIMEOUT = -7;
	public static final byte ENDPOINT_IN = (byte) 0x80;

	public static int init(Context context)
	{
		return SUCCESS;
	}

	public static void exit(Context context)
	{
	}

	public static String strError(int errcode)
	{
		return "LIBUSB error " + errcode;
	}

	public static int getDeviceList(Context context, DeviceList list)
	{
		list.devices.clear();
		for (UsbStandIn usb : UsbStandIn.attached()) list.devices.add(Device.of(usb));
		UsbStandIn.deviceListsHeld.incrementAndGet();
		return list.devices.size();
	}

	/** a Device here is held by Java alone: references need no counting */
	public static void freeDeviceList(DeviceList list, boolean unrefDevices)
	{
		list.devices.clear();
		UsbStandIn.deviceListsHeld.decrementAndGet();
	}

	public static Device refDevice(Device device)
	{
		return device;
	}

	public static int getDeviceAddress(Device device)
	{
		return device.usb.address;
	}

	public static int getPortNumbers(Device device, ByteBuffer path)
	{
		path.put(0, (byte) 1);
		path.put(1, (byte) device.usb.address);
		return 2;
	}

	public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor)
	{
		descriptor.idVendor = (short) UsbStandIn.vendorId;
		descriptor.idProduct = (short) UsbStandIn.productId;
		descriptor.iManufacturer = 1;
		descriptor.iProduct = 2;
		descriptor.iSerialNumber = (byte) (device.usb.hasSerialDescriptor ? 3 : 0);
		return SUCCESS;
	}

	public static int getConfigDescriptor(Device device, byte index, ConfigDescriptor descriptor)
	{
		int size = device.usb.endpointSize;
		descriptor.iface = new Interface[] {new Interface(new InterfaceDescriptor(new EndpointDescriptor(0x81, size), new EndpointDescriptor(0x02, size), new EndpointDescriptor(0x82, size)))};
		return SUCCESS;
	}

	public static void freeConfigDescriptor(ConfigDescriptor descriptor)
	{
	}

	public static int open(Device device, DeviceHandle handle)
	{
		if (!device.usb.isAttached()) return ERROR_NO_DEVICE;
		handle.device = device;
		device.usb.openHandles.incrementAndGet();
		return SUCCESS;
	}

	public static void close(DeviceHandle handle)
	{
		if (handle.device != null) handle.device.usb.openHandles.decrementAndGet();
		handle.device = null;
	}

	/**
	 * This stub always reports no kernel driver bound, where libusb gives the real state.
	 */
	public static int kernelDriverActive(DeviceHandle handle, int interfaceNumber)
	{
		return 0;
	}

	public static int detachKernelDriver(DeviceHandle handle, int interfaceNumber)
	{
		return SUCCESS;
	}

	public static int claimInterface(DeviceHandle handle, int interfaceNumber)
	{
		if (handle.device != null && handle.device.usb.busy) return ERROR_BUSY;
		return (handle.device != null && handle.device.usb.isAttached()) ? SUCCESS : ERROR_NO_DEVICE;
	}

	public static int releaseInterface(DeviceHandle handle, int interfaceNumber)
	{
		return SUCCESS;
	}

	public static int clearHalt(DeviceHandle handle, byte endpoint)
	{
		return SUCCESS;
	}

	/** the string descriptors: 1 manufacturer, 2 product, 3 serial number; null for any other */
	public static String getStringDescriptor(DeviceHandle handle, byte index)
	{
		Device device = handle.device;
		if (device == null) return null;
		switch (index)
		{
			case 1: return "Quarch Technology Ltd";
			case 2: return device.usb.sim.name();
			case 3: return device.usb.sim.serial;
			default: return null;
		}
	}

	public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout)
	{
		Device device = handle.device;
		if (device == null || !device.usb.isAttached()) return ERROR_NO_DEVICE;
		if ((endpoint & ENDPOINT_IN) == 0)
		{
			byte[] packet = new byte[data.capacity()];
			for (int i = 0; i < packet.length; i++) packet[i] = data.get(i);
			device.usb.out(packet);
			transferred.put(0, packet.length);
			return SUCCESS;
		}
		byte[] packet = device.usb.in(endpoint & 0xFF, timeout);
		if (packet == null) return device.usb.isAttached() ? ERROR_TIMEOUT : ERROR_NO_DEVICE;
		// Here a reply longer than the buffer is cut to fit, where libusb returns an overflow
		// error.
		int len = Math.min(packet.length, data.capacity());
		for (int i = 0; i < len; i++) data.put(i, packet[i]);
		transferred.put(0, len);
		return SUCCESS;
	}

	public static Transfer allocTransfer()
	{
		return new Transfer();
	}

	public static void fillBulkTransfer(Transfer transfer, DeviceHandle handle, byte endpoint, ByteBuffer buffer, TransferCallback callback, Object userData, long timeout)
	{
		transfer.handle = handle;
		transfer.endpoint = endpoint;
		transfer.buffer = buffer;
		transfer.callback = callback;
		transfer.timeout = timeout;
	}

	/** the transfer is carried out at once, then its callback is called */
	public static int submitTransfer(Transfer transfer)
	{
		// Here a failed transfer is returned without calling its callback, where libusb reports a
		// timeout through the callback.
		int result = bulkTransfer(transfer.handle, transfer.endpoint, transfer.buffer, IntBuffer.allocate(1), transfer.timeout);
		if (result == SUCCESS && transfer.callback != null) transfer.callback.processTransfer(transfer);
		return result;
	}
}
