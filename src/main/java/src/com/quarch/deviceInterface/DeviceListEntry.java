package src.com.quarch.deviceInterface;

import src.com.quarch.deviceMOM.MOM;
import src.com.quarch.devicePPM.HDPPM;
import src.com.quarch.devices.BaseDevice;

/**
 * A known device: its interface handle and the device that handles its commands and stream
 */
public class DeviceListEntry {

	public QuarchDeviceInfo deviceInfo;

	public DeviceListEntry(QuarchDeviceInfo deviceInfo){
		this.deviceInfo = deviceInfo;
		if (deviceInfo.deviceAbstract != null) return;	//a block found again keeps its device and its stream
		String part = deviceInfo.getSerialNumberStr().toUpperCase();
		// The serial prefix picks the device class; upper-casing makes the match ignore case.
		if (part.matches("QTL(1944|1995|1999)-.*")) deviceInfo.deviceAbstract = new HDPPM(this);
		else if (part.startsWith("QTL2312-")) deviceInfo.deviceAbstract = new MOM(this);
		else {
			// Any other serial gets a generic device that records which interface reaches it.
			BaseDevice device = new BaseDevice(this);
			device.setHasTelnet(deviceInfo.interfaceName.equals("tcp"));
			device.setHasREST(deviceInfo.interfaceName.equals("rest"));
			device.setHasUSB(deviceInfo.interfaceName.equals("usb"));
			deviceInfo.deviceAbstract = device;
		}
	}

	/** the name the user gives: INTERFACE::SERIAL */
	public String getName(){
		return getName(deviceInfo);
	}

	static String getName(QuarchDeviceInfo info){
		return info.interfaceName + "::" + info.getSerialNumberStr();
	}
}
