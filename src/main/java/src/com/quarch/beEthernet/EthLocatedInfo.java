package src.com.quarch.beEthernet;

import src.com.quarch.deviceCommonData.IDNInfo;

/**
 * Class used to pass given information about a device identified by some 
 * kind of network scan, including any IDN information that 
 * can be used to extract further information.
 */
public class EthLocatedInfo {
	/**ip address of device*/
	String ipAddr;
	int port;
	/**MAC address of device*/
	String macAddr;
	/**recovered name of device*/
	String nbiosName;
	/**contains possible IDN information gathered from ping packet*/
	IDNInfo idnInfo;
	
	/**
	 * Set only here, and only when the IDN REST port parses to a value from 0 to 65535. The
	 * located port itself is held in port.
	 */
	public boolean hasRest = false;
	public int restPort;
	public boolean hasTCP = false;
	public int tcpPort;
	
	public EthLocatedInfo(String ipAddr, int port, String macAddr, String nbiosName, IDNInfo idnInfo){
		this.ipAddr = ipAddr;
		this.port = port;
		this.macAddr = macAddr;
		this.nbiosName = nbiosName;
		this.idnInfo = idnInfo;
		
		if(idnInfo != null){
			if(idnInfo.restPort != null){
				try{
					restPort = Integer.parseInt(idnInfo.restPort);
					// restPort keeps a parsed value even when it is out of range, so read it only
					// when hasRest is true. A non-numeric string leaves it at 0.
					if((restPort >= 0) && (restPort <= 65535)) 
						hasRest = true;
				}
				catch(NumberFormatException e){
					hasRest = false;
				}
			}
				
			if(idnInfo.tcpPort != null){
				try{
					tcpPort = Integer.parseInt(idnInfo.tcpPort);
					if((tcpPort >= 0) && (tcpPort <= 65535)) 
						hasTCP = true;
				}
				catch(NumberFormatException e){
					hasTCP = false;
				}
			}
		}
		
	}
}
