/*
 * STAND-IN: a simulated Quarch device (power module, PPM or PAM), the hardware these machines lack.
 * It is the one device core behind the network stand-in (NetworkStandIn) and the USB stand-in (org.usb4java):
 * it keeps the device's state and answers commands from it; the transports only frame what it says.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SimDevice
{
	public static final String[] averagingValues = {"0", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1K", "2K", "4K", "8K", "16K", "32K"};

	public final String serial;
	public final String part;
	public final String mac;
	public volatile String enclosure;
	public volatile String position = "1";
	/** the ports it serves on the network (0: none), set by the network stand-in */
	public volatile int tcpPort;
	public volatile int restPort;

	/** the device stops answering while set, and a stream it sends ends without a word */
	public volatile boolean mute = false;
	/** text replies are written in two pieces with a pause between them: at the middle, or splitAt bytes from the start (from the end when negative) */
	public volatile boolean splitReplies = false;
	public volatile int splitAt = 0;
	/** the acknowledgements of fresh reads the device got over TCP */
	public final java.util.concurrent.atomic.AtomicInteger readAcks = new java.util.concurrent.atomic.AtomicInteger();

	public volatile boolean powerOn;
	public volatile int v5mV;
	public volatile int v12mV;
	public volatile int averaging;
	public volatile String triggerMode;
	public volatile boolean recording;
	/** load currents drawn from the rails [uA] */
	public volatile int load5uA;
	public volatile int load12uA;
	/** the PAM's 3.3V rails */
	public volatile int v3v3mV;

	/** how a transport sends the stream's packets */
	public interface StreamLink
	{
		void send(byte[] packet) throws IOException;
	}

	/** a packet ending in the status byte 7 every syncEvery packets; the stream then waits for the sync acknowledgement */
	public static final int syncEvery = 8;
	public volatile boolean streaming = false;
	/** set by tests: the stream ends with this status byte (1 overrun, 2 over temperature) */
	public volatile int endStatus = -1;
	/** set by tests: the next PAM data packet without a sync is corrupt, or ends in a truncated record */
	public volatile boolean corruptNext = false;
	public volatile boolean truncateNext = false;
	private volatile boolean stopRequested = false;
	private final Semaphore syncAck = new Semaphore(0);

	public SimDevice(String serial, String mac)
	{
		this.serial = serial;
		this.part = serial.substring(0, 7);
		this.mac = mac;
		this.enclosure = serial;
		reset();
	}

	/** settings back to their defaults */
	public void reset()
	{
		powerOn = true;
		v5mV = 5000;
		v12mV = 12000;
		averaging = 4;
		triggerMode = "MANUAL";
		recording = false;
		load5uA = 500000;
		load12uA = 1200000;
		v3v3mV = 3300;
	}

	public boolean isHD()
	{
		return Arrays.asList("QTL1944", "QTL1995", "QTL1999").contains(part);
	}

	public boolean isPAM()
	{
		return part.equals("QTL2312");
	}

	/** a PPM with a current calibration */
	public boolean isCal()
	{
		return Arrays.asList("QTL1455", "QTL1658", "QTL1727", "QTL1730").contains(part);
	}

	/** set by tests: the dump has no calibration block (old resistor calibration) */
	public volatile boolean oldCalibration = false;

	/** the calibration points of both rails: highest code, gain [uA per code], offset [uA] */
	static final float[][] calPoints = {{2048, 250f, 0f}, {3072, 500f, -512000f}, {4095, 1000f, -2048000f}};

	/** the calibration block: 12V points then 5V points, each a code (2 bytes) and two floats, little-endian */
	static byte[] calBlock()
	{
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(60).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int rail = 0; rail < 2; rail++) for (float[] p : calPoints) bb.putShort((short) p[0]).putFloat(p[1]).putFloat(p[2]);
		return bb.array();
	}

	/** the 12-bit code of a current through the calibration */
	static int calCode(int uA)
	{
		for (float[] p : calPoints) if (uA <= p[0] * p[1] + p[2]) return Math.max(0, Math.round((uA - p[2]) / p[1]));
		return 4095;
	}

	/** the 12-bit code of a voltage on a calibrated PPM */
	static int calVoltsCode(int mV)
	{
		return (int) Math.round(mV / 3.538305666);
	}

	public String name()
	{
		return isPAM() ? "PAM" : isHD() ? "HD Power Module" : "Power Module";
	}

	/** averaging period [us] */
	public int periodUs()
	{
		return 4 << averaging;
	}

	/** the reply lines of a text command (the transport adds the ">" prompt) */
	public List<String> reply(String command)
	{
		return reply(command, null, 0);
	}

	/** the reply lines of a text command; "rec stream" starts the stream on the link, packets of at most maxPacket bytes */
	public List<String> reply(String command, StreamLink link, int maxPacket)
	{
		String lower = command.trim().toLowerCase();
		if (!lower.equals("rec stream") && !lower.equals("rec:stream")) return commandReply(command);
		if (link == null || streaming) return Arrays.asList("FAIL: Stream not available");
		streaming = true;
		stopRequested = false;
		syncAck.drainPermits();
		NetworkStandIn.thread(() -> stream(link, maxPacket));
		return Arrays.asList("OK");
	}

	private List<String> commandReply(String command)
	{
		String cmd = command.trim();
		String lower = cmd.toLowerCase();
		List<String> out = new ArrayList<String>();
		if (lower.equals("*idn?"))
		{
			out.add("Family: " + (isPAM() ? "Power Analysis Module" : "Programmable Power Module"));
			out.add("Name: " + name());
			out.add("Part#: " + serial.substring(0, serial.lastIndexOf('-')));
			// Fixed version lines, the same for every simulated part; a real device reports the
			// versions it runs.
			out.add("Processor: FW4.001");
			out.add("Bootloader: BL1.002");
			out.add("FPGA 1: FP2.003");
			out.add("Serial#: " + serial);
			out.add("Enclosure#: " + enclosure);
		}
		else if (lower.equals("*serial?")) out.add(serial.substring(3));
		else if (lower.equals("*position?")) out.add(position);
		else if (lower.equals("conf eth tcp port?")) out.add(Integer.toString(tcpPort));
		else if (lower.equals("hello")) out.add("Hello from " + serial);
		else if (lower.equals("run:power up") || lower.equals("run:power down")) out.add(ok(() -> powerOn = lower.endsWith("up")));
		else if (lower.equals("run:power?")) out.add(powerOn ? "ON" : "OFF");
		else if (lower.startsWith("signal:5v:voltage") || lower.startsWith("sig:5v:volt")) out.add(voltage(cmd, true));
		else if (lower.startsWith("signal:12v:voltage") || lower.startsWith("sig:12v:volt")) out.add(voltage(cmd, false));
		else if (lower.equals("record:averaging?") || lower.equals("rec:ave?")) out.add(averagingValues[averaging] + ": " + periodUs() + "us");
		else if (lower.startsWith("record:averaging ") || lower.startsWith("rec:ave "))
		{
			int idx = Arrays.asList(averagingValues).indexOf(cmd.substring(cmd.indexOf(' ') + 1).trim().toUpperCase());
			out.add(idx < 0 ? "FAIL: Bad Averaging Value" : ok(() -> averaging = idx));
		}
		else if (lower.startsWith("record:trigger:mode "))
		{
			String mode = cmd.substring(cmd.indexOf(' ') + 1).trim().toUpperCase();
			boolean known = Arrays.asList("MANUAL", "POWER", "PATTERN", "EXTERNAL", "THRESHOLD").contains(mode);
			out.add(known ? ok(() -> triggerMode = mode) : "FAIL: Bad Trigger Mode");
		}
		else if (lower.equals("record run")) out.add(ok(() -> recording = true));
		else if (lower.equals("record stop") || lower.equals("rec stop")) out.add(ok(() -> {
			recording = false;
			stopRequested = streaming;
			syncAck.release();
		}));
		else out.add("FAIL: 0x41 -Unknown command");
		return out;
	}

	private String voltage(String cmd, boolean is5V)
	{
		if (cmd.endsWith("?")) return (is5V ? v5mV : v12mV) + "mV";
		try
		{
			int mV = Integer.parseInt(cmd.substring(cmd.indexOf(' ') + 1).trim());
			return ok(() -> { if (is5V) v5mV = mV; else v12mV = mV; });
		}
		catch (NumberFormatException | StringIndexOutOfBoundsException e)
		{
			return "FAIL: Bad Voltage Value";
		}
	}

	private static String ok(Runnable action)
	{
		action.run();
		return "OK";
	}

	/** the host's acknowledgement of a sync packet */
	public void syncAck()
	{
		syncAck.release();
	}

	private void stream(StreamLink link, int maxPacket)
	{
		try
		{
			NetworkStandIn.pause(100);
			link.send(isPAM() ? pamHeader() : isCal() ? calHeader() : new byte[] {(byte) (isHD() ? 0x05 : 0x04), 0, 0x0F, (byte) averaging});
			int record = 0;
			for (int packet = 1; ; packet++)
			{
				if (mute) return;
				if (stopRequested || endStatus >= 0)
				{
					link.send(new byte[] {(byte) (stopRequested ? 0 : endStatus)});
					endStatus = -1;
					return;
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				boolean sync = (packet % syncEvery == 0);
				record = isPAM() ? pamRecords(data, record, maxPacket - 1, !sync) : stripes(data, record, maxPacket - 1);
				if (sync) data.write(7);
				link.send(data.toByteArray());
				if (sync && !syncAck.tryAcquire(5, TimeUnit.SECONDS)) return;
				NetworkStandIn.pause(5);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the host went away
		}
		finally
		{
			streaming = false;
		}
	}

	/** calibrated PPM stream header: id 3, unused, enabled channels, averaging, then the calibration block */
	private byte[] calHeader()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x03, 0, 0x0F, (byte) averaging});
		out.writeBytes(calBlock());
		return out.toByteArray();
	}

	/** a rail's sample i as words: volts, current high and low 12 bits; for calibrated PPMs volts and current codes */
	private int[] sampleWords(boolean is5V, int i)
	{
		int uA = railuA(is5V, i);
		return isCal() ? new int[] {calVoltsCode(railmV(is5V)), calCode(uA)} : new int[] {railmV(is5V), uA >> 12, uA & 0xFFF};
	}

	/**
	 * stripes, 5V then 12V: HD parts volts, current high and low 12 bits in 14-bit little-endian words; XLC parts
	 * the same big-endian; calibrated PPMs volts and current codes of 12 bits, big-endian
	 */
	private int stripes(ByteArrayOutputStream out, int stripe, int maxLen)
	{
		for (int n = maxLen / (isCal() ? 8 : 12); n > 0; n--, stripe++)
		{
			for (boolean is5V : new boolean[] {true, false})
			{
				for (int w : sampleWords(is5V, stripe))
				{
					if (isHD()) word(out, w);
					else out.writeBytes(new byte[] {(byte) (w >> 8), (byte) w});
				}
			}
		}
		return stripe;
	}

	static final String[] pamChannels = {"3.3V", "12V", "3.3V Aux"};
	static final int pamVoltsWidth = 17;
	static final int pamAmpsWidth = 23;

	/** PAM stream header: fixed part, a channel table (volts and amps of each rail, group 0), the string table */
	private byte[] pamHeader()
	{
		String strings = "V\0A\0" + String.join("\0", pamChannels) + "\0";
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(20 + 36 + strings.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bb.put((byte) 3).put((byte) averaging).putShort((short) 0).putShort((short) 2312).putShort((short) 1).putShort((short) 3);
		bb.putShort((short) 4).putShort((short) 3).putShort((short) 6).putShort((short) 36).putShort((short) strings.length());
		for (int i = 0; i < pamChannels.length; i++)
		{
			short name = (short) strings.indexOf(pamChannels[i] + "\0", 4);
			bb.putShort(name).putShort((short) 0).put((byte) pamVoltsWidth).put((byte) 0x0F);
			bb.putShort(name).putShort((short) 2).put((byte) pamAmpsWidth).put((byte) 0x0E);
		}
		bb.put(strings.getBytes());
		return bb.array();
	}

	/** PAM group 0 records: 0x04, group id, the channels packed in bits; padding to an even length; byte pairs swapped */
	private int pamRecords(ByteArrayOutputStream out, int record, int maxLen, boolean faults)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (faults && corruptNext)
		{
			corruptNext = false;
			data.writeBytes(new byte[] {0x55, 0x55, 0x55, 0x55});
		}
		else for (int n = (maxLen - 3) / 17; n > 0; n--, record++)
		{
			int[] mV = {v3v3mV, railmV(false), v3v3mV};
			int[] uA = {railuA(true, record), railuA(false, record), 100000};
			data.write(0x04);
			data.write(0);
			byte[] packed = new byte[15];
			int pos = 0;
			for (int r = 0; r < 3; r++)
			{
				pos = pack(packed, pos, powerOn ? mV[r] : 0, pamVoltsWidth);
				pos = pack(packed, pos, powerOn ? uA[r] : 0, pamAmpsWidth);
			}
			data.writeBytes(packed);
		}
		if (data.size() % 2 != 0) data.writeBytes(new byte[] {0x08, 1, 0});
		byte[] b = data.toByteArray();
		if (faults && truncateNext)
		{
			truncateNext = false;
			b = Arrays.copyOf(b, b.length - 10);
		}
		for (int i = 1; i < b.length; i += 2)
		{
			byte t = b[i];
			b[i] = b[i - 1];
			b[i - 1] = t;
		}
		out.writeBytes(b);
		return record;
	}

	/** a value as width bits, most significant first, from bit position pos */
	private static int pack(byte[] buf, int pos, int value, int width)
	{
		for (int bit = width - 1; bit >= 0; bit--, pos++)
		{
			if (((value >> bit) & 1) != 0) buf[pos / 8] |= (byte) (0x80 >> (pos % 8));
		}
		return pos;
	}

	/** the voltage [mV] and current [uA] of a rail at sample i: the setting, and the load with some ripple */
	public int railmV(boolean is5V)
	{
		return powerOn ? (is5V ? v5mV : v12mV) : 0;
	}

	public int railuA(boolean is5V, int i)
	{
		return powerOn ? (is5V ? load5uA : load12uA) + (i % 8) * 100 : 0;
	}

	/**
	 * the recorded samples as a dump: enable mask, sample period [us], for calibrated PPMs FF FF 01 and the calibration
	 * block, then per sample 5V volts, 5V current, 12V volts, 12V current in little-endian words with the valid bit
	 * 0x8000: currents as high and low 12 bits, or for calibrated PPMs volts and current as 12-bit codes
	 */
	public byte[] dump(int samples)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x0F);
		for (int b = 0; b < 4; b++) out.write(periodUs() >> (8 * b));
		if (isCal()) out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) (oldCalibration ? 0 : 1)});
		if (isCal()) out.writeBytes(oldCalibration ? new byte[60] : calBlock());
		for (int i = 0; i < samples; i++)
		{
			for (boolean is5V : new boolean[] {true, false})
			{
				for (int w : sampleWords(is5V, i)) word(out, 0x8000 | w);
			}
		}
		return out.toByteArray();
	}

	/** the binary data of a command ending in BIN */
	public byte[] bulk(String command)
	{
		return dump(200);
	}

	static void word(ByteArrayOutputStream out, int w)
	{
		out.write(w & 0xFF);
		out.write((w >> 8) & 0xFF);
	}
}
