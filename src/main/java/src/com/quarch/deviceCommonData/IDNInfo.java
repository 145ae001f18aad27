package src.com.quarch.deviceCommonData;

/**
 * Identity of a device as given in its network discovery reply
 */
public class IDNInfo
{
	public String serialNo;
	public String bootLoader;
	public String fpga;
	public String prodString;
	public String fw;
	public String enclosureSerialNo;
	public String enclosurePosition = "";
	/** port numbers as text, null when the device has no such server */
	public String restPort;
	public String tcpPort;

	/**
	 * a module that sits in a position of another enclosure is named by that enclosure and its position;
	 * a module that is its own enclosure (a brick) is not
	 */
	public boolean needsPositionInfo()
	{
		if (enclosureSerialNo == null || serialNo == null) return false;
		return !serialNo.replaceFirst("^QTL", "").equals(enclosureSerialNo.replaceFirst("^QTL", ""));
	}
}
