/*
 * Turns a typed line into a reply string. Lines starting with "$" are handled here against the
 * device list, which the Ethernet and USB interfaces fill as they find devices. Any other line
 * goes to the named or default device: first as an internal command, otherwise as a text or bulk
 * command. The device's answer is then formatted as text. processCommand is synchronized on the
 * single instance, so lines from the console and the terminal windows run one at a time.
 */
package commandProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;

import properties.AppProperties;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.beEthernet.EthernetCommonInterface;
import src.com.quarch.beUSB.USBInterface;
import src.com.quarch.beWrapper.DeviceSpecifier;
import src.com.quarch.deviceInterface.DeviceList;
import src.com.quarch.deviceInterface.DeviceListEntry;
import src.com.quarch.devices.BaseStreamDevicePPM;

/**
 * The program's command processor: runs one typed line at a time, either a processor command
 * ($list, $scan, $default, $forceip, $forcereset) or a command for a device
 */
public class CmdProcessorSingleton
{
	/**
	 * Created on first use by the synchronized getInstance, so only one instance is ever made.
	 */
	private static CmdProcessorSingleton instance = null;

	private final DeviceList deviceList = new DeviceList();
	private final EthernetCommonInterface ethInterface = new EthernetCommonInterface();
	private final USBInterface usbInterface;

	/** the default device's name: it is looked up when used, so it follows the device list */
	private String defaultDeviceName = null;

	private CmdProcessorSingleton()
	{
		ethInterface.addInfoListener(deviceList);
		usbInterface = new USBInterface();
		usbInterface.addInfoListener(deviceList);
	}

	public static synchronized CmdProcessorSingleton getInstance()
	{
		if (instance == null) instance = new CmdProcessorSingleton();
		return instance;
	}

	/**
	 * run one typed line
	 * @return the reply as text, empty for an empty line
	 */
	public synchronized String processCommand(String line)
	{
		String text = line.trim();
		if (text.isEmpty()) return "";
		String[] parts = text.split("\\s+", 2);
		String arg = (parts.length > 1) ? parts[1] : "";
		// Processor commands are lowercased, so "$LIST" works like "$list".
		if (parts[0].startsWith("$")) return processorCommand(parts[0].toLowerCase(), arg);

		CmdStruct cmd = new CmdStruct();
		cmd.command = text;
		// The default is looked up by name on each call, so a device that has left the list gives
		// "Unknown device".
		DeviceListEntry dle = (defaultDeviceName == null) ? null : deviceList.findMatchingDevice(new DeviceSpecifier(defaultDeviceName));
		// A first word with "::" names the device for this line only, and the command sent is
		// replaced by the rest of the line.
		if (parts[0].contains("::"))
		{
			dle = deviceList.findMatchingDevice(new DeviceSpecifier(parts[0]));
			if (dle == null) return "FAIL: Unknown device " + parts[0];
			cmd.replaceCommand(arg);
		}
		else if (dle == null) return (defaultDeviceName == null) ? "FAIL: No default device" : "FAIL: Unknown device " + defaultDeviceName;
		cmd.defaultDevice = dle;

		// The device object gets the first chance to answer. Otherwise a command ending in "bin"
		// (any case) goes as a bulk data command and the rest as plain commands.
		if (!dle.deviceInfo.deviceAbstract.internalCommand(cmd))
		{
			if (cmd.command.toLowerCase().endsWith("bin")) dle.deviceInfo.executeBulkDataCommand(cmd);
			else dle.deviceInfo.executeCommand(cmd);
			// Stream reception is switched on only after the device answers "rec stream" with OK,
			// and only for a stream PPM.
			if (cmd.command.trim().equalsIgnoreCase("rec stream") && !cmd.response.isEmpty() && cmd.response.get(0).startsWith("OK")
					&& dle.deviceInfo.deviceAbstract instanceof BaseStreamDevicePPM) ((BaseStreamDevicePPM) dle.deviceInfo.deviceAbstract).enableStreamReceive();
		}
		String reply = replyText(cmd);
		// A command that produced neither text, binary data nor response lines is reported as a
		// failure.
		return (reply.isEmpty() && cmd.response.isEmpty()) ? "FAIL: No response from device" : reply;
	}

	private String processorCommand(String command, String arg)
	{
		// An empty arg gives a single empty word, so $forceip and $forcereset then look up a
		// device named "".
		String[] args = arg.split("\\s+");
		switch (command)
		{
			case "$list":
				return deviceList.getDeviceNames().isEmpty() ? "No devices" : String.join("\n", deviceList.getDeviceNames());
			case "$scan":
				if (arg.isEmpty()) return ethInterface.scan(AppProperties.getInstance().getScanPort());
				DeviceSpecifier devSpec = new DeviceSpecifier(arg);
				if (!devSpec.interfaceName.equals("tcp") && !devSpec.interfaceName.equals("rest")) return "FAIL: Give tcp::ADDRESS[:PORT] or rest::ADDRESS[:PORT]";
				if (!ethInterface.locateByIPAddress(devSpec, deviceList)) return "FAIL: No device found at " + arg;
				DeviceListEntry located = deviceList.findMatchingDevice(devSpec);
				return "OK" + ((located != null) ? " " + located.getName() : "");
			case "$default":
				DeviceListEntry dle = deviceList.findMatchingDevice(new DeviceSpecifier(arg));
				if (dle == null) return "FAIL: Unknown device " + arg;
				defaultDeviceName = dle.getName();
				return "OK";
			case "$forceip":
			case "$forcereset":
				// Both commands take the device as their first word; $forceip also needs the new
				// address as its second word.
				DeviceListEntry target = deviceList.findMatchingDevice(new DeviceSpecifier(args[0]));
				if (target == null) return "FAIL: Unknown device " + args[0];
				if (command.equals("$forceip") && args.length < 2) return "FAIL: Give $forceip DEVICE ADDRESS";
				try
				{
					if (command.equals("$forceip")) EthernetCommonInterface.forceIPAddress(target, args[1]);
					else EthernetCommonInterface.forceReset(target);
				}
				catch (IOException e)
				{
					return "FAIL: " + e.getMessage();
				}
				return "OK";
			default:
				return "FAIL: Unknown command " + command;
		}
	}

	/** the text reply, else the binary reply as length and hex, else the response lines; without the ">" prompt */
	private static String replyText(CmdStruct cmd)
	{
		// CRLF becomes LF and a trailing prompt is cut: "OK\r\n>" gives "OK".
		if (cmd.stringBuilder != null) return cmd.stringBuilder.toString().replace("\r\n", "\n").replaceAll("\n?>$", "");

		// The first binary source set wins: byte array, then byte buffer, then cmBuffer's data.
		ByteBuffer bin = (cmd.bArray != null) ? ByteBuffer.wrap(cmd.bArray) : (cmd.bBuffer != null) ? cmd.bBuffer : (cmd.cmBuffer != null) ? cmd.cmBuffer.getData() : null;
		if (bin != null)
		{
			// Reads a duplicate so the source buffer's position is not moved.
			bin = bin.duplicate();
			StringBuilder sb = new StringBuilder("Binary data: " + bin.remaining() + " bytes");
			for (int i = 0; bin.hasRemaining(); i++)
			{
				// Prints 32 bytes a line: 40 bytes give the length line, one line of 32 hex pairs,
				// then one of 8.
				sb.append((i % 32 == 0) ? "\n" : "").append(String.format("%02X", bin.get()));
			}
			return sb.toString();
		}

		StringBuilder sb = new StringBuilder();
		for (String line : cmd.response)
		{
			// Lines holding only the prompt are dropped; the others are trimmed and joined by
			// newlines.
			if (!line.trim().equals(">")) sb.append(sb.length() > 0 ? "\n" : "").append(line.trim());
		}
		return sb.toString();
	}
}
