package src.com.quarch.torridon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SimDevice;
import standin.UsbStandIn;

/** The torridon library on the USB stand-in: an HD PPM and a calibrated PPM */
class QuarchPPMTest
{
	static final String hd = "QTL1999-01-901";
	static final String cal = "QTL1455-01-902";
	/**
	 * The 2312 is attached but is not a PPM, so the listPPMs test expects only hd and cal.
	 */
	static final String devices = hd + "," + cal + ",QTL2312-01-903";

	@BeforeAll
	static void attach() throws InterruptedException
	{
		System.setProperty(UsbStandIn.setting, devices);
		// Waits 1.5 s for the newly attached set to take effect before any test runs.
		Thread.sleep(1500);
	}

	static QuarchPPM connect(String serial)
	{
		QuarchPPM.listPPMs();
		QuarchPPM ppm = new QuarchPPM(serial);
		assertTrue(ppm.ppmDataImage.isConnected());
		return ppm;
	}

	static SimDevice sim(String serial)
	{
		return UsbStandIn.find(serial).sim;
	}

	/**
	 * Polls up to 50 times, 100 ms apart, for about 5 s in all.
	 */
	static boolean eventually(BooleanSupplier check) throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			if (check.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void listPPMs()
	{
		ArrayList<String> ppms = QuarchPPM.listPPMs();
		// In natural order cal (1455) sorts before hd (1999).
		ppms.sort(null);
		assertEquals(Arrays.asList(cal, hd), ppms);
	}

	@Test
	void identityAndCommands()
	{
		for (String serial : new String[] {hd, cal})
		{
			QuarchPPM ppm = connect(serial);
			ppm.FetchIDNInfo();
			// The third IDN string is the serial's first ten characters, e.g. "QTL1999-01" for
			// QTL1999-01-901.
			assertEquals(serial.substring(0, 10), ppm.GetIDNStrings().get(2));
			assertEquals("Family: Programmable Power Module", ppm.getTitledIDNStrings().get(0));
			// The reply is a newline then the serial without "QTL", e.g. "\n1999-01-901".
			assertEquals("\n" + serial.substring(3), ppm.ExecuteCommand("*serial?"));
			ppm.disconnect();
			assertFalse(ppm.ppmDataImage.isConnected());
		}
	}

	@Test
	void settings()
	{
		for (String serial : new String[] {hd, cal})
		{
			QuarchPPM ppm = connect(serial);
			try
			{
				assertTrue(ppm.setPowerState(false));
				assertFalse(ppm.getPowerState());
				assertTrue(ppm.setPowerState(true));
				assertTrue(ppm.getPowerState());
				assertTrue(ppm.setV5VoltageSetting(4800));
				assertEquals(4800, ppm.getV5VoltageSetting());
				assertTrue(ppm.setV12VoltageSetting(11500));
				assertEquals(11500, ppm.getV12VoltageSetting());
				assertTrue(ppm.setAveraging(EnumPPMAverage.AVE_32K));
				assertEquals(EnumPPMAverage.AVE_32K, ppm.getAveraging());
				for (EnumPPMTrigger trigger : EnumPPMTrigger.values())
				{
					assertTrue(ppm.setTrigger(trigger));
					// The sim records each trigger by its enum name.
					assertEquals(trigger.name(), sim(serial).triggerMode);
				}
				assertTrue(ppm.startRecord());
				assertTrue(sim(serial).recording);
				assertTrue(ppm.stopRecord());
				assertFalse(sim(serial).recording);
			}
			finally
			{
				// reset puts the sim's settings back so later tests start from the defaults.
				sim(serial).reset();
				ppm.disconnect();
			}
		}
	}

	/** a stream's entries are the rails and loads, within one calibration step for calibrated PPMs */
	static void stream(String serial, int tolerance) throws InterruptedException
	{
		QuarchPPM ppm = connect(serial);
		SimDevice sim = sim(serial);
		List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
		// Records streamStatus at every event; 1 must appear after the start and 0 after the stop.
		ppm.addTorridonEventListener(evt -> statuses.add(ppm.streamStatus));
		try
		{
			assertTrue(ppm.startStream());
			assertTrue(eventually(() -> ppm.DataBuffer.size() > 10));
			assertTrue(statuses.contains(1));
			int[] entry = ppm.DataBuffer.poll();
			assertEquals(sim.v5mV, entry[0], 4);
			assertEquals(sim.load5uA + 350, entry[1], 350 + tolerance);
			assertEquals(sim.v12mV, entry[2], 4);
			assertEquals(sim.load12uA + 350, entry[3], 350 + tolerance);
			assertTrue(ppm.stopStream());
			assertTrue(eventually(() -> statuses.contains(0) && !sim.streaming));
		}
		finally
		{
			ppm.disconnect();
		}
	}

	@Test
	void streamHD() throws InterruptedException
	{
		stream(hd, 0);
	}

	@Test
	void streamCalibrated() throws InterruptedException
	{
		stream(cal, 1000);
	}

	@Test
	void pulledDuringStream() throws InterruptedException
	{
		QuarchPPM ppm = connect(cal);
		try
		{
			assertTrue(ppm.startStream());
			assertTrue(eventually(() -> ppm.DataBuffer.size() > 10));
			// Leaving only hd attached and calling attached() pulls cal mid-stream; the PPM must
			// report status −4 and drop its connection.
			System.setProperty(UsbStandIn.setting, hd);
			UsbStandIn.attached();
			assertTrue(eventually(() -> ppm.streamStatus == -4 && !ppm.ppmDataImage.isConnected()));
		}
		finally
		{
			// Only the attached set is restored, since the pulled PPM has already disconnected.
			System.setProperty(UsbStandIn.setting, devices);
		}
	}

	@Test
	void dumpHD()
	{
		QuarchPPM ppm = connect(hd);
		try
		{
			// With AVE_32 the dump's timebase is 128; the sample at index 3 has the sim's voltage
			// and each load plus 300.
			assertTrue(ppm.setAveraging(EnumPPMAverage.AVE_32));
			QuarchPPM.DataSet data = ppm.getData();
			assertArrayEquals(new boolean[] {true, true, true, true}, data.Enabled);
			assertEquals(128, data.Timebase);
			assertEquals(200, data.size());
			assertEquals(sim(hd).v5mV, data.data[0].get(3));
			assertEquals(sim(hd).load5uA + 300, data.data[1].get(3));
			assertEquals(sim(hd).load12uA + 300, data.data[3].get(3));
		}
		finally
		{
			sim(hd).reset();
			ppm.disconnect();
		}
	}

	@Test
	void dumpCalibrated()
	{
		QuarchPPM ppm = connect(cal);
		try
		{
			QuarchPPM.DataSet data = ppm.getData();
			// Using the averaging the calibrated PPM already has, the timebase is 64 and the loads
			// match the sim exactly.
			assertEquals(64, data.Timebase);
			assertEquals(200, data.size());
			assertEquals(sim(cal).v12mV, data.data[2].get(0), 4);
			assertEquals(sim(cal).load5uA, data.data[1].get(0));
			assertEquals(sim(cal).load12uA, data.data[3].get(0));
			// Under the old calibration a raw code of 2000 gives 2000 × 165.35829 + 1.917 ≈
			// 330718.5 µA, and the sample is expected rounded to the nearest 1000, i.e. 331000.
			sim(cal).oldCalibration = true;
			data = ppm.getData();
			int code = 2000;
			assertEquals(Math.round((code * 165.35829 + 1.917) / 1000) * 1000, data.data[1].get(0));
		}
		finally
		{
			sim(cal).oldCalibration = false;
			ppm.disconnect();
		}
	}

	@Test
	void stopRecordWithoutAnswer() throws InterruptedException
	{
		QuarchPPM ppm = connect(cal);
		try
		{
			sim(cal).mute = true;
			// With the sim muted, stopRecord gets no answer and must return false.
			assertFalse(ppm.stopRecord());
		}
		finally
		{
			sim(cal).mute = false;
			Thread.sleep(5000);
			ppm.disconnect();
		}
	}

	@Test
	void silentStreamIsLost() throws InterruptedException
	{
		QuarchPPM ppm = connect(cal);
		try
		{
			assertTrue(ppm.startStream());
			assertTrue(eventually(() -> ppm.DataBuffer.size() > 10));
			// A sim that goes silent mid-stream must end as status −4 with the PPM disconnected.
			sim(cal).mute = true;
			assertTrue(eventually(() -> ppm.streamStatus == -4 && !ppm.ppmDataImage.isConnected()));
		}
		finally
		{
			sim(cal).mute = false;
		}
	}

	/** a new PPM listed while one is connected, and a PPM that can't be claimed, leave no handle astray */
	@Test
	void handlesOnListAndFailedConnect() throws InterruptedException
	{
		QuarchPPM ppm = connect(hd);
		try
		{
			// A PPM attached and listed while hd is connected must not disturb hd's connection.
			System.setProperty(UsbStandIn.setting, devices + ",QTL1995-01-904");
			assertTrue(QuarchPPM.listPPMs().contains("QTL1995-01-904"));
			assertEquals("\n" + hd.substring(3), ppm.ExecuteCommand("*serial?"));
		}
		finally
		{
			System.setProperty(UsbStandIn.setting, devices);
			ppm.disconnect();
		}
		UsbStandIn usb = UsbStandIn.find(cal);
		int open = usb.openHandles.get();
		// A busy cal fails its claim; the open-handle count must stay as it was, so the handle
		// opened for the attempt is closed.
		usb.busy = true;
		try
		{
			assertFalse(new QuarchPPM(cal).ppmDataImage.isConnected());
			assertEquals(open, usb.openHandles.get());
		}
		finally
		{
			usb.busy = false;
		}
	}

	@Test
	void syncOptionHoldsQueuedCommandsForTheStream() throws InterruptedException
	{
		TorridonUSB usb = new TorridonUSB(true);
		try
		{
			assertTrue(usb.OpenTorridonDevice(cal));
			// After prepForStream, a queued command gets no reply within 1 s; with the option
			// passed as true, commands are held back while a stream is prepared.
			usb.prepForStream();
			BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
			usb.queueCmd(replies, "1", "*serial?");
			assertNull(replies.poll(1, TimeUnit.SECONDS));
		}
		finally
		{
			usb.CloseTorridonDevice(cal);
		}
	}

	/**
	 * Counts live threads whose class is named ReplyThread.
	 */
	static long replyThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals("ReplyThread")).count();
	}

	/** finalizing a PPM ends its reply thread, and leaves alone the connection another PPM made since */
	@Test
	void finalizeEndsOwnThreadOnly() throws Throwable
	{
		long before = replyThreads();
		QuarchPPM old = connect(cal);
		assertEquals(before + 1, replyThreads());
		old.disconnect();
		QuarchPPM ppm = connect(hd);
		try
		{
			old.finalize();
			// Finalizing the disconnected PPM brings the count back to before + 1, which is hd's
			// thread alone, and hd must still answer.
			assertTrue(eventually(() -> replyThreads() == before + 1));
			assertEquals("\n" + hd.substring(3), ppm.ExecuteCommand("*serial?"));
		}
		finally
		{
			ppm.disconnect();
		}
	}

	@Test
	void calibrationPoints()
	{
		Calibration calibration = new Calibration();
		// The points are added out of order, yet each code uses the point with the next code at or
		// above it, working out code × gain + offset. So 500 uses point 1000 (500 × 1 = 500), 1500
		// uses point 2000 (3000 − 1000 = 2000), and 3000 uses point 4095 (12000 − 5000 = 7000, or
		// 7 in mA).
		calibration.add5VCalPoint(4095, 4.0f, -5000f);
		calibration.add5VCalPoint(1000, 1.0f, 0f);
		calibration.add5VCalPoint(2000, 2.0f, -1000f);
		assertEquals(500, calibration.get5VCurrentCaluAResult(500));
		assertEquals(2000, calibration.get5VCurrentCaluAResult(1500));
		assertEquals(7000, calibration.get5VCurrentCaluAResult(3000));
		assertEquals(7, calibration.get5VCurrentCalResult(3000));
		calibration.add12VCalPoint(4096, (float) 165.35829, (float) 1.9170);
		// 2000 × 165.35829 + 1.917 ≈ 330718.5, which gives 330719 µA and 331 mA.
		assertEquals(330719, calibration.get12VCurrentCaluAResult(2000));
		assertEquals(331, calibration.get12VCurrentCalResult(2000));
	}
}
