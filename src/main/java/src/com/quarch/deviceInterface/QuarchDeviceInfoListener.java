package src.com.quarch.deviceInterface;

import java.util.TreeMap;

public interface QuarchDeviceInfoListener {

	/** the devices an interface has now, and those it had before (may be null) */
	public void QuarchDeviceInfoEvent(TreeMap<String, QuarchDeviceInfo> currentDevices, TreeMap<String, QuarchDeviceInfo> previousDevices);

}
