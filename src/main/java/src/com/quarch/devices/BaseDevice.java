package src.com.quarch.devices;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.deviceInterface.DeviceListEntry;

/**
 * A device of the device list; the kinds of device with commands of their own extend it
 */
public class BaseDevice
{
	public DeviceListEntry myDle;

	private boolean hasREST;
	private boolean hasSerial;
	private boolean hasStream;
	private boolean hasTelnet;
	private boolean hasUDP;
	private boolean hasUSB;

	public BaseDevice()
	{
	}

	public BaseDevice(DeviceListEntry dle)
	{
		myDle = dle;
	}

	/** a command the device answers itself: true when handled */
	public boolean internalCommand(CmdStruct cmd)
	{
		return false;
	}

	public boolean isHasREST() { return hasREST; }
	public void setHasREST(boolean hasREST) { this.hasREST = hasREST; }
	public void setHasSerial(boolean hasSerial) { this.hasSerial = hasSerial; }
	public void setHasStream(boolean hasStream) { this.hasStream = hasStream; }
	public boolean isHasTelnet() { return hasTelnet; }
	public void setHasTelnet(boolean hasTelnet) { this.hasTelnet = hasTelnet; }
	public void setHasUDP(boolean hasUDP) { this.hasUDP = hasUDP; }
	public boolean isHasUSB() { return hasUSB; }
	public void setHasUSB(boolean hasUSB) { this.hasUSB = hasUSB; }
}
