/*
 * Parses "INTERFACE::NAME" into a lowercased interface, an address and an optional port. Without
 * "::" the interface is empty.
 */
package src.com.quarch.beWrapper;

/**
 * A device as the user names it: INTERFACE::NAME, where NAME is a serial number or ADDRESS[:PORT]
 */
public class DeviceSpecifier
{
	public String interfaceName;
	public String deviceAddress;
	public int portNumber = -1;
	public String idnName;
	private String deviceName;

	public DeviceSpecifier(String spec)
	{
		int sep = spec.indexOf("::");
		interfaceName = (sep < 0) ? "" : spec.substring(0, sep).trim().toLowerCase();
		deviceName = spec.substring(sep < 0 ? 0 : sep + 2).trim();
		deviceAddress = deviceName;
		int colon = deviceName.lastIndexOf(':');
		if (colon > 0)
		{
			try
			{
				portNumber = Integer.parseInt(deviceName.substring(colon + 1));
				deviceAddress = deviceName.substring(0, colon);
			}
			catch (NumberFormatException e)
			{
				portNumber = -1;
			}
		}
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
}
