package src.com.quarch.beEthernet;

import java.io.IOException;
import java.util.TreeMap;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.beWrapper.DeviceSpecifier;
import src.com.quarch.deviceCommonData.IDNInfo;
import src.com.quarch.deviceInterface.DeviceList;
import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.deviceInterface.QuarchDeviceInfo;
import src.com.quarch.deviceInterface.QuarchDeviceInfoEventInitiater;
import src.com.quarch.deviceInterface.QuarchDeviceInfoListener;
import src.com.quarch.utils.DebugUtil;

/**Connects to the Ethernet helper classes and carries out the required processing including raising events for later display of the results*/
public class EthernetCommonInterface implements EthernetLocateListener{

	/**name of the interface we support for use with the common, high-level interface*/
	public static final String interfaceNameStr = "eth";
	
	/**context for the REST interface that will be used if device is found over HTTP REST*/
	private RESTInterface restInterface;
	
	/**context for the TCP interface that will be used if device is found over TCP (a kind of Telnet in this context)*/
	private TCPInterface tcpInterface;

	/** list of known devices */
	private DeviceList deviceList;
	
	/**Maintain device lists across various IP RW methods. After a scan the lists are added to and sent to 
	 * the info listeners*/
	private TreeMap<String, QuarchDeviceInfo> currentRESTDevices;
	private TreeMap<String, QuarchDeviceInfo> previousRESTDevices;
	private TreeMap<String, QuarchDeviceInfo> currentUDPDevices;
	private TreeMap<String, QuarchDeviceInfo> previousUDPDevices;
	private TreeMap<String, QuarchDeviceInfo> currentTCPDevices;
	private TreeMap<String, QuarchDeviceInfo> previousTCPDevices;
	private TreeMap<String, QuarchDeviceInfo> currentManLocateDevices;
	private TreeMap<String, QuarchDeviceInfo> previousManLocateDevices;
	
	/** event used to tell the listeners about changes in the located device lists */
	private QuarchDeviceInfoEventInitiater infoEvent;
		
	
	public EthernetCommonInterface(){
		//construct objects
		infoEvent = new QuarchDeviceInfoEventInitiater();
		
		this.currentRESTDevices = new TreeMap<String, QuarchDeviceInfo>();
		this.previousRESTDevices = new TreeMap<String, QuarchDeviceInfo>();
		
		this.currentUDPDevices = new TreeMap<String, QuarchDeviceInfo>();
		this.previousUDPDevices = new TreeMap<String, QuarchDeviceInfo>();
		
		this.currentTCPDevices = new TreeMap<String, QuarchDeviceInfo>();
		this.previousTCPDevices = new TreeMap<String, QuarchDeviceInfo>();

		this.currentManLocateDevices = new TreeMap<String, QuarchDeviceInfo>();
		this.previousManLocateDevices = new TreeMap<String, QuarchDeviceInfo>();
	}
	
	
	public void addInfoListener(QuarchDeviceInfoListener listener){
		infoEvent.addListener(listener);
	}
	
	
	private void clearDeviceLists(){
		
		//HTTP REST
		this.previousRESTDevices = this.currentRESTDevices;
		this.currentRESTDevices = new TreeMap<String, QuarchDeviceInfo>();
		// Fires the new empty map against the old one so listeners see every earlier REST device
		// as gone. The old map is only cleared after listeners have run.
		infoEvent.fireEvent(this.currentRESTDevices, this.previousRESTDevices);	//clear the list in the GUI
		// UDP and manual-locate lists are not reset by a scan.
		this.previousRESTDevices.clear();	
		
		//TCP
		this.previousTCPDevices = this.currentTCPDevices;
		this.currentTCPDevices = new TreeMap<String, QuarchDeviceInfo>();
		infoEvent.fireEvent(this.currentTCPDevices, this.previousTCPDevices);	//clear the list in the GUI
		this.previousTCPDevices.clear();
	}
	
	
	/**
	 * Forces the IP address of a device. Command format is "ForceIP: mac_address ip4address"
	 * @param dle
	 * @param ip4Address
	 * @throws IOException 
	 */
	public static void forceIPAddress(DeviceListEntry dle, String ip4Address) throws IOException{
		
		// Sends nothing, and raises no error, unless the device reports REST, Telnet or USB.
		if(dle.deviceInfo.deviceAbstract.isHasREST() || dle.deviceInfo.deviceAbstract.isHasTelnet() || dle.deviceInfo.deviceAbstract.isHasUSB()){		
			
			String mac = dle.deviceInfo.MACAddress;
			EthernetMChip30303Locate.sendString("ForceIP: " + mac + " " + ip4Address);
		}
	}
	
	
	/**
	 * Forces a reset of a device. Command format is "ForceReset: mac_address"
	 * @param dle
	 * @throws IOException 
	 */
	public static void forceReset(DeviceListEntry dle) throws IOException{
		
		if(dle.deviceInfo.deviceAbstract.isHasREST() || dle.deviceInfo.deviceAbstract.isHasTelnet() || dle.deviceInfo.deviceAbstract.isHasUSB()){		

			String mac = dle.deviceInfo.MACAddress;
			EthernetMChip30303Locate.sendString("ForceReset: " + mac);
			
		}
	}
	
	
	private boolean scanInProgress = false;
	/**
	 * -1 means no port has been given. A port of 0 blocks scan().
	 */
	private int defaultScanPort = -1;
	/**
	 * Stores the port so that later calls to scan() with no argument reuse it.
	 */
	public String scan(int scanPort){	
		defaultScanPort = scanPort;
		return scan();
	}

	public String scan(){

		// The flag is cleared by the end-of-scan event or by a failed start. Until then, repeated
		// calls return without scanning.
		if (scanInProgress) {
			return "Scan already in progress";
		} else if (defaultScanPort == 0) {
			return "Scan blocked by Port setting";
		} else {
			scanInProgress = true;
		}

		//clean up the lists for a new scan
		clearDeviceLists();

		EthernetMChip30303Locate locator = new EthernetMChip30303Locate(defaultScanPort);
		locator.addInfoListener(this);		
		
		// On failure the flag is reset so that a later scan can be tried.
		if(!locator.udpAction()){
			scanInProgress = false;
			DebugUtil.debugMsgln("Failed to start NW scan, some other program has claimed the port?");
			return "Failed to start scan, some other program has claimed the port?";
		}
		else
		{
			DebugUtil.debugMsgln("Started network scan");
			return "Started network scan";
		}
	}

	
	/**
	 * Locates a device manually at the IP address and port given in the device specifier
	 */
	public boolean locateByIPAddress(DeviceSpecifier devSpec, DeviceList deviceList){
		
		QuarchDeviceInfo devInfo = null;
		String positionNo = "";
		CmdStruct cmd;
		
		//force in the user specified port address
		EthLocatedInfo ethLInfo = new EthLocatedInfo(devSpec.deviceAddress, devSpec.portNumber, "", devSpec.getDeviceName(), new IDNInfo());
		// Kept apart from the IDNInfo given to ethLInfo. It collects the TCP port queried below
		// for the second EthLocatedInfo.
		IDNInfo idnInfo = new IDNInfo();
		
		cmd = new CmdStruct();
		
		if(devSpec.interfaceName.equals("rest")) {
			//It's REST!
			restInterface = new RESTInterface();
			devInfo = restInterface.setInfo(ethLInfo);
		}
		
		if(devSpec.interfaceName.equals("tcp")) {
			//It's TCP telnet!
			tcpInterface = new TCPInterface();
			devInfo = tcpInterface.setInfoByIPAddress(ethLInfo);
			
			cmd.command = "conf eth tcp port?";
			devInfo.executeCommand(cmd);
			
			// An empty response means the device did not answer, so the locate fails. Only a
			// two-line response is used, taking its first line.
			if(cmd.response.size() == 0)
				return false;
			
			// Stored as text. The EthLocatedInfo constructor later parses it into tcpPort and
			// hasTCP.
			if(cmd.response.size() == 2)
				idnInfo.tcpPort = cmd.response.get(0);
		}
		
		/*
		 * these are drawn from the module
		 */
		//fetch module info
		
		//now get the position number
		cmd.command = "*position?";
		devInfo.executeCommand(cmd);
		
		if(cmd.response.size() == 0)
			return false;
		
		if(cmd.response.size() == 2){
			positionNo = cmd.response.get(0);		
		}
		
		//now get the serial number
		cmd.command = "*idn?";
		devInfo.executeCommand(cmd);
		
		if(cmd.response.size() == 0)
			return false;
		
		if(devInfo.processBasicIDNResponse(cmd.response)){
			
			// The probe connection is closed here. A new device info is built below for the list
			// entry.
			devInfo.forceClose();
			devInfo.lateInitialise();
			
			// A device that is already listed counts as found, and no event is fired.
			DeviceListEntry dle = deviceList.findMatchingDevice(devSpec);
			if(dle != null){
				return true;
			}
			else{
			
				QuarchDeviceInfo ethDevInfo = null;
				// The name is now the IDN serial, and idnInfo carries the queried TCP port.
				ethLInfo = new EthLocatedInfo(devSpec.deviceAddress, devSpec.portNumber, "", devInfo.idnSerialNo, idnInfo);
								
				if(devSpec.interfaceName.equals("rest")) {
					restInterface = new RESTInterface();
					ethDevInfo = restInterface.setInfo(ethLInfo);
				}
				
				if(devSpec.interfaceName.equals("tcp")) {
					tcpInterface = new TCPInterface();
					ethDevInfo = tcpInterface.setInfo(ethLInfo);
				}
				
				if(ethDevInfo != null){
					
					ethDevInfo.idnBootloader = devInfo.idnBootloader;
					ethDevInfo.idnFamily = devInfo.idnFamily;
					ethDevInfo.idnFPGA1 = devInfo.idnFPGA1;
					ethDevInfo.idnName = devInfo.idnName;
					ethDevInfo.idnPartNo = devInfo.idnPartNo;
					ethDevInfo.idnProcessor = devInfo.idnProcessor;
					ethDevInfo.idnSerialNo = devInfo.idnSerialNo;
					ethDevInfo.positionNumber = positionNo;
					
					ethDevInfo.setDeviceHasStream(devInfo.isDeviceHasStream());
					
					if(devSpec.interfaceName.equals("rest")) {
						ethDevInfo.port = devSpec.portNumber;
					}
					
					if(devSpec.interfaceName.equals("tcp")) {
						// This is 0 when the TCP port query gave no usable value.
						ethDevInfo.port = ethLInfo.tcpPort;
					}
					
					if (devInfo.getSerialNumberStr().equalsIgnoreCase(QuarchDeviceInfo.noSerial) == false){
						if (devInfo.idnEnclosureNo != null){
							String qtlString = "QTL";
							// Adds a "QTL" prefix unless one is present, so "1234" becomes
							// "QTL1234". Enclosure numbers containing "1999" are used as they are.
							if (devInfo.idnEnclosureNo.startsWith("QTL")){
								qtlString = "";
							}
							
							// this is a hack to check for a 1999 device
							if (devInfo.idnEnclosureNo.contains("1999") == true)
								ethDevInfo.setAltSerialNo(devInfo.idnEnclosureNo);
							else
								ethDevInfo.setAltSerialNo(qtlString+devInfo.idnEnclosureNo);
						}
					}
				}
				
				// Writes the serial back into devSpec so the caller can match the new entry.
				devSpec.setDeviceName(ethDevInfo.getSerialNumberStr());
				devSpec.idnName = devInfo.idnName;
				this.currentManLocateDevices.put(ethDevInfo.getSerialNumberStr(), ethDevInfo);
				// Passes no previous list, so listeners get additions only.
				infoEvent.fireEvent(this.currentManLocateDevices, null);
				return true;
			}
		}
		else
			return false;	
	}
	
	@Override
	public void EthernetLocateEvent(EthLocatedInfo ethLInfo){
		QuarchDeviceInfo devInfo = null;
		// A null ethLInfo marks the end of a scan. The final lists are sent and the scan flag is
		// cleared.
		if(ethLInfo == null){
			infoEvent.fireEvent(this.currentRESTDevices, this.previousRESTDevices);	//REST
			infoEvent.fireEvent(this.currentTCPDevices, this.previousTCPDevices);	//TCP
			
			this.scanInProgress = false;
			return;
		}
		
		if(ethLInfo.hasRest == true){
			//It's REST!
			restInterface = new RESTInterface();
			// port is overwritten before setInfo. When both REST and TCP are present, it ends as
			// tcpPort.
			ethLInfo.port = ethLInfo.restPort;
			devInfo = restInterface.setInfo(ethLInfo);
			// Keyed by serial number, so a second device with the same serial replaces the first.
			this.currentRESTDevices.put(devInfo.getSerialNumberStr(), devInfo);
		}
		
		if(ethLInfo.hasTCP == true){
			//It's TCP telnet!
			tcpInterface = new TCPInterface();
			ethLInfo.port = ethLInfo.tcpPort;
			devInfo = tcpInterface.setInfo(ethLInfo);
			this.currentTCPDevices.put(devInfo.getSerialNumberStr(), devInfo);
		}
	}
	
	private void savePrevious(EthLocatedInfo ethLInfo, QuarchDeviceInfo devInfo, TreeMap<String, QuarchDeviceInfo> prevDevs){
		// Keyed by the trimmed, lower-cased name. The first entry for a name is kept.
		if(!prevDevs.containsKey((ethLInfo.nbiosName.trim().toLowerCase()))){
			prevDevs.put((ethLInfo.nbiosName.trim().toLowerCase()), devInfo);
		}
	}
	
	/** Here we take the generic device and create a more specific instance
	 * based on the connect capabilities. The more specific class
	 * can do USB or Telnet comms specific operations.
	 * 
	 * It can be overridden
	 * @param ethLInfo
	 * @return QuarchDeviceInfo instance, can return null if device address is not 
	 * for devices operated by this interface */
	protected QuarchDeviceInfo setInfo(EthLocatedInfo ethLInfo){
		// The base version always returns null.
		return null;
	}

}
