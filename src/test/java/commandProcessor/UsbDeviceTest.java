package commandProcessor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.UsbStandIn;

/** USB devices through the command processor and the usb4java stand-in */
class UsbDeviceTest
{
	/**
	 * The default attached set; the listing order checked in discovery comes from the serials, not
	 * from this order.
	 */
	static final String devices = "QTL1999-01-701,QTL2312-01-702,QTL1944-01-703,QTL1455-01-704";
	static CmdProcessorSingleton qis;

	@BeforeAll
	static void start() throws InterruptedException
	{
		// The set is in place before the singleton is first obtained, and start then waits until
		// the usb listing has four lines, one per device.
		System.setProperty(UsbStandIn.setting, devices);
		qis = CmdProcessorSingleton.getInstance();
		assertTrue(NetworkScanTest.eventually(() -> TcpDeviceTest.list("usb").split("\n").length == 4));
	}

	/**
	 * Replaces the attached set, then pauses 700 ms so the program's periodic USB scan can pick up
	 * the change; the tests that follow rely on a scan landing in that time.
	 */
	static void attach(String serials) throws InterruptedException
	{
		System.setProperty(UsbStandIn.setting, serials);
		Thread.sleep(700);
	}

	/**
	 * Builds the text the processor is expected to return for a binary reply: a byte-count header,
	 * then hex with a line break before every 32nd byte. For example, 40 bytes give the header, a
	 * line of 64 hex digits and a line of 16.
	 */
	static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder("Binary data: " + data.length + " bytes");
		for (int i = 0; i < data.length; i++) sb.append((i % 32 == 0) ? "\n" : "").append(String.format("%02X", data[i]));
		return sb.toString();
	}

	@Test
	void discovery() throws InterruptedException
	{
		// Entries are sorted by serial (1455, 1944, 1999, 2312), each prefixed "usb::" and ending
		// in a newline.
		assertEquals("usb::QTL1455-01-704\nusb::QTL1944-01-703\nusb::QTL1999-01-701\nusb::QTL2312-01-702\n", TcpDeviceTest.list("usb"));
		attach("QTL1999-01-701,QTL2312-01-702,QTL1944-01-703");
		assertFalse(TcpDeviceTest.list("usb").contains("QTL1455-01-704"));
		attach(devices);
		assertTrue(TcpDeviceTest.list("usb").contains("usb::QTL1455-01-704"));
	}

	@Test
	void addedAndRemovedInOneScan() throws InterruptedException
	{
		// The count stays at four but 704 is swapped for 705, so one scan must see a removal and
		// an addition together.
		attach("QTL1999-01-701,QTL2312-01-702,QTL1944-01-703,QTL1455-01-705");
		String list = TcpDeviceTest.list("usb");
		attach(devices);
		// The assertion comes after the restore so that the default set is back even when it
		// fails.
		assertTrue(list.contains("usb::QTL1455-01-705") && !list.contains("usb::QTL1455-01-704"), list);
	}

	@Test
	void textCommandsAndLockModes()
	{
		String idn = qis.processCommand("usb::QTL1999-01-701 *idn?");
		assertTrue(idn.startsWith("Family: Programmable Power Module\nName: HD Power Module") && idn.contains("Serial#: QTL1999-01-701"), idn);
		assertEquals("1999-01-701", qis.processCommand("usb::QTL1999-01-701 *serial?"));
		assertEquals(5, UsbStandIn.find("QTL1999-01-701").lastLock);
		assertEquals("1944-01-703", qis.processCommand("usb::QTL1944-01-703 *serial?"));
		assertEquals(0, UsbStandIn.find("QTL1944-01-703").lastLock);
	}

	@Test
	void serialFromCommandWithoutDescriptor() throws InterruptedException
	{
		// The serial must still come back from *serial? for the ":nosn" entry; finally restores
		// the default set for later tests.
		attach(devices + ",QTL2312-01-706:nosn");
		try
		{
			assertEquals("2312-01-706", qis.processCommand("usb::QTL2312-01-706 *serial?"));
		}
		finally
		{
			attach(devices);
		}
	}

	@Test
	void bulkCommandsOnBothEndpointSizes()
	{
		String cmd = "RECord:DUMP 0 2000000ms BIN";
		// The two checks cover a 512-byte and a 64-byte endpoint; each expects exactly the sim's
		// bulk bytes, so the processor must reassemble packets of either size.
		assertEquals(512, UsbStandIn.find("QTL2312-01-702").endpointSize);
		assertEquals(hex(UsbStandIn.find("QTL2312-01-702").sim.bulk(cmd)), qis.processCommand("usb::QTL2312-01-702 " + cmd));
		assertEquals(64, UsbStandIn.find("QTL1999-01-701").endpointSize);
		assertEquals(hex(UsbStandIn.find("QTL1999-01-701").sim.bulk(cmd)), qis.processCommand("usb::QTL1999-01-701 " + cmd));
		UsbStandIn.find("QTL1999-01-701").zeroLengthBeforePrompt = true;
		try
		{
			assertEquals(hex(UsbStandIn.find("QTL1999-01-701").sim.bulk(cmd)), qis.processCommand("usb::QTL1999-01-701 " + cmd));
		}
		finally
		{
			UsbStandIn.find("QTL1999-01-701").zeroLengthBeforePrompt = false;
		}
	}

	/** an interface another program has claimed: a new device is not listed and keeps no handle, a listed one fails its command */
	@Test
	void busyDevice() throws InterruptedException
	{
		UsbStandIn busy;
		// The new device is added and marked busy while the UsbStandIn class lock is held, so a
		// scan that takes that lock never sees it un-busy.
		synchronized (UsbStandIn.class)
		{
			System.setProperty(UsbStandIn.setting, devices + ",QTL2312-01-707");
			busy = UsbStandIn.find("QTL2312-01-707");
			busy.busy = true;
		}
		UsbStandIn listed = UsbStandIn.find("QTL2312-01-702");
		try
		{
			Thread.sleep(1000);
			assertFalse(TcpDeviceTest.list("usb").contains("QTL2312-01-707"));
			// LibUsb.open counts handles up and close counts them down, and claimInterface fails
			// with ERROR_BUSY, so zero means the handle opened for the failed claim was closed.
			assertEquals(0, busy.openHandles.get());
			listed.busy = true;
			assertEquals("FAIL: No response from device", qis.processCommand("usb::QTL2312-01-702 RECord:DUMP 0 2000000ms BIN"));
		}
		finally
		{
			listed.busy = false;
			attach(devices);
		}
	}

	@Test
	void scansFreeTheirDeviceLists() throws InterruptedException
	{
		// getDeviceList raises the count and freeDeviceList lowers it; across a second of scans it
		// may rise by at most one, for a scan still running.
		int held = UsbStandIn.deviceListsHeld.get();
		Thread.sleep(1000);
		assertTrue(UsbStandIn.deviceListsHeld.get() <= held + 1);
	}

	@Test
	void commandToPulledDevice() throws InterruptedException
	{
		System.setProperty(UsbStandIn.setting, "QTL1999-01-701,QTL2312-01-702,QTL1944-01-703");
		// attached() is called at once instead of waiting for a scan, so the command goes to a
		// device the program may still list while open and bulkTransfer already return
		// ERROR_NO_DEVICE.
		UsbStandIn.attached();
		assertTrue(qis.processCommand("usb::QTL1455-01-704 *idn?").startsWith("FAIL"));
		attach(devices);
		assertTrue(qis.processCommand("usb::QTL1455-01-704 *idn?").contains("Serial#: QTL1455-01-704"));
	}
}
