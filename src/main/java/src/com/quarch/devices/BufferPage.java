package src.com.quarch.devices;

import java.nio.ByteBuffer;

/**
 * A page of decoded stream records: code, page length, an entry count per group, then the group records
 */
public class BufferPage implements IFCustomManagedBuffer
{
	private final ByteBuffer data;
	private int entryCountsStart = 0;
	private int entryCountsEnd = 0;

	BufferPage(int size)
	{
		data = ByteBuffer.allocate(size);
	}

	@Override
	public ByteBuffer getData()
	{
		return data;
	}

	/** room for a record counter per group, all zero */
	public void createEntryCounts(int groups)
	{
		entryCountsStart = data.position();
		for (int i = 0; i < groups; i++) data.putShort((short) 0);
		entryCountsEnd = data.position();
	}

	public void incEntryCounter(int groupId)
	{
		int idx = entryCountsStart + 2 * groupId;
		data.putShort(idx, (short) (data.getShort(idx) + 1));
	}

	public boolean isSpaceFor(int bytes)
	{
		return data.remaining() >= bytes;
	}

	/** no records written yet */
	public boolean isEmpty()
	{
		return data.position() <= entryCountsEnd;
	}

	/** move a reader past the entry counts to the first record */
	public void skipEntryCounts()
	{
		data.position(entryCountsEnd);
	}

	/** the page is complete: its length goes in after the code, and it is ready to read */
	void complete()
	{
		data.putInt(4, data.position());
		data.flip();
	}
}
