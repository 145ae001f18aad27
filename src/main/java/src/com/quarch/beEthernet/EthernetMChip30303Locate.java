package src.com.quarch.beEthernet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import properties.AppProperties;

import src.com.quarch.deviceCommonData.IDNInfo;
import src.com.quarch.utils.DebugUtil;

/**
 * Network scan by the Microchip announce protocol on UDP port 30303: a discovery datagram goes to the
 * scan address (the broadcast address unless set), every device answers with a datagram of its own.
 *
 * A reply holds one field a line (lines end with CR LF):
 *   the device's NetBIOS name
 *   its MAC address
 *   then "KEY:value" lines: SN serial number, PRD product name, FW firmware, BL bootloader, FPGA FPGA version,
 *   ENC enclosure serial number, POS position in the enclosure, TCP TCP port, REST REST port.
 *   A device leaves out the keys it has no value for (TCP and REST when it has no such server).
 */
public class EthernetMChip30303Locate
{
	public static final int defaultPort = 30303;
	static final String discoveryStr = "Discovery: Who is out there?";

	private final int port;
	private final EthernetLocateEventInitiater locateEvent = new EthernetLocateEventInitiater();

	public EthernetMChip30303Locate(int port)
	{
		this.port = (port == -1) ? defaultPort : port;
	}

	public void addInfoListener(EthernetLocateListener listener)
	{
		locateEvent.addListener(listener);
	}

	/**
	 * send the discovery datagram and listen for the replies on a background thread;
	 * each reply is fired as an EthLocatedInfo, then null ends the scan
	 * @return false when the UDP socket can't be had
	 */
	public boolean udpAction()
	{
		final DatagramSocket socket;
		try
		{
			socket = new DatagramSocket();
		}
		catch (IOException e)
		{
			return false;
		}
		try
		{
			socket.setSoTimeout(100);
			send(socket, discoveryStr, port);
		}
		catch (IOException e)
		{
			socket.close();
			return false;
		}
		new Thread(() -> listen(socket)).start();
		return true;
	}

	private void listen(DatagramSocket socket)
	{
		long endTime = System.currentTimeMillis() + AppProperties.getInstance().getScanTime();
		byte[] buf = new byte[1500];
		while (System.currentTimeMillis() < endTime)
		{
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(reply);
			}
			catch (SocketTimeoutException e)
			{
				continue;
			}
			catch (IOException e)
			{
				break;
			}
			EthLocatedInfo ethLInfo = parseReply(reply.getAddress().getHostAddress(), port, new String(reply.getData(), 0, reply.getLength()));
			if (ethLInfo != null) locateEvent.fireEvent(ethLInfo);
		}
		socket.close();
		locateEvent.fireEvent(null);
	}

	/** a discovery reply as an EthLocatedInfo, or null when it is not one */
	static EthLocatedInfo parseReply(String ipAddr, int port, String reply)
	{
		String[] lines = reply.split("\r\n");
		if (lines.length < 2) return null;
		IDNInfo idnInfo = new IDNInfo();
		for (int i = 2; i < lines.length; i++)
		{
			int pos = lines[i].indexOf(':');
			if (pos < 0) continue;
			String val = lines[i].substring(pos + 1).trim();
			switch (lines[i].substring(0, pos).trim())
			{
				case "SN": idnInfo.serialNo = val; break;
				case "PRD": idnInfo.prodString = val; break;
				case "FW": idnInfo.fw = val; break;
				case "BL": idnInfo.bootLoader = val; break;
				case "FPGA": idnInfo.fpga = val; break;
				case "ENC": idnInfo.enclosureSerialNo = val; break;
				case "POS": idnInfo.enclosurePosition = val; break;
				case "TCP": idnInfo.tcpPort = val; break;
				case "REST": idnInfo.restPort = val; break;
			}
		}
		DebugUtil.debugMsgln("Located " + lines[0].trim() + " at " + ipAddr);
		return new EthLocatedInfo(ipAddr, port, lines[1].trim(), lines[0].trim(), idnInfo);
	}

	/** send a command datagram ("ForceIP: ...", "ForceReset: ...") to the scan address and discovery port */
	public static void sendString(String str) throws IOException
	{
		int port = AppProperties.getInstance().getScanPort();
		try (DatagramSocket socket = new DatagramSocket())
		{
			send(socket, str, (port > 0) ? port : defaultPort);
		}
	}

	private static void send(DatagramSocket socket, String str, int port) throws IOException
	{
		socket.setBroadcast(true);
		byte[] msg = str.getBytes();
		socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(AppProperties.getInstance().getScanAddress()), port));
	}
}
