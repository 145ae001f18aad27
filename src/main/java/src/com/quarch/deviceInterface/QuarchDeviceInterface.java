package src.com.quarch.deviceInterface;

import java.util.TreeMap;

/**
 * An interface that finds devices by itself and tells its listeners which it has
 */
public class QuarchDeviceInterface {

	protected TreeMap<String, QuarchDeviceInfo> currentDevices = null;
	protected TreeMap<String, QuarchDeviceInfo> previousDevices = null;

	private final QuarchDeviceInfoEventInitiater infoEvent = new QuarchDeviceInfoEventInitiater();

	public void addInfoListener(QuarchDeviceInfoListener listener){
		infoEvent.addListener(listener);
	}

	protected void updateListeners(TreeMap<String, QuarchDeviceInfo> current, TreeMap<String, QuarchDeviceInfo> previous){
		infoEvent.fireEvent(current, previous);
	}

}
