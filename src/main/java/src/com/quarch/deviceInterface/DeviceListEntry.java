package src.com.quarch.deviceInterface;

import src.com.quarch.devices.BaseDevice;

/**
 * A known device: its interface handle and the device that handles its commands and stream
 */
public class DeviceListEntry {

	public QuarchDeviceInfo deviceInfo;

	public DeviceListEntry(QuarchDeviceInfo deviceInfo){
		this.deviceInfo = deviceInfo;
		BaseDevice device = new BaseDevice(this);
		device.setHasTelnet(deviceInfo.intefaceName.equals("tcp"));
		device.setHasREST(deviceInfo.intefaceName.equals("rest"));
		device.setHasUSB(deviceInfo.intefaceName.equals("usb"));
		device.setHasStream(deviceInfo.isDeviceHasStream());
		deviceInfo.deviceAbstract = device;
	}

	/** the name the user gives: INTERFACE::SERIAL */
	public String getName(){
		return getName(deviceInfo);
	}

	static String getName(QuarchDeviceInfo info){
		return info.intefaceName + "::" + info.getSerialNumberStr();
	}
}
