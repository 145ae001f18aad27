/*
 * STAND-IN: a simulated Quarch device (power module, PPM or PAM), the hardware these machines lack.
 * It is the one device core behind the network stand-in (NetworkStandIn) and the USB stand-in (org.usb4java):
 * it keeps the device's state and answers commands from it; the transports only frame what it says.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** the device stops answering while set */
	public volatile boolean mute = false;
	/** text replies are written in two pieces with a pause between them */
	public volatile boolean splitReplies = false;

	public volatile boolean powerOn;
	public volatile int v5mV;
	public volatile int v12mV;
	public volatile int averaging;
	public volatile String triggerMode;
	public volatile boolean recording;
	/** load currents drawn from the rails [uA] */
	public volatile int load5uA;
	public volatile int load12uA;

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
	}

	public boolean isHD()
	{
		return Arrays.asList("QTL1944", "QTL1995", "QTL1999").contains(part);
	}

	public boolean isPAM()
	{
		return part.equals("QTL2312");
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
		String cmd = command.trim();
		String lower = cmd.toLowerCase();
		List<String> out = new ArrayList<String>();
		if (lower.equals("*idn?"))
		{
			out.add("Family: " + (isPAM() ? "Power Analysis Module" : "Programmable Power Module"));
			out.add("Name: " + name());
			out.add("Part#: " + serial.substring(0, serial.lastIndexOf('-')));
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
		else if (lower.equals("record run") || lower.equals("record stop")) out.add(ok(() -> recording = lower.endsWith("run")));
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

	/** the voltage [mV] and current [uA] of a rail at sample i: the setting, and the load with some ripple */
	public int railmV(boolean is5V)
	{
		return powerOn ? (is5V ? v5mV : v12mV) : 0;
	}

	public int railuA(boolean is5V, int i)
	{
		return powerOn ? (is5V ? load5uA : load12uA) + (i % 8) * 100 : 0;
	}

	/** the recorded samples as a dump: enable mask, sample period [us], then per sample 5V mV, 5V uA, 12V mV, 12V uA */
	public byte[] dump(int samples)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x0F);
		for (int b = 0; b < 4; b++) out.write(periodUs() >> (8 * b));
		for (int i = 0; i < samples; i++)
		{
			for (boolean is5V : new boolean[] {true, false})
			{
				word(out, 0x8000 | railmV(is5V));
				word(out, 0x8000 | (railuA(is5V, i) >> 12));
				word(out, 0x8000 | (railuA(is5V, i) & 0xFFF));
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
