package src.com.quarch.beStream;

import java.util.ArrayDeque;

import src.com.quarch.beStreamData.StreamRawData;

/**
 * The stripes of a stream in RAM, oldest first; when full the oldest are dropped.
 * With resampling active, each run of stripes that makes up the requested period is averaged into one.
 */
public class StreamBufferStriped
{
	/**
	 * Beyond this count store drops the oldest stripe, so memory stays bounded while the stream
	 * runs.
	 */
	private static final int maxRamStripes = 500000;

	private final ArrayDeque<StreamRawData> stripes = new ArrayDeque<StreamRawData>();
	/**
	 * Record numbers go on rising when old stripes are dropped; only clear resets them.
	 */
	private long recNo = 0;

	private int resampleCount = 1;
	private long[] resampleSum = null;
	private int resampled = 0;
	private boolean resampleTrigger = false;

	public synchronized void clear()
	{
		stripes.clear();
		recNo = 0;
		resampled = 0;
		resampleTrigger = false;
		// The partial sums are zeroed but keep their length, so a half-filled run is not mixed
		// into the next stream.
		if (resampleSum != null) resampleSum = new long[resampleSum.length];
	}

	public synchronized int size()
	{
		return stripes.size();
	}

	public int getMaxRamStripes()
	{
		return maxRamStripes;
	}

	/** average every requestedResampleuS / devicePerioduS stripes into one when active */
	public synchronized void configureResampling(boolean active, int devicePerioduS, int requestedResampleuS, int stripeLength)
	{
		// Integer division: a 64 us device with 1000 us requested averages 15 stripes. A request
		// below the device period gives 1, which means no resampling.
		resampleCount = (active && devicePerioduS > 0) ? Math.max(1, requestedResampleuS / devicePerioduS) : 1;
		resampleSum = new long[stripeLength];
		resampled = 0;
		resampleTrigger = false;
	}

	public synchronized void add(boolean trigger, int[] stripe)
	{
		if (resampleCount <= 1)
		{
			// Cloned so the caller may reuse its array.
			store(trigger, stripe.clone());
			return;
		}
		// Only reached after configureResampling has sized the sums, so stripes must not be longer
		// than stripeLength. Long sums avoid int overflow over a run.
		for (int i = 0; i < stripe.length; i++) resampleSum[i] += stripe[i];
		// An averaged stripe is triggered if any stripe in its run was.
		resampleTrigger |= trigger;
		if (++resampled < resampleCount) return;
		int[] average = new int[stripe.length];
		for (int i = 0; i < stripe.length; i++)
		{
			// The division truncates toward zero.
			average[i] = (int) (resampleSum[i] / resampleCount);
			resampleSum[i] = 0;
		}
		store(resampleTrigger, average);
		resampled = 0;
		resampleTrigger = false;
	}

	private void store(boolean trigger, int[] stripe)
	{
		if (stripes.size() >= maxRamStripes) stripes.removeFirst();
		stripes.addLast(new StreamRawData(recNo++, trigger, stripe));
	}

	/** the oldest stripe, taken from the buffer, or null when empty */
	public synchronized StreamRawData getOldestStripe()
	{
		return stripes.pollFirst();
	}

	/** the oldest stripe, taken from the buffer, or null when empty (the stripes are not reused here) */
	public synchronized StreamRawData getOldestStripe(StreamRawData reuse)
	{
		// The reuse argument is ignored.
		return stripes.pollFirst();
	}
}
