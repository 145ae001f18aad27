package src.com.quarch.devices;

import java.util.ArrayDeque;

import src.com.quarch.utils.DebugUtil;

/**
 * Stream records in pages: the decoder fills a free page and queues it when full; readers take full pages oldest first.
 * Out of space when as many full pages wait as the buffer holds.
 */
public class PagedBuffer
{
	private static final int pageSize = 4096;
	private static final int maxFullPages = 4096;

	private final ArrayDeque<BufferPage> fullPages = new ArrayDeque<BufferPage>();
	private volatile boolean fullPageRequested = false;

	/** a page to fill, or null when out of space */
	public synchronized BufferPage getFreeBufferPage()
	{
		return (fullPages.size() >= maxFullPages) ? null : new BufferPage(pageSize);
	}

	public synchronized void qFullBufferPage(BufferPage page)
	{
		page.complete();
		fullPages.addLast(page);
		fullPageRequested = false;
	}

	/** the oldest full page, or null: then a page is requested until one is queued */
	public synchronized BufferPage getFullBufferPage()
	{
		BufferPage page = fullPages.pollFirst();
		if (page == null) fullPageRequested = true;
		return page;
	}

	public boolean isFullPageRequested()
	{
		return fullPageRequested;
	}

	public BufferPage getEmptyBufferPage()
	{
		return new BufferPage(8);
	}

	public synchronized void clear()
	{
		fullPages.clear();
		fullPageRequested = false;
	}

	public synchronized void printDebugInfo()
	{
		DebugUtil.devDebugMsgln("PagedBuffer: " + fullPages.size() + " of " + maxFullPages + " full pages, page requested " + fullPageRequested);
	}
}
