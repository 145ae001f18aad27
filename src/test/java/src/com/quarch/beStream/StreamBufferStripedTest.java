/*
 * Checks that a full StreamBufferStriped drops its oldest stripes to make room for new ones.
 */
package src.com.quarch.beStream;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StreamBufferStripedTest
{
	@Test
	void fullBufferDropsOldest()
	{
		StreamBufferStriped buffer = new StreamBufferStriped();
		for (int i = 0; i < buffer.getMaxRamStripes() + 10; i++) buffer.add(false, new int[] {i});
		assertEquals(buffer.getMaxRamStripes(), buffer.size());
		// After max+10 adds, records 0 to 9 are gone, so the oldest remaining is record 10.
		assertEquals(10, buffer.getOldestStripe().getRecNo());
		assertEquals("11 11", buffer.getOldestStripe().asText());
	}
}
