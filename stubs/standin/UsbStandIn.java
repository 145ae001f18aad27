/*
 * STAND-IN: the USB side of simulated Quarch devices (the hardware these machines lack), behind the org.usb4java
 * stand-in. Which devices are attached is the setting standin.usb (a system property read at each device list):
 * serial numbers separated by commas, a serial ending in ":nosn" has no serial number string descriptor.
 * A device has one interface: stream IN endpoint 0x81, command OUT 0x02 and IN 0x82, of 64 bytes for PPM parts,
 * 512 for others. On the command endpoint it answers the lock/unlock packets (byte 0 = 2, byte 3 = 1, byte 4 = 4
 * lock / 3 unlock, byte 5 = 1 stream lock) with byte 2 = 1, a text command with one packet a line then ">", a
 * command ending in BIN with blocks of a length (2 bytes for 512-byte endpoints, 1 for 64) and data, then ">".
 * After "rec stream" the stream comes from IN endpoint 0x81; a zero-length OUT packet acknowledges a sync.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbStandIn
{
	public static final String setting = "standin.usb";
	public static final String defaultDevices = "QTL1999-01-201,QTL2312-01-005,QTL1455-01-012";
	public static final int vendorId = 0x16D0;
	public static final int productId = 0x0449;
	static final List<String> ppmParts = Arrays.asList("QTL1455", "QTL1658", "QTL1727", "QTL1730", "QTL1824", "QTL1847", "QTL1944", "QTL1995", "QTL1999");

	private static final Map<String, UsbStandIn> attached = new LinkedHashMap<String, UsbStandIn>();
	private static int plugCount = 0;

	public final SimDevice sim;
	public final int address;
	public final boolean hasSerialDescriptor;
	public final int endpointSize;
	/** the last lock packet the device got: 0 none, 4 lock, 5 stream lock */
	public volatile int lastLock = 0;
	/** another program has claimed the interface while set: claiming it fails */
	public volatile boolean busy = false;
	/** a zero-length packet comes before each ">" while set */
	public volatile boolean zeroLengthBeforePrompt = false;
	/** the handles open on this device, and the device lists got and not freed */
	public final AtomicInteger openHandles = new AtomicInteger();
	public static final AtomicInteger deviceListsHeld = new AtomicInteger();

	private final BlockingQueue<byte[]> cmdIn = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> streamIn = new LinkedBlockingQueue<byte[]>();
	private volatile boolean isAttached = true;

	private UsbStandIn(String serial, boolean hasSerialDescriptor)
	{
		// The MAC comes from the plug count, so a serial named again gets a new MAC; a real unit
		// keeps its own.
		this.sim = new SimDevice(serial, String.format("00-21-F4-01-00-%02X", plugCount % 256));
		this.address = (plugCount++ % 127) + 1;
		this.hasSerialDescriptor = hasSerialDescriptor;
		this.endpointSize = ppmParts.contains(sim.part) ? 64 : 512;
	}

	/** the devices attached now: those the setting names; a device left out is pulled, one named again is new */
	public static synchronized List<UsbStandIn> attached()
	{
		List<String> names = new ArrayList<String>();
		for (String name : System.getProperty(setting, defaultDevices).split(",")) if (!name.trim().isEmpty()) names.add(name.trim());
		attached.keySet().removeIf(name -> {
			if (names.contains(name)) return false;
			attached.get(name).isAttached = false;
			return true;
		});
		for (String name : names) attached.computeIfAbsent(name, n -> new UsbStandIn(n.replace(":nosn", ""), !n.endsWith(":nosn")));
		return new ArrayList<UsbStandIn>(attached.values());
	}

	/** the attached device with this serial number, or null */
	public static synchronized UsbStandIn find(String serial)
	{
		for (UsbStandIn usb : attached()) if (usb.sim.serial.equals(serial)) return usb;
		return null;
	}

	public boolean isAttached()
	{
		return isAttached;
	}

	/** a packet the host sent to the command OUT endpoint */
	public void out(byte[] packet)
	{
		if (packet.length >= 6 && packet[0] == 2 && packet[3] == 1 && (packet[4] == 4 || packet[4] == 3))
		{
			if (packet[4] == 4) lastLock = 4 + packet[5];
			byte[] reply = Arrays.copyOf(packet, 8);
			reply[2] = 1;
			cmdIn.add(reply);
			return;
		}
		if (packet.length == 0)
		{
			sim.syncAck();
			return;
		}
		int len = 0;
		while (len < packet.length && packet[len] != 0) len++;
		String cmd = new String(packet, 0, len).replaceAll("[\r\n]", "");
		if (cmd.isEmpty() || sim.mute) return;
		if (!sim.streaming) streamIn.clear();
		if (cmd.toUpperCase().endsWith("BIN")) bulk(sim.bulk(cmd));
		else for (String line : sim.reply(cmd, streamIn::add, endpointSize))
		{
			for (int off = 0; off < line.length(); off += endpointSize) cmdIn.add(line.substring(off, Math.min(line.length(), off + endpointSize)).getBytes());
		}
		if (zeroLengthBeforePrompt) cmdIn.add(new byte[0]);
		cmdIn.add(">".getBytes());
	}

	/** binary data in blocks of the endpoint size: a length of the block's own size (2 bytes for 512, 1 for 64), the data */
	private void bulk(byte[] data)
	{
		int head = (endpointSize == 512) ? 2 : 1;
		for (int off = 0; ; off += endpointSize - head)
		{
			int n = Math.min(endpointSize - head, data.length - off);
			byte[] block = new byte[n + head];
			block[0] = (byte) (n + head);
			if (head == 2) block[1] = (byte) ((n + head) >> 8);
			System.arraycopy(data, off, block, head, n);
			cmdIn.add(block);
			if (n < endpointSize - head) break;
		}
	}

	/** the next packet for an IN endpoint (0x81 stream, 0x82 command), or null when none comes within the timeout */
	public byte[] in(int endpoint, long timeoutMs)
	{
		long end = System.currentTimeMillis() + Math.max(timeoutMs, 1);
		try
		{
			for (long left = end - System.currentTimeMillis(); isAttached && left > 0; left = end - System.currentTimeMillis())
			{
				byte[] packet = ((endpoint == 0x81) ? streamIn : cmdIn).poll(Math.min(left, 50), TimeUnit.MILLISECONDS);
				if (packet != null) return packet;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
