/*
 * Builds a REST device handle from a network discovery reply and runs each command against that
 * device over HTTP. The command loses its CR and LF characters and has spaces encoded as %20
 * before it becomes the request path. Each non-empty body line is added to the reply, which is
 * made to end with ">". The device's command lock is held for the whole request, so commands to
 * one device run one at a time.
 */
package src.com.quarch.beEthernet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import properties.AppProperties;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.deviceInterface.QuarchDeviceInfo;
import src.com.quarch.utils.DebugUtil;

/**
 * Devices reached over HTTP REST: a command is sent as GET /command, the reply lines come back in the body
 */
public class RESTInterface extends EthernetCommonInterface
{
	public final static String interfaceOptionStr = "rest";

	@Override
	public QuarchDeviceInfo setInfo(EthLocatedInfo ethLInfo)
	{
		RESTInfoBlock infoBlock = new RESTInfoBlock();
		infoBlock.interfaceName = interfaceOptionStr;
		infoBlock.MACAddress = ethLInfo.macAddr;
		infoBlock.ipAddress = ethLInfo.ipAddr;
		infoBlock.port = ethLInfo.port;
		infoBlock.nbiosName = ethLInfo.nbiosName;
		infoBlock.setSerialNumberStr(ethLInfo.idnInfo.serialNo);
		infoBlock.idnBootloader = ethLInfo.idnInfo.bootLoader;
		infoBlock.idnFPGA1 = ethLInfo.idnInfo.fpga;
		infoBlock.idnName = ethLInfo.idnInfo.prodString;
		infoBlock.idnProcessor = ethLInfo.idnInfo.fw;
		infoBlock.enclosureNumber = ethLInfo.idnInfo.enclosureSerialNo;
		infoBlock.positionNumber = ethLInfo.idnInfo.enclosurePosition;
		// A reply without an SN line leaves the serial as "no_serial", because setSerialNumberStr
		// maps null to it, so the block is marked invalid.
		infoBlock.isValid = !infoBlock.getSerialNumberStr().equalsIgnoreCase("no_serial");
		return infoBlock;
	}

	private class RESTInfoBlock extends QuarchDeviceInfo
	{
		@Override
		public void executeCommand(CmdStruct cmd)
		{
			cmd.response.clear();
			cmd.backEndDeviceHandler = interfaceOptionStr;
			cmdLock.acquireUninterruptibly();
			try
			{
				// A timeout of -1 means unset and the default is used: with 1000 ms, reads wait
				// 1000 ms and the connect waits 10000 ms.
				int deviceTimeout = (timeout == -1) ? AppProperties.getInstance().getDefaultTCPTimeout() : timeout;
				String command = cmd.command.replaceAll("(\\r|\\n)", "").replace(" ", "%20");
				// A port of 0 or below, such as the unset -1, falls back to HTTP port 80.
				HttpURLConnection conn = (HttpURLConnection) new URL("http", ipAddress, (port <= 0) ? 80 : port, "/" + command).openConnection();
				conn.setConnectTimeout(deviceTimeout * 10);
				conn.setReadTimeout(deviceTimeout);
				try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
				{
					String line;
					while ((line = in.readLine()) != null)
					{
						if (!line.isEmpty()) cmd.addReplyStr(line);
					}
				}
				// The reply ends with ">" whether or not the device sent one.
				if (cmd.response.isEmpty() || !cmd.response.get(cmd.response.size() - 1).equals(">")) cmd.addReplyStr(">");
			}
			catch (IOException e)
			{
				DebugUtil.debugMsgln("REST: " + e);
				// A failure part-way drops the lines already read, leaving only the error line and
				// the prompt.
				cmd.response.clear();
				cmd.addReplyStr("Read Response Fail (" + e.getMessage() + ")");
				cmd.addReplyStr(">");
			}
			finally
			{
				cmdLock.release();
			}
		}
	}
}
