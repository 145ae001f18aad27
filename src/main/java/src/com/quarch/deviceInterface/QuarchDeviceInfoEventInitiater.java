/*
 * Passes each device list change (current and previous devices) to every registered listener.
 * fireEvent is synchronized, so events from different threads reach listeners one at a time.
 */
package src.com.quarch.deviceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class QuarchDeviceInfoEventInitiater {

	public List<QuarchDeviceInfoListener> listeners;

	public QuarchDeviceInfoEventInitiater(){
		listeners = new ArrayList<QuarchDeviceInfoListener>();
	}

	public void addListener(QuarchDeviceInfoListener toAdd) {
		listeners.add(toAdd);
	}

	public synchronized void fireEvent(TreeMap<String, QuarchDeviceInfo> currentDevices, TreeMap<String, QuarchDeviceInfo> previousDevices) {
		for (QuarchDeviceInfoListener hl : listeners){
			hl.QuarchDeviceInfoEvent(currentDevices, previousDevices);
		}
	}

}
