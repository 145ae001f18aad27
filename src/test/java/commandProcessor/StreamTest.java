/*
 * Streams are checked through the processor on four devices: two TCP devices registered with
 * NetworkStandIn and two USB devices named in the UsbStandIn setting. The helpers build on
 * processCommand. run prefixes a device name, stripes parses the buffered count from "stream?",
 * and firstStripe parses the first text line. startStream and stopStream bracket each stream, and
 * stopStream reads buffered data until eof so the next stream starts empty. hdStream and pamStream
 * hold the checks shared by the TCP and USB tests. Tests that change a stream mode restore it in
 * finally, because every test uses the same devices and processor.
 */
package commandProcessor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.NetworkStandIn;
import standin.SimDevice;
import standin.UsbStandIn;

/** Streams of HD PPMs and PAMs over TCP and USB, through the command processor and the stand-ins */
class StreamTest
{
	static NetworkStandIn standIn;
	static SimDevice tcpHD = new SimDevice("QTL1999-01-801", "00-21-F4-00-03-01");
	static SimDevice tcpPAM = new SimDevice("QTL2312-01-802", "00-21-F4-00-03-02");
	static CmdProcessorSingleton qis;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("qis.tcpTimeout", "500");
		// Serials that UsbStandIn presents, set before the processor is fetched.
		System.setProperty(UsbStandIn.setting, "QTL1995-01-803,QTL2312-01-804");
		standIn = new NetworkStandIn(0);
		standIn.add(tcpHD, "127.0.0.1");
		standIn.add(tcpPAM, "127.0.0.1");
		qis = CmdProcessorSingleton.getInstance();
		assertTrue(qis.processCommand("$scan tcp::127.0.0.1:" + tcpHD.tcpPort).startsWith("OK"));
		assertTrue(qis.processCommand("$scan tcp::127.0.0.1:" + tcpPAM.tcpPort).startsWith("OK"));
		// The TCP devices are located by address, but USB listing happens in the background; only
		// the PAM's entry is awaited.
		assertTrue(NetworkScanTest.eventually(() -> TcpDeviceTest.list("usb").contains("QTL2312-01-804")));
	}

	@AfterAll
	static void stop()
	{
		standIn.close();
	}

	static String run(String dev, String cmd)
	{
		// With an empty dev the command starts with a space; callers use this after $default to
		// address the default device.
		return CmdProcessorSingleton.getInstance().processCommand(dev + " " + cmd);
	}

	static int stripes(String dev)
	{
		String status = run(dev, "stream?");
		// Takes the text after "Buffered: " (10 characters) up to the next space, so "...
		// Buffered: 1234 ..." gives 1234; a reply without that field makes parseInt throw.
		return Integer.parseInt(status.substring(status.indexOf("Buffered: ") + 10).split(" ")[0]);
	}

	/** the values of the first stripe line of a text reply */
	static long[] firstStripe(String dev) throws InterruptedException
	{
		// A one-element array lets the lambda keep the last reply for the failure message;
		// requests repeat until one is not eof.
		String[] reply = {""};
		assertTrue(NetworkScanTest.eventually(() -> !(reply[0] = run(dev, "stream text 5")).contains("eof")), reply[0]);
		String[] lines = reply[0].split("\n");
		// Five stripes were asked for, so five lines; fields are space-separated integers.
		assertEquals(5, lines.length, reply[0]);
		String[] fields = lines[0].split(" ");
		long[] values = new long[fields.length];
		for (int i = 0; i < fields.length; i++) values[i] = Long.parseLong(fields[i]);
		return values;
	}

	static void startStream(String dev) throws InterruptedException
	{
		assertEquals("OK", run(dev, "rec stream"));
		assertTrue(run(dev, "stream?").startsWith("Running"));
	}

	static void stopStream(String dev, SimDevice sim) throws InterruptedException
	{
		// Stop is confirmed three ways: the status says "Stopped: User", the simulated device
		// stops sending, and "stream text all" drains until it ends with eof, after which a
		// single-stripe read is just eof.
		assertEquals("OK", run(dev, "rec stop"));
		assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream?").startsWith("Stopped: User")));
		assertTrue(NetworkScanTest.eventually(() -> !sim.streaming));
		assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text all").endsWith("eof")));
		assertEquals("eof", run(dev, "stream text 1"));
	}

	/** an HD PPM's stream: stripes, header, text, binary, a command passing at a sync, stop */
	static void hdStream(String dev, SimDevice sim) throws InterruptedException
	{
		startStream(dev);
		// First waits for over 100 stripes, then for the count to grow again, so the stream is
		// still running and not a finished burst.
		assertTrue(NetworkScanTest.eventually(() -> stripes(dev) > 100));
		int before = stripes(dev);
		assertTrue(NetworkScanTest.eventually(() -> stripes(dev) > before));
		String header = run(dev, "stream text header");
		assertTrue(header.contains("<devicePeriod>64us</devicePeriod>") && header.contains("<units>uA</units>") && header.contains("<name>12V</name>"), header);
		long[] stripe = firstStripe(dev);
		assertEquals(5, stripe.length);
		// HD layout: [0] a counter, [1] 5V mV, [2] 5V current, [3] 12V mV; the current cycles with
		// the counter, so with stripe[0] = 13 it is load5uA + (13 % 8) * 100 = load5uA + 500.
		assertEquals(sim.v5mV, stripe[1]);
		assertEquals(sim.load5uA + (stripe[0] % 8) * 100, stripe[2]);
		assertEquals(sim.v12mV, stripe[3]);
		String bin = run(dev, "stream bin").replace("\n", "");
		// The hex after the byte count must start with the fixed eight-byte pattern checked here.
		assertTrue(bin.startsWith("Binary data: ") && bin.contains(" bytes04000000" + "04000000"), bin.substring(0, 60));
		// A plain command must still be answered while the stream runs.
		assertTrue(run(dev, "hello").startsWith("Hello from " + sim.serial));
		stopStream(dev, sim);
	}

	/** a PAM's stream: header, text records, binary pages, stop */
	static void pamStream(String dev, SimDevice sim) throws InterruptedException
	{
		startStream(dev);
		String header = run(dev, "stream text header");
		// The header is re-read until it names the 3.3V Aux channel.
		assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text header").contains("<name>3.3V Aux</name>")));
		long[] stripe = firstStripe(dev);
		assertEquals(8, stripe.length);
		// PAM layout differs from HD: 3.3V mV at [2], the cycling current at [3], 12V mV at [4],
		// and a fixed 100000 at [7].
		assertEquals(sim.v3v3mV, stripe[2]);
		assertEquals(sim.load5uA + (stripe[0] % 8) * 100, stripe[3]);
		assertEquals(sim.v12mV, stripe[4]);
		assertEquals(100000, stripe[7]);
		assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream bin").startsWith("Binary data: ")));
		// A decimal byte count, then hex beginning with the pattern checked here.
		assertTrue(run(dev, "stream bin").replace("\n", "").matches("Binary data: \\d+ bytes00000005.*"));
		stopStream(dev, sim);
	}

	@Test
	void hdStreamOverTcp() throws InterruptedException
	{
		hdStream("tcp::QTL1999-01-801", tcpHD);
	}

	@Test
	void hdStreamOverUsb() throws InterruptedException
	{
		hdStream("usb::QTL1995-01-803", UsbStandIn.find("QTL1995-01-803").sim);
	}

	@Test
	void pamStreamOverTcp() throws InterruptedException
	{
		pamStream("tcp::QTL2312-01-802", tcpPAM);
	}

	@Test
	void pamStreamOverUsb() throws InterruptedException
	{
		pamStream("usb::QTL2312-01-804", UsbStandIn.find("QTL2312-01-804").sim);
	}

	@Test
	void hdPowerChannels() throws InterruptedException
	{
		String dev = "usb::QTL1995-01-803";
		assertEquals("OK", run(dev, "stream mode power enable"));
		// The query answers "Enabled"/"Disabled" while the set commands answer "OK".
		assertEquals("Enabled", run(dev, "stream mode power?"));
		try
		{
			startStream(dev);
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text header").contains("<group>power</group>")));
			long[] s = firstStripe(dev);
			assertEquals(8, s.length);
			// Power is mV x uA / 1000 with long division truncating, e.g. 5000 x 2001 / 1000 =
			// 10005; [7] is the sum of the two rail powers.
			assertEquals(s[1] * s[2] / 1000, s[5]);
			assertEquals(s[3] * s[4] / 1000, s[6]);
			assertEquals(s[5] + s[6], s[7]);
			stopStream(dev, UsbStandIn.find("QTL1995-01-803").sim);
		}
		finally
		{
			run(dev, "stream mode power disable");
		}
	}

	@Test
	void pamTotalPower() throws InterruptedException
	{
		String dev = "tcp::QTL2312-01-802";
		assertEquals("OK", run(dev, "stream mode power total"));
		assertEquals("Total", run(dev, "stream mode power?"));
		try
		{
			startStream(dev);
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text header").contains("<name>Tot</name>")));
			long[] s = firstStripe(dev);
			assertEquals(12, s.length);
			// Total mode adds a power per rail pair: r = 0 checks s[2] x s[3] / 1000 against s[8],
			// then pairs (4,5) and (6,7) against s[9] and s[10]; s[11] is their sum.
			for (int r = 0; r < 3; r++) assertEquals(s[2 + 2 * r] * s[3 + 2 * r] / 1000, s[8 + r]);
			assertEquals(s[8] + s[9] + s[10], s[11]);
			stopStream(dev, tcpPAM);
		}
		finally
		{
			run(dev, "stream mode power disable");
		}
	}

	@Test
	void hdResampling() throws InterruptedException
	{
		String dev = "tcp::QTL1999-01-801";
		// A bad value is rejected with the value echoed, and a running stream refuses changes.
		assertEquals("FAIL: Bad Value (abc)", run(dev, "stream mode resample abc"));
		assertEquals("OK", run(dev, "stream mode resample 1ms"));
		try
		{
			startStream(dev);
			assertEquals("FAIL: Cannot Change While Stream Running", run(dev, "stream mode resample off"));
			// With a 64us device period, a 1024us main period spans 16 device samples.
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text header").contains("<mainPeriod>1024us</mainPeriod>")));
			long[] s = firstStripe(dev);
			// The added 350 is the mean of the offsets 0, 100, ..., 700 that hdStream's check adds
			// per counter value.
			assertEquals(tcpHD.load5uA + 350, s[2]);
			assertEquals(tcpHD.load12uA + 350, s[4]);
			stopStream(dev, tcpHD);
		}
		finally
		{
			run(dev, "stream mode resample off");
		}
		// Reports "off" again once the finally block has restored it.
		assertEquals("off", run(dev, "stream mode resample?"));
	}

	@Test
	void headerVersionsAndRange()
	{
		for (String v : new String[] {"V1", "V2", "V3"})
		{
			// Versions are set in lower case and reported in upper case; the PAM accepts only V3.
			assertEquals("OK", run("tcp::QTL1999-01-801", "stream mode header " + v.toLowerCase()));
			assertEquals(v, run("tcp::QTL1999-01-801", "stream mode header?"));
		}
		assertEquals("FAIL: Mode Not Supported", run("tcp::QTL2312-01-802", "stream mode header v1"));
		assertEquals("FAIL: Mode Not Supported", run("tcp::QTL2312-01-802", "stream mode header v2"));
		assertEquals("V3", run("tcp::QTL2312-01-802", "stream mode header?"));
		// A count of 0 or no count both return the valid range instead of data.
		assertEquals("Valid Range: 1 to 3072", run("tcp::QTL1999-01-801", "stream text 0"));
		assertEquals("Valid Range: 1 to 3072", run("tcp::QTL1999-01-801", "stream text"));
		assertEquals("Valid Range: 1 to 3072", run("tcp::QTL2312-01-802", "stream text 0"));
	}

	@Test
	void overrunAndOverTemperatureStop() throws InterruptedException
	{
		String dev = "usb::QTL1995-01-803";
		SimDevice sim = UsbStandIn.find("QTL1995-01-803").sim;
		String[] expected = {"Stopped: Overrun", "Stopped: Over Temperature"};
		// endStatus 1 and 2 give the two stop reasons in order via expected[status - 1]; each pass
		// restarts the stream and waits for the device to stop sending.
		for (int status = 1; status <= 2; status++)
		{
			String stopped = expected[status - 1];
			startStream(dev);
			sim.endStatus = status;
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream?").startsWith(stopped)));
			assertTrue(NetworkScanTest.eventually(() -> !sim.streaming));
		}
	}

	@Test
	void corruptPamBlockStopsAtNextSync() throws InterruptedException
	{
		String dev = "usb::QTL2312-01-804";
		SimDevice sim = UsbStandIn.find("QTL2312-01-804").sim;
		// Pass 0 corrupts the next block and pass 1 truncates it; both must end with the device
		// stopped and the status "Stopped: User".
		for (int fault = 0; fault < 2; fault++)
		{
			startStream(dev);
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream text header").contains("<header>")));
			if (fault == 0) sim.corruptNext = true;
			else sim.truncateNext = true;
			assertTrue(NetworkScanTest.eventually(() -> !sim.streaming));
			assertTrue(NetworkScanTest.eventually(() -> run(dev, "stream?").startsWith("Stopped: User")));
		}
	}
}
