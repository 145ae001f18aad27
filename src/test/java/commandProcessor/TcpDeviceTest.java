/*
 * Commands go through the processor to one device that setup locates by loopback address. The
 * tests cover locating by address, text replies, binary bulk replies shown as hex, replies split
 * over several reads, a removed device and a device that stops answering. list() and freePort()
 * also serve NetworkScanTest and StreamTest. Flags that a test sets on sim are reset in finally
 * because every test in the class shares that device.
 */
package commandProcessor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.NetworkStandIn;
import standin.SimDevice;

/** Devices over TCP, through the command processor and the network stand-in on loopback */
class TcpDeviceTest
{
	static NetworkStandIn standIn;
	static SimDevice sim = new SimDevice("QTL1999-01-301", "00-21-F4-00-01-01");
	static CmdProcessorSingleton qis;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("qis.tcpTimeout", "500");
		standIn = new NetworkStandIn(0);
		standIn.add(sim, "127.0.0.1");
		qis = CmdProcessorSingleton.getInstance();
		assertTrue(qis.processCommand("$scan tcp::127.0.0.1:" + sim.tcpPort).startsWith("OK"));
	}

	@AfterAll
	static void stop()
	{
		standIn.close();
	}

	/** the devices $list shows on one interface */
	static String list(String interfaceName)
	{
		StringBuilder sb = new StringBuilder();
		// Keeps only lines whose name starts with the interface and "::", each ended by a newline;
		// "tcp" keeps "tcp::QTL1999-01-301" but not "usb::..." lines.
		for (String name : CmdProcessorSingleton.getInstance().processCommand("$list").split("\n")) if (name.startsWith(interfaceName + "::")) sb.append(name).append('\n');
		return sb.toString();
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick a free port; the socket closes on return, so nothing
		// listens there, which makes locates fail.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void locateByAddress()
	{
		assertTrue(qis.processCommand("$list").contains("tcp::QTL1999-01-301"));
		// Locating a device already known answers OK with its name.
		assertEquals("OK tcp::QTL1999-01-301", qis.processCommand("$scan tcp::127.0.0.1:" + sim.tcpPort));
	}

	@Test
	void locateWithNothingListening() throws Exception
	{
		String before = list("tcp");
		assertTrue(qis.processCommand("$scan tcp::127.0.0.1:" + freePort()).startsWith("FAIL"));
		assertEquals(before, list("tcp"));
	}

	@Test
	void textCommands()
	{
		String idn = qis.processCommand("tcp::QTL1999-01-301 *idn?");
		assertTrue(idn.startsWith("Family: Programmable Power Module\nName: HD Power Module"), idn);
		assertTrue(idn.contains("Serial#: QTL1999-01-301"), idn);
		assertEquals("OK", qis.processCommand("$default tcp::QTL1999-01-301"));
		// *serial? without a device name goes to the default set just before; an unknown device
		// fails and a blank command returns an empty string.
		assertEquals("1999-01-301", qis.processCommand("*serial?"));
		assertTrue(qis.processCommand("tcp::QTL0000-01-001 *idn?").startsWith("FAIL"));
		assertEquals("", qis.processCommand("   "));
	}

	@Test
	void bulkCommand()
	{
		String reply = qis.processCommand("tcp::QTL1999-01-301 RECord:DUMP 0 2000000ms BIN");
		byte[] expected = sim.bulk("RECord:DUMP 0 2000000ms BIN");
		// The expected bytes must exceed 512.
		assertTrue(expected.length > 512);
		StringBuilder hex = new StringBuilder();
		for (byte b : expected) hex.append(String.format("%02X", b));
		assertEquals("Binary data: " + expected.length + " bytes", reply.substring(0, reply.indexOf('\n')));
		// The reply is "Binary data: N bytes" on the first line, then two upper-case hex digits
		// per byte, checked with line breaks removed.
		assertEquals(hex.toString(), reply.substring(reply.indexOf('\n')).replace("\n", ""));
	}

	@Test
	void replySplitAcrossReads() throws InterruptedException
	{
		sim.splitReplies = true;
		try
		{
			// at the middle, within the length header, before the last byte; each fresh read is acknowledged
			for (int at : new int[] {0, 1, -1})
			{
				sim.splitAt = at;
				// The pause lets earlier acknowledgements arrive before the baseline count is
				// taken; each split reply must still arrive whole and add at least two
				// acknowledgements.
				Thread.sleep(200);
				int acks = sim.readAcks.get();
				assertEquals("Hello from QTL1999-01-301", qis.processCommand("tcp::QTL1999-01-301 hello"), "split at " + at);
				assertTrue(NetworkScanTest.eventually(() -> sim.readAcks.get() >= acks + 2), "split at " + at);
			}
		}
		finally
		{
			sim.splitReplies = false;
			sim.splitAt = 0;
		}
	}

	@Test
	void deviceGoneFailsCommands() throws Exception
	{
		NetworkStandIn.NetDevice gone = standIn.add(new SimDevice("QTL1455-01-302", "00-21-F4-00-01-02"), "127.0.0.1");
		assertTrue(qis.processCommand("$scan tcp::127.0.0.1:" + gone.sim.tcpPort).startsWith("OK"));
		standIn.remove(gone);
		String reply = "";
		// the first commands may still meet pooled sockets of the old connection
		for (int i = 0; i < 5 && !reply.startsWith("Send Packet Fail (TCP"); i++) reply = qis.processCommand("tcp::QTL1455-01-302 hello");
		// Both a text and a bulk command must report the socket open timeout once the device is
		// gone.
		assertEquals("Send Packet Fail (TCP: Socket Open Timeout)", reply);
		assertEquals("Send Packet Fail (TCP: Socket Open Timeout)", qis.processCommand("tcp::QTL1455-01-302 RECord:DUMP 0 2000000ms BIN"));
	}

	@Test
	void deviceStopsAnswering()
	{
		sim.mute = true;
		try
		{
			// A muted device gives a read failure, and after unmuting the next command is answered
			// normally.
			assertTrue(qis.processCommand("tcp::QTL1999-01-301 hello").startsWith("Read Response Fail"));
		}
		finally
		{
			sim.mute = false;
		}
		assertEquals("Hello from QTL1999-01-301", qis.processCommand("tcp::QTL1999-01-301 hello"));
	}
}
