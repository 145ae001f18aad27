package src.com.quarch.deviceInterface;

import java.util.List;
import java.util.concurrent.Semaphore;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.devices.BaseDevice;
import src.com.quarch.devices.DeviceDataBuffer;

/**
 * One device as seen on one interface (tcp, rest, usb); each interface extends it with its own I/O
 */
public class QuarchDeviceInfo
{
	/**
	 * setSerialNumberStr stores this marker for null, so the getter gives the marker rather than
	 * null after any set.
	 */
	public static final String noSerial = "no_serial";

	public String interfaceName;
	public String MACAddress;
	public String ipAddress;
	/**
	 * -1 means unset; REST sends to port 80 for any port of 0 or below.
	 */
	public int port = -1;
	public String nbiosName;

	public String idnFamily;
	public String idnName;
	public String idnPartNo;
	public String idnProcessor;
	public String idnBootloader;
	public String idnFPGA1;
	public String idnSerialNo = noSerial;
	public String idnEnclosureNo;
	public String enclosureNumber;
	public String positionNumber;

	public boolean isValid = false;
	public volatile boolean isHeldOpen = false;
	public int overridePort = -1;
	public int overrideTimeout = -1;
	/**
	 * -1 means the application default (see RESTInterface).
	 */
	public int timeout = -1;

	/** one fair permit: a command or a running stream holds the device */
	public final Semaphore cmdLock = new Semaphore(1, true);

	public int cmdBufferSize;
	public int streamBufferSize;
	public int vendorID;
	public int productID;
	public String manufacturerStr;
	public String productStr;

	public BaseDevice deviceAbstract;

	private String altSerialNo;
	private boolean deviceHasStream = false;

	public String getSerialNumberStr()
	{
		return idnSerialNo;
	}

	public void setSerialNumberStr(String serialNo)
	{
		idnSerialNo = (serialNo == null) ? noSerial : serialNo;
	}

	/** the name linked to the enclosure the device sits in */
	public String getAltSerialNo()
	{
		return altSerialNo;
	}

	public void setAltSerialNo(String altSerialNo)
	{
		this.altSerialNo = altSerialNo;
	}

	public boolean isDeviceHasStream()
	{
		return deviceHasStream;
	}

	public void setDeviceHasStream(boolean deviceHasStream)
	{
		this.deviceHasStream = deviceHasStream;
	}

	/**
	 * read the lines of an "*idn?" reply into the idn fields
	 * @return true when the reply was an IDN reply
	 */
	public boolean processBasicIDNResponse(List<String> response)
	{
		boolean isIDN = false;
		for (String line : response)
		{
			// Lines without a colon are skipped. The split is at the first colon, so values may
			// contain colons.
			int pos = line.indexOf(':');
			if (pos < 0) continue;
			String key = line.substring(0, pos).trim();
			String val = line.substring(pos + 1).trim();
			switch (key)
			{
				// Only a Family or Name line makes the reply count as an IDN; other keys are
				// stored without counting.
				case "Family": idnFamily = val; isIDN = true; break;
				case "Name": idnName = val; isIDN = true; break;
				case "Part#": idnPartNo = val; break;
				case "Processor": idnProcessor = val; break;
				case "Bootloader": idnBootloader = val; break;
				case "FPGA 1": idnFPGA1 = val; break;
				// Goes through the setter so the null rule holds.
				case "Serial#": setSerialNumberStr(val); break;
				case "Enclosure#": idnEnclosureNo = val; break;
				// Fills the same field that setInfo fills. Unknown keys are ignored.
				case "Position#": positionNumber = val; break;
			}
		}
		return isIDN;
	}

	/** what follows from the IDN: the parts that stream */
	public void lateInitialise()
	{
		// Only these part prefixes stream. Any other serial sets the flag to false, so calling
		// this again can clear it.
		setDeviceHasStream(getSerialNumberStr().toUpperCase().matches("QTL(1944|1995|1999|2312)-.*"));
	}

	/** fetch and process the device's IDN */
	public void getExtendedInfo()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = "*idn?";
		// In this class executeCommand does nothing, so the response stays empty and
		// lateInitialise is skipped unless an interface overrides it.
		executeCommand(cmd);
		if (processBasicIDNResponse(cmd.response)) lateInitialise();
	}

	/**
	 * Empty here; each interface overrides this with its own I/O.
	 */
	public void executeCommand(CmdStruct cmd)
	{
	}

	public void executeBulkDataCommand(CmdStruct cmd)
	{
	}

	public boolean openForStream()
	{
		return false;
	}

	public void closeStream()
	{
	}

	public DeviceDataBuffer readStream()
	{
		return null;
	}

	public void sendSyncAck()
	{
	}

	public void sendStreamContinue()
	{
	}

	public boolean isStreaming()
	{
		return false;
	}

	public void setForceCloseFlag()
	{
	}

	public void holdOpen()
	{
	}

	public void forceClose()
	{
	}

	public void freeDevice()
	{
	}
}
