package src.com.quarch.beStreamData;

/**
 * One stripe of a stream: its record number, trigger flag and the channel values (at most 8 words)
 */
public class StreamRawData
{
	private long recNo;
	private boolean trigger;
	private int[] data;

	public StreamRawData(long recNo, boolean trigger, int[] data)
	{
		this.recNo = recNo;
		this.trigger = trigger;
		this.data = data;
	}

	public int getRecNo()
	{
		return (int) recNo;
	}

	public int sizeOfToArrayMinusRecNo()
	{
		return data.length;
	}

	public void toArrayMinusRecNo(int[] out)
	{
		System.arraycopy(data, 0, out, 0, Math.min(out.length, data.length));
	}

	/** one text line: the record number, then each value */
	public void toSB(StringBuilder sb)
	{
		sb.append(recNo);
		for (int value : data) sb.append(' ').append(value);
	}

	public String asText()
	{
		StringBuilder sb = new StringBuilder();
		toSB(sb);
		return sb.toString();
	}
}
