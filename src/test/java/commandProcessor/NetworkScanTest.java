/*
 * Scans run through the command processor against devices that NetworkStandIn registers on
 * loopback. Scan address, duration, TCP timeout and discovery port are passed as system
 * properties. All tests share the processor, the two static devices and any device a test adds, so
 * results depend on what earlier tests left behind. scan() waits out any scan already running,
 * starts a new one and sleeps past its window so that later $list checks see a finished scan.
 * eventually() polls a condition so assertions can wait for discovery, device moves and streams
 * that settle in the background.
 */
package commandProcessor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.NetworkStandIn;
import standin.NetworkStandIn.NetDevice;
import standin.SimDevice;

/** Network scan, REST devices, ForceIP and ForceReset, through the command processor and the network stand-in */
class NetworkScanTest
{
	/**
	 * Milliseconds; used both as the qis.scanTime setting and in scan()'s sleep, so changing it
	 * moves both together.
	 */
	static final int scanTime = 600;
	static NetworkStandIn standIn;
	static SimDevice restDev = new SimDevice("QTL1995-01-401", "00-21-F4-00-02-01");
	static SimDevice tcpDev = new SimDevice("QTL1455-01-402", "00-21-F4-00-02-02");
	static CmdProcessorSingleton qis;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("qis.scanAddress", "127.0.0.1");
		System.setProperty("qis.scanTime", Integer.toString(scanTime));
		System.setProperty("qis.tcpTimeout", "500");
		standIn = new NetworkStandIn(0);
		System.setProperty("qis.scanPort", Integer.toString(standIn.discoveryPort));
		// Only restDev gets a REST port; scanListsEveryDevice expects it as both tcp:: and rest::,
		// and tcpDev only as tcp::.
		restDev.restPort = 80;
		standIn.add(restDev, "127.0.0.1");
		standIn.add(tcpDev, "127.0.0.1");
		qis = CmdProcessorSingleton.getInstance();
	}

	@AfterAll
	static void stop()
	{
		standIn.close();
	}

	/** a whole scan, once the one running has ended */
	static void scan() throws InterruptedException
	{
		// Retried because a scan started elsewhere answers "Scan already in progress"; the sleep
		// of scanTime + 400 = 1000 ms then covers this scan.
		assertTrue(eventually(() -> qis.processCommand("$scan").equals("Started network scan")));
		Thread.sleep(scanTime + 400);
	}

	static boolean eventually(BooleanSupplier check) throws InterruptedException
	{
		// 30 tries 100 ms apart, about three seconds; it returns false instead of throwing, so
		// callers wrap it in assertTrue.
		for (int i = 0; i < 30; i++)
		{
			if (check.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	static boolean answersAt(String address, int port)
	{
		// Connecting is the whole check; try-with-resources closes the socket at once, and any
		// IOException counts as no answer.
		try (Socket s = new Socket(address, port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Test
	void scanListsEveryDevice() throws InterruptedException
	{
		assertEquals("Started network scan", qis.processCommand("$scan"));
		// A second request made while the first scan runs is refused, not queued.
		assertEquals("Scan already in progress", qis.processCommand("$scan"));
		// Waits for tcpDev before reading the list once for the remaining checks.
		assertTrue(eventually(() -> qis.processCommand("$list").contains("tcp::QTL1455-01-402")));
		String list = qis.processCommand("$list");
		assertTrue(list.contains("tcp::QTL1995-01-401") && list.contains("rest::QTL1995-01-401"), list);
		assertFalse(list.contains("rest::QTL1455-01-402"), list);
		assertTrue(qis.processCommand("rest::QTL1995-01-401 *idn?").contains("Serial#: QTL1995-01-401"));
	}

	@Test
	void scanBlockedByPortSetting() throws InterruptedException
	{
		scan();
		// Port 0 makes $scan refuse; finally puts the discovery port back so later scans in this
		// class still work.
		System.setProperty("qis.scanPort", "0");
		try
		{
			assertEquals("Scan blocked by Port setting", qis.processCommand("$scan"));
		}
		finally
		{
			System.setProperty("qis.scanPort", Integer.toString(standIn.discoveryPort));
		}
	}

	@Test
	void rescanDropsDevicesGone() throws Exception
	{
		// Found by one full scan, then removed; the next scan must drop it and still keep tcpDev.
		NetDevice gone = standIn.add(new SimDevice("QTL1999-01-403", "00-21-F4-00-02-03"), "127.0.0.1");
		scan();
		assertTrue(qis.processCommand("$list").contains("tcp::QTL1999-01-403"));
		standIn.remove(gone);
		scan();
		assertFalse(qis.processCommand("$list").contains("tcp::QTL1999-01-403"));
		assertTrue(qis.processCommand("$list").contains("tcp::QTL1455-01-402"));
	}

	@Test
	void restLocateByAddress() throws Exception
	{
		// No port given, so restDev is found on its REST port 80; the second device needs its
		// explicit port.
		assertEquals("OK rest::QTL1995-01-401", qis.processCommand("$scan rest::127.0.0.1"));
		String idn = qis.processCommand("rest::QTL1995-01-401 *idn?");
		assertTrue(idn.startsWith("Family: Programmable Power Module") && idn.contains("Serial#: QTL1995-01-401"), idn);
		SimDevice other = new SimDevice("QTL1995-01-405", "00-21-F4-00-02-05");
		other.restPort = TcpDeviceTest.freePort();
		NetDevice dev = standIn.add(other, "127.0.0.1");
		try
		{
			assertEquals("OK rest::QTL1995-01-405", qis.processCommand("$scan rest::127.0.0.1:" + other.restPort));
			// *serial? answers without the leading "QTL": "QTL1995-01-405" gives "1995-01-405".
			assertEquals("1995-01-405", qis.processCommand("rest::QTL1995-01-405 *serial?"));
		}
		finally
		{
			standIn.remove(dev);
		}
	}

	@Test
	void restDeviceNotAnswering() throws Exception
	{
		String before = TcpDeviceTest.list("rest");
		assertTrue(qis.processCommand("$scan rest::127.0.0.1:" + TcpDeviceTest.freePort()).startsWith("FAIL"));
		// A failed locate must leave the rest:: list exactly as before.
		assertEquals(before, TcpDeviceTest.list("rest"));
	}

	@Test
	void forceIPMovesDevice() throws Exception
	{
		SimDevice moving = new SimDevice("QTL1999-01-404", "00-21-F4-00-02-04");
		standIn.add(moving, "127.0.0.1");
		scan();
		// Setting the default is what lets the bare "hello" below reach this device after it
		// moves.
		assertEquals("OK", qis.processCommand("$default tcp::QTL1999-01-404"));
		assertEquals("OK", qis.processCommand("$forceip tcp::QTL1999-01-404 127.0.0.2"));
		// Passes only once the device's TCP port answers at the new address and no longer at the
		// old one; the rescan then finds it there.
		assertTrue(eventually(() -> answersAt("127.0.0.2", moving.tcpPort) && !answersAt("127.0.0.1", moving.tcpPort)));
		scan();
		assertEquals("Hello from QTL1999-01-404", qis.processCommand("tcp::QTL1999-01-404 hello"));
		assertEquals("Hello from QTL1999-01-404", qis.processCommand("hello"));
		// An unknown serial fails instead of being answered.
		assertTrue(qis.processCommand("$forceip tcp::QTL0000-01-000 127.0.0.3").startsWith("FAIL"));
	}

	@Test
	void streamGoesOnAcrossScan() throws Exception
	{
		SimDevice hd = new SimDevice("QTL1999-01-405", "00-21-F4-00-02-05");
		standIn.add(hd, "127.0.0.1");
		scan();
		assertEquals("OK", qis.processCommand("$default tcp::QTL1999-01-405"));
		// The empty device name sends the stream commands to the default device set just before.
		StreamTest.startStream("");
		scan();
		// Read after the second scan: the stripe count must keep rising, and text data must still
		// be available, so the scan did not stop the stream.
		int before = StreamTest.stripes("");
		assertTrue(eventually(() -> StreamTest.stripes("") > before));
		assertFalse(qis.processCommand("stream text 2").contains("eof"));
		StreamTest.stopStream("", hd);
	}

	@Test
	void forceResetRestoresDefaults() throws Exception
	{
		scan();
		assertEquals("OK", qis.processCommand("tcp::QTL1455-01-402 SIGnal:5V:VOLTage 4800"));
		assertEquals("4800mV", qis.processCommand("tcp::QTL1455-01-402 SIGnal:5V:VOLTage?"));
		assertEquals("OK", qis.processCommand("$forcereset tcp::QTL1455-01-402"));
		// The reset restores 5000mV in the background, so the query is polled rather than checked
		// once.
		assertTrue(eventually(() -> qis.processCommand("tcp::QTL1455-01-402 SIGnal:5V:VOLTage?").equals("5000mV")));
	}
}
