package src.com.quarch.devices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import src.com.quarch.beCommandData.CmdStruct;
import src.com.quarch.beStream.StreamBase;
import src.com.quarch.beStream.StreamBufferStriped;
import src.com.quarch.beStream.StreamDataReadyListener;
import src.com.quarch.beStream.StreamStatusCodes;

/**
 * A device that streams power measurements (PPMs, PAMs): its stream, the stripes it decoded and the stream settings
 */
public abstract class BaseStreamDevicePPM extends BaseDevice
{
	public enum PPMHeaderVersion
	{
		V1, V2, V3;

		public String getCode()
		{
			return name();
		}
	}

	public enum StreamState
	{
		waitHeader,
		waitData
	}

	/** a power channel: volts x amps of the same stripe */
	public static class PowerData
	{
		private final int vIdx;
		private final int aIdx;
		private final int outIdx;

		public PowerData(int vIdx, int aIdx, int outIdx)
		{
			this.vIdx = vIdx;
			this.aIdx = aIdx;
			this.outIdx = outIdx;
		}

		public void calcPower(int[] stripe, double scale)
		{
			// The product is worked out in double, then truncated to int, e.g. 5000 × 1000 × 0.001
			// = 5000. The result overwrites outIdx in place, so outIdx must not be vIdx or aIdx.
			stripe[outIdx] = (int) ((double) stripe[vIdx] * stripe[aIdx] * scale);
		}
	}

	/** the total power: the sum of power channels */
	public static class TotalPowerData
	{
		private final int[] srcIdx;
		private final int outIdx;

		public TotalPowerData(int[] srcIdx, int outIdx)
		{
			this.srcIdx = srcIdx;
			this.outIdx = outIdx;
		}

		public void calcPower(int[] stripe, double scale)
		{
			long total = 0;
			// Summed in long so several large channels do not overflow before scaling.
			for (int idx : srcIdx) total += stripe[idx];
			stripe[outIdx] = (int) (total * scale);
		}
	}

	protected final BasePPM basePPM = new BasePPM();
	protected volatile StreamStatusCodes streamStatusCode;
	protected StreamBufferStriped streamBuffer;
	protected StreamBase streamBase;
	protected Thread streamThread;
	protected StreamState streamState;

	private final Map<String, String> deviceOptions = new HashMap<String, String>();

	/** start receiving the stream the device was told to send */
	public abstract void enableStreamReceive();

	public abstract void disableStreamReceive();

	public abstract boolean getStreamHeader(CmdStruct cmd);

	public abstract void addDataReadyListener(StreamDataReadyListener toAdd);

	/**
	 * In this class no stream bytes are returned.
	 */
	public int getStreamData(byte[] outBuffer, int maxLen)
	{
		return 0;
	}

	public ArrayList<String> getStreamHeaderStrings()
	{
		return new ArrayList<String>();
	}

	/** "stream mode power enable|disable|?": power channels calculated from the stripes */
	protected boolean modePowerCmd(String sCmd, CmdStruct cmd)
	{
		String lower = sCmd.toLowerCase();
		// Matched by prefix, ignoring case. Text after the keyword is ignored.
		if (lower.startsWith("stream mode power enable")) basePPM.enablePowerCalc = true;
		else if (lower.startsWith("stream mode power disable")) basePPM.enablePowerCalc = false;
		else if (!lower.startsWith("stream mode power?")) return false;
		// A query answers Enabled or Disabled, a set answers OK; both end with the ">" prompt.
		cmd.response.add(lower.endsWith("?") ? (basePPM.enablePowerCalc ? "Enabled" : "Disabled") : "OK");
		cmd.response.add(">");
		cmd.action = 333;
		return true;
	}

	public Map<String, String> getDeviceOptions()
	{
		// Returns the live map, so changes made by callers show here.
		return deviceOptions;
	}

	/** the largest values of the channels: 5V volts, 5V amps, 12V volts, 12V amps, 5V power, 12V power, total power */
	protected void setTheoreticalPPMMaximums(long v5VMax, long v5AMax, long v12VMax, long v12AMax, long v5PMax, long v12PMax, long totalPMax)
	{
		// The index order is fixed as listed above.
		basePPM.maxima = new long[] {v5VMax, v5AMax, v12VMax, v12AMax, v5PMax, v12PMax, totalPMax};
	}
}
