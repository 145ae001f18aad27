package src.com.quarch.deviceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import src.com.quarch.beWrapper.DeviceSpecifier;

/**
 * The program's known devices, kept from the interfaces' info events:
 * devices in the current list are added, those only in the previous list are removed and freed
 */
public class DeviceList implements QuarchDeviceInfoListener {

	/**
	 * Keys ignore case, so names differing only in case are the same device.
	 */
	private final TreeMap<String, DeviceListEntry> entries = new TreeMap<String, DeviceListEntry>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public synchronized void QuarchDeviceInfoEvent(TreeMap<String, QuarchDeviceInfo> currentDevices, TreeMap<String, QuarchDeviceInfo> previousDevices){
		// Re-keyed by INTERFACE::SERIAL. Two blocks with the same name leave only the later one.
		TreeMap<String, QuarchDeviceInfo> current = new TreeMap<String, QuarchDeviceInfo>(String.CASE_INSENSITIVE_ORDER);
		for (QuarchDeviceInfo info : currentDevices.values()){
			current.put(DeviceListEntry.getName(info), info);
		}
		if (previousDevices != null){
			for (QuarchDeviceInfo info : previousDevices.values()){
				// An entry is removed only when its name is missing from the current list; a name
				// in both lists keeps its entry.
				DeviceListEntry gone = current.containsKey(DeviceListEntry.getName(info)) ? null : entries.remove(DeviceListEntry.getName(info));
				if (gone != null) gone.deviceInfo.freeDevice();	//its interface drops the block, unless it streams
			}
		}
		for (String name : current.keySet()){
			DeviceListEntry dle = entries.get(name);
			// A new entry is made only for a new name or a different block object. A new entry for
			// a known block still keeps that block's device.
			if (dle == null || dle.deviceInfo != current.get(name)) entries.put(name, new DeviceListEntry(current.get(name)));
		}
	}

	/** the entry the specifier names by serial number, enclosure name or address, or null */
	public synchronized DeviceListEntry findMatchingDevice(DeviceSpecifier devSpec){
		for (DeviceListEntry dle : entries.values()){
			QuarchDeviceInfo info = dle.deviceInfo;
			// The interface must match first. Then serial or alternate serial is checked, then
			// address, where a port of 0 or below matches any port. The first match in name order
			// wins.
			if (!info.interfaceName.equalsIgnoreCase(devSpec.interfaceName)) continue;
			if (devSpec.getDeviceName().equalsIgnoreCase(info.getSerialNumberStr()) || devSpec.getDeviceName().equalsIgnoreCase(info.getAltSerialNo())) return dle;
			if (devSpec.deviceAddress.equals(info.ipAddress) && (devSpec.portNumber <= 0 || devSpec.portNumber == info.port)) return dle;
		}
		return null;
	}

	public synchronized List<String> getDeviceNames(){
		// A copy, in case-insensitive name order.
		return new ArrayList<String>(entries.keySet());
	}
}
